package io.sylalio.mods.mm.compat.kjs.event;

import dev.latvian.mods.kubejs.event.KubeEvent;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.kjs.builder.PortConfigBuilderJS;
import io.sylalio.mods.mm.model.PortModel;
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
     * {@code e.create("lumen_in", true, "Lumen In", new AstralLumenConfig().capacity(1000))}: the port type is
     * the builder's. A port that can't be defined is logged and skipped, as a broken definition file is.
     */
    public void create(String id, boolean input, @Nullable String name, PortConfigBuilderJS config) {
        try {
            MMPortRegistry.define(model(Ref.id(id), input, name == null ? null : Component.literal(name), config.build()));
        } catch (RuntimeException e) {
            Ref.LOG.error("Skipping script port {}: {}", id, e.getMessage());
        }
    }

    /** A port of the type whose storage a builder's settings are for. */
    private static PortModel model(ResourceLocation id, boolean input, @Nullable Component name, IPortStorageModel config) {
        if (config instanceof AstralLumenPortStorageModel lumen) {
            return new PortModel(id, Ref.Ports.ASTRAL_LUMEN, input, name, new AstralLumenPortStorageFactory(lumen));
        }
        if (config instanceof EtheriaEtherPortStorageModel ether) {
            return new PortModel(id, Ref.Ports.ETHERIA_ETHER, input, name, new EtheriaEtherPortStorageFactory(ether));
        }
        if (config instanceof ThaumaturgeEssentiaPortStorageModel essentia) {
            return new PortModel(id, Ref.Ports.THAUMATURGE_ESSENTIA, input, name, new ThaumaturgeEssentiaPortStorageFactory(essentia));
        }
        throw new IllegalArgumentException("No port type builds from " + config);
    }
}
