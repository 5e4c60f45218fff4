/*
 * Loads the variant rules from the test data pack and checks both sides: the server's rules after
 * start-up, and the client's rules after they pass through their sync payload's stream codec and
 * handler.
 */
package io.sylalio.mods.mm.builder.structure.variant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import host.Host;

import io.netty.buffer.Unpooled;
import io.sylalio.mods.mm.net.packet.VariantRulesSyncPkt;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VariantRulesLoaderTest {
    @TempDir
    Path run;

    @Test
    void dataPackRulesLoadAndInvalidOnesAreSkipped() {
        // Starting a dedicated server with the test pack is all it takes for VariantRules.SERVER
        // to hold the pack's rules.
        Host.start(Dist.DEDICATED_SERVER, run, List.of(Path.of("src/test/resources/pack")));

        VariantRule rule = VariantRules.SERVER.ruleFor(ResourceLocation.fromNamespaceAndPath("mm", "smelter_tier_2"));
        assertEquals(ResourceLocation.fromNamespaceAndPath("minecraft", "stone"), rule.slot());
        assertEquals("Walls", rule.categories().get(0).name());
        // the broken file names kiln too, but only the valid rule is kept
        assertEquals(1, VariantRules.SERVER.all().size());
        // a glob must match the whole id
        assertNull(VariantRules.SERVER.ruleFor(ResourceLocation.fromNamespaceAndPath("mm", "big_smelter_1")));
    }

    @Test
    void aClientReceivesTheRulesThroughTheirPayload() {
        Host host = Host.start(Dist.CLIENT, run, List.of(Path.of("src/test/resources/pack")));

        // The round trip writes the server's rules as JSON into a fresh buffer with the built-in
        // registries, then decodes them, so the test covers the codec as well as the handler.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        VariantRulesSyncPkt.STREAM_CODEC.encode(buf, new VariantRulesSyncPkt(VariantRules.SERVER.json()));
        VariantRulesSyncPkt.handle(VariantRulesSyncPkt.STREAM_CODEC.decode(buf), host.clientContext());

        // The handler fills VariantRules.CLIENT, which is read here after it runs.
        VariantRule rule = VariantRules.CLIENT.ruleFor(ResourceLocation.fromNamespaceAndPath("mm", "smelter_tier_2"));
        assertEquals("Walls", rule.categories().get(0).name());
    }
}
