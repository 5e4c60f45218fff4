/*
 * Names EssentiaStack as the Java class JEI uses for the essentia ingredient type.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.essentia;

import mezz.jei.api.ingredients.IIngredientType;

public class EssentiaIngredientType implements IIngredientType<EssentiaStack> {
    @Override
    public Class<? extends EssentiaStack> getIngredientClass() {
        return EssentiaStack.class;
    }
}
