package io.sylalio.mods.mm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import io.sylalio.mods.mm.builder.structure.variant.VariantRulesLoader;
import io.sylalio.mods.mm.client.MMClient;
import io.sylalio.mods.mm.client.fx.FxKeys;
import io.sylalio.mods.mm.config.MMConfigSetup;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
    @TempDir
    Path run;

    @Test
    void startRegistersConfigKeysReloadListenersAndSubscribers() {
        Host host = Host.start(Dist.CLIENT, run, List.of());

        assertInstanceOf(MM.class, host.mod);
        ModConfig config = host.container.getConfigs().get(0);
        assertEquals(ModConfig.Type.CLIENT, config.getType());
        assertTrue(MMConfigSetup.CLIENT_SPEC.isLoaded());
        assertEquals(List.of(FxKeys.QUALITY), host.keyMappings);
        assertEquals(1, host.clientReloadListeners.size());
        assertInstanceOf(VariantRulesLoader.class, host.serverReloadListeners.get(0));
        assertTrue(host.subscribers.containsAll(List.of(MMClient.class, FxKeys.class, FxKeys.Presses.class)));
    }
}
