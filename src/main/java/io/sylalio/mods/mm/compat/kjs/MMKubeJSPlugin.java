package io.sylalio.mods.mm.compat.kjs;

import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;

import io.sylalio.mods.mm.port.astral.lumen.compat.AstralLumenConfigBuilderJS;
import io.sylalio.mods.mm.port.etheria.ether.compat.EtheriaEtherConfigBuilderJS;
import io.sylalio.mods.mm.port.thaumaturge.essentia.compat.ThaumaturgeEssentiaConfigBuilderJS;

/**
 * The mod's KubeJS plugin (listed in kubejs.plugins.txt): the {@code MMEvents} group, and the port config
 * builders scripts construct for {@code MMEvents.ports}, e.g.
 * {@code e.create("lumen_in", true, "Lumen In", new AstralLumenConfig().capacity(1000))}.
 */
public class MMKubeJSPlugin implements KubeJSPlugin {
    @Override
    public void registerEvents(EventGroupRegistry registry) {
        registry.register(MMKubeJSEvents.GROUP);
    }

    @Override
    public void registerBindings(BindingRegistry bindings) {
        bindings.add("AstralLumenConfig", AstralLumenConfigBuilderJS.class);
        bindings.add("EtheriaEtherConfig", EtheriaEtherConfigBuilderJS.class);
        bindings.add("ThaumaturgeEssentiaConfig", ThaumaturgeEssentiaConfigBuilderJS.class);
    }
}
