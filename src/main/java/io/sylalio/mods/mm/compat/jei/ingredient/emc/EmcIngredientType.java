/*
 * Declares EmcStack as a JEI ingredient type by its class.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.emc;

import mezz.jei.api.ingredients.IIngredientType;

public class EmcIngredientType implements IIngredientType<EmcStack> {

    @Override
    public Class<? extends EmcStack> getIngredientClass() {
        return EmcStack.class;
    }
}
