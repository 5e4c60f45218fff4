package io.sylalio.mods.mm.compat.kjs.event;

import dev.latvian.mods.kubejs.event.KubeEvent;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.kjs.builder.PortConfigBuilderJS;
import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.MMPortRegistry;
import io.sylalio.mods.mm.port.astral.lumen.AstralLumenPortStorageFactory;
import io.sylalio.mods.mm.port.astral.lumen.AstralLumenPortStorageModel;
import io.sylalio.mods.mm.port.etheria.ether.EtheriaEtherPortStorageFactory;
import io.sylalio.mods.mm.port.etheria.ether.EtheriaEtherPortStorageModel;
import io.sylalio.mods.mm.port.thaumaturge.essentia.ThaumaturgeEssentiaPortStorageFactory;
import io.sylalio.mods.mm.port.thaumaturge.essentia.ThaumaturgeEssentiaPortStorageModel;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * {@code MMEvents.ports}, posted at start-up after the port definitions in config/mm/ports: each
 * {@code create} defines one more port, as a definition file would, its storage from a config builder.
 */
public class PortsEventJS implements KubeEvent {
    /**
     * {@code e.create("lumen_in", "mm:astral_lumen", true, "Lumen In", new AstralLumenConfig().capacity(1000))}.
     * A port that can't be defined is logged and skipped, as a broken definition file is.
     */
    public void create(String id, String type, boolean input, @Nullable String name, PortConfigBuilderJS config) {
        try {
            PortModel model = new PortModel(Ref.id(id), ResourceLocation.parse(type), input, name == null ? null : Component.literal(name),
                factory(config.build()));
            MMPortRegistry.define(model);
        } catch (RuntimeException e) {
            Ref.LOG.error("Skipping script port {}: {}", id, e.getMessage());
        }
    }

    /** The storage factory of the port type a builder's model belongs to. */
    private static IPortStorageFactory factory(IPortStorageModel model) {
        if (model instanceof AstralLumenPortStorageModel lumen) {
            return new AstralLumenPortStorageFactory(lumen);
        }
        if (model instanceof EtheriaEtherPortStorageModel ether) {
            return new EtheriaEtherPortStorageFactory(ether);
        }
        if (model instanceof ThaumaturgeEssentiaPortStorageModel essentia) {
            return new ThaumaturgeEssentiaPortStorageFactory(essentia);
        }
        throw new IllegalArgumentException("No port type builds from " + model);
    }
}
