/*
 * Immutable JEI ingredient value holding a minimum and maximum energy amount.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.energy;

public record EnergyStack(long min, long max) {
}
