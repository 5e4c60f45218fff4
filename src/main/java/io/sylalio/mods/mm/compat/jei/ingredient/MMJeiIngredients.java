package io.sylalio.mods.mm.compat.jei.ingredient;

import io.sylalio.mods.mm.compat.jei.ingredient.energy.EnergyIngredientType;
import io.sylalio.mods.mm.compat.jei.ingredient.energy.EnergyStack;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

/** The mod's own JEI ingredient types. */
public final class MMJeiIngredients {
    public static final IIngredientType<ItemStack> ITEM = VanillaTypes.ITEM_STACK;
    public static final IIngredientType<EnergyStack> ENERGY = new EnergyIngredientType();

    private MMJeiIngredients() {
    }
}
