package io.sylalio.mods.mm.recipe.output;

import io.sylalio.mods.mm.port.IPortIngredient;

/** An output as screens show it, with the chance it is made. */
public record DisplayedOutput(IPortIngredient ingredient, double chance) {
}
