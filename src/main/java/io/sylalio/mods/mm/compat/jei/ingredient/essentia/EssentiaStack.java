package io.sylalio.mods.mm.compat.jei.ingredient.essentia;

import net.minecraft.resources.ResourceLocation;

/**
 * An aspect-and-amount pair displayed on a recipe panel.
 * {@code min == max} is a fixed amount; otherwise a range.
 */
public record EssentiaStack(ResourceLocation aspect, int min, int max) {
}
