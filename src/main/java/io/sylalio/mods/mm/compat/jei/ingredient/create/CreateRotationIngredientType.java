/*
 * Registers CreateRotationStack's class as a JEI ingredient type, so JEI can handle rotation speed
 * values as ingredients.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.create;

import mezz.jei.api.ingredients.IIngredientType;

import org.jetbrains.annotations.NotNull;

public class CreateRotationIngredientType implements IIngredientType<CreateRotationStack> {

    @Override
    public @NotNull Class<? extends CreateRotationStack> getIngredientClass() {
        return CreateRotationStack.class;
    }
}
