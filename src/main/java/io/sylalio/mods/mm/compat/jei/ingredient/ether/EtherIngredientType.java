/*
 * Names EtherStack as the Java class JEI uses for the ether ingredient type.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.ether;

import mezz.jei.api.ingredients.IIngredientType;

public class EtherIngredientType implements IIngredientType<EtherStack> {
    @Override
    public Class<? extends EtherStack> getIngredientClass() {
        return EtherStack.class;
    }
}
