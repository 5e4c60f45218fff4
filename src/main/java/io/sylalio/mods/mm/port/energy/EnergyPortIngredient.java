/*
 * Describes an FE range that a recipe uses. It passes the range, the storage class to act on and
 * the energy port type to AmountPortIngredient, which does the drawing and charging. This class
 * adds only the JEI slot, the name and the display entry.
 */
package io.sylalio.mods.mm.port.energy;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.compat.jei.ingredient.MMJeiIngredients;
import io.sylalio.mods.mm.compat.jei.ingredient.energy.EnergyStack;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.AmountPortIngredient;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.util.AmountRange;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.network.chat.Component;

/** FE a recipe draws from the input ports or charges into the output ports, usually every tick. */
public class EnergyPortIngredient extends AmountPortIngredient<EnergyPortStorage> {
    public EnergyPortIngredient(AmountRange amount) {
        super(amount, EnergyPortStorage.class, Ref.Ports.ENERGY);
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel recipe, IFocusGroup focuses, IJeiHelpers helpers, SlotGrid grid,
                          IRecipeSlotBuilder recipeSlot) {
        // The JEI stack carries both ends of the range, so a ranged cost shows as its span rather
        // than one number.
        recipeSlot.addIngredient(MMJeiIngredients.ENERGY, new EnergyStack(amount.min(), amount.max()));
    }

    @Override
    public Component displayName() {
        return Component.translatable("gui.mm.port.energy");
    }

    @Override
    public PortContent display() {
        // The preview uses the range's maximum as the amount and 0 as the capacity, the same
        // argument order contents() uses for stored and capacity.
        return PortContent.energy(amount.max(), 0);
    }
}
