package io.sylalio.mods.mm.compat.jei.ingredient;

import io.sylalio.mods.mm.compat.jei.ingredient.energy.EnergyIngredientType;
import io.sylalio.mods.mm.compat.jei.ingredient.energy.EnergyStack;

import mezz.jei.api.ingredients.IIngredientType;

/** The mod's own JEI ingredient types. */
public final class MMJeiIngredients {
    public static final IIngredientType<EnergyStack> ENERGY = new EnergyIngredientType();

    private MMJeiIngredients() {
    }
}
