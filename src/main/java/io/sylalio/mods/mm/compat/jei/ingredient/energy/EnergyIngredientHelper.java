/*
 * Supplies JEI with the name, identity and copies of energy ingredients for the shared ENERGY
 * type, following the same pattern as the EMC and rotation helpers.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.energy;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.jei.ingredient.MMJeiIngredients;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Energy is one ingredient whatever its amount, as ether is. */
public class EnergyIngredientHelper implements IIngredientHelper<EnergyStack> {

    @Override
    public IIngredientType<EnergyStack> getIngredientType() {
        return MMJeiIngredients.ENERGY;
    }

    @Override
    public String getDisplayName(EnergyStack energyStack) {
        return Component.translatable("jei.mm.ingredient.energy.title").getString();
    }

    @Override
    public String getUniqueId(EnergyStack energyStack, UidContext uidContext) {
        // One id for every stack, whatever its min and max, so JEI treats energy as a single
        // ingredient rather than one per amount.
        return "energy";
    }

    @Override
    public ResourceLocation getResourceLocation(EnergyStack energyStack) {
        return Ref.id("energy");
    }

    @Override
    public EnergyStack copyIngredient(EnergyStack energyStack) {
        // Builds a new stack from min and max rather than returning the argument.
        return new EnergyStack(energyStack.min(), energyStack.max());
    }

    @Override
    public String getErrorInfo(@Nullable EnergyStack energyStack) {
        // A null stack is reported by name; otherwise the stack's toString describes it.
        return energyStack == null ? "null energy" : energyStack.toString();
    }
}
