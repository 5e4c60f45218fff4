package io.sylalio.mods.mm.controller.machine.register;

import io.sylalio.mods.mm.model.PortModel;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * One controller definition: its block id and the machine's name. Structures name the controller that
 * forms them. A single machine is a controller with ports of its own and no structure around it.
 *
 * @param ports a single machine's own ports; empty for the controller of a structure
 */
public record ControllerModel(ResourceLocation id, String name, List<PortModel> ports) {

    public boolean single() {
        return !ports.isEmpty();
    }
}
