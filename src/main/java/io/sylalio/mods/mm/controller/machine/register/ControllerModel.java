package io.sylalio.mods.mm.controller.machine.register;

import net.minecraft.resources.ResourceLocation;

/**
 * One controller definition: its block id and the machine's name. Structures name the controller that
 * forms them.
 */
public record ControllerModel(ResourceLocation id, String name) {
}
