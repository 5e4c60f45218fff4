/*
 * Immutable JEI ingredient value carrying a single rotation speed.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.create;

public record CreateRotationStack(float speed) {
}
