/*
 * Starts the mod on a client host in a temporary run folder, then checks what start-up registered:
 * both config types, loaded, plus the key mappings, reload listeners and event subscribers.
 */
package io.sylalio.mods.mm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import io.sylalio.mods.mm.builder.structure.variant.VariantRulesLoader;
import io.sylalio.mods.mm.client.MMClient;
import io.sylalio.mods.mm.client.fx.FxKeys;
import io.sylalio.mods.mm.client.tool.ToolKeys;
import io.sylalio.mods.mm.config.MMConfigSetup;
import io.sylalio.mods.mm.recipe.MachineRecipeManager;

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
        // The order matters: the common config is expected before the client one.
        assertEquals(List.of(ModConfig.Type.COMMON, ModConfig.Type.CLIENT), host.container.getConfigs().stream().map(ModConfig::getType).toList());
        assertTrue(MMConfigSetup.COMMON_SPEC.isLoaded());
        assertTrue(MMConfigSetup.CLIENT_SPEC.isLoaded());
        // The whole list is compared, so adding or reordering a key mapping fails this test.
        assertEquals(List.of(FxKeys.QUALITY, ToolKeys.BUILD, ToolKeys.ROTATE, ToolKeys.DISMANTLE, ToolKeys.LINKER_MODE), host.keyMappings);
        // Exactly one client reload listener, of any type.
        assertEquals(1, host.clientReloadListeners.size());
        // Server reload listeners are checked by position, with the variant rules before the
        // recipes.
        assertInstanceOf(VariantRulesLoader.class, host.serverReloadListeners.get(0));
        assertInstanceOf(MachineRecipeManager.class, host.serverReloadListeners.get(1));
        assertTrue(host.subscribers.containsAll(List.of(MMClient.class, FxKeys.class, FxKeys.Presses.class)));
    }
}
