package io.sylalio.mods.mm.compat.jei.ingredient.ether;

/**
 * An ether amount displayed on a recipe panel.
 * {@code min == max} is a fixed amount; otherwise a range.
 */
public record EtherStack(long min, long max) {
}
