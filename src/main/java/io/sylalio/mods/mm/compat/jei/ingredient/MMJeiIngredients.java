/*
 * Holds one shared instance of each JEI ingredient type that the mod's recipe entries use, beside
 * JEI's own item type under ITEM. The plugin registers these instances, and each ingredient helper
 * returns the matching field from getIngredientType, so registration and the helpers refer to one
 * object per type. A second instance of a type should never be created elsewhere.
 */
package io.sylalio.mods.mm.compat.jei.ingredient;

import io.sylalio.mods.mm.compat.jei.ingredient.create.CreateRotationIngredientType;
import io.sylalio.mods.mm.compat.jei.ingredient.create.CreateRotationStack;
import io.sylalio.mods.mm.compat.jei.ingredient.emc.EmcIngredientType;
import io.sylalio.mods.mm.compat.jei.ingredient.emc.EmcStack;
import io.sylalio.mods.mm.compat.jei.ingredient.energy.EnergyIngredientType;
import io.sylalio.mods.mm.compat.jei.ingredient.energy.EnergyStack;
import io.sylalio.mods.mm.compat.jei.ingredient.entity.EntityIngredient;
import io.sylalio.mods.mm.compat.jei.ingredient.entity.EntityIngredientType;
import io.sylalio.mods.mm.compat.jei.ingredient.essentia.EssentiaIngredientType;
import io.sylalio.mods.mm.compat.jei.ingredient.essentia.EssentiaStack;
import io.sylalio.mods.mm.compat.jei.ingredient.ether.EtherIngredientType;
import io.sylalio.mods.mm.compat.jei.ingredient.ether.EtherStack;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

/** The mod's own JEI ingredient types. */
public final class MMJeiIngredients {
    public static final IIngredientType<ItemStack> ITEM = VanillaTypes.ITEM_STACK;
    public static final IIngredientType<EnergyStack> ENERGY = new EnergyIngredientType();
    public static final IIngredientType<EmcStack> EMC = new EmcIngredientType();
    public static final IIngredientType<CreateRotationStack> CREATE_ROTATION = new CreateRotationIngredientType();
    public static final IIngredientType<EntityIngredient> ENTITY = new EntityIngredientType();
    public static final IIngredientType<EtherStack> ETHERIA_ETHER = new EtherIngredientType();
    /**
     * Created even without Thaumaturge, but the plugin registers it only when Thaumaturge is
     * loaded.
     */
    public static final IIngredientType<EssentiaStack> THAUMATURGE_ESSENTIA = new EssentiaIngredientType();

    /**
     * Never instantiated: only the static fields are used.
     */
    private MMJeiIngredients() {
    }
}
