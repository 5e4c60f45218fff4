package io.sylalio.mods.mm.controller.machine.register;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** The port types, resources and kinds of input a recipe's consumed inputs need. */
public record RecipeMetadata(Set<ResourceLocation> requiredTypes, Set<ResourceLocation> itemIds, Set<ResourceLocation> fluidIds,
                             Set<ResourceLocation> mekanismIds, boolean energy, boolean mana, boolean pneumatic, boolean kinetic,
                             boolean mekanismChemical) {
}
