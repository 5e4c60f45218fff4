/*
 * Immutable JEI ingredient value holding a minimum and maximum EMC amount.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.emc;

public record EmcStack(long min, long max) {
}
