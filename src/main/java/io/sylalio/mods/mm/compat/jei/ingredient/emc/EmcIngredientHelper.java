/*
 * Gives JEI the name, identity and copying of EMC ingredients for the shared EMC type. Every EMC
 * stack shares one id and one resource location, so JEI does not tell amounts apart.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.emc;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.jei.ingredient.MMJeiIngredients;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** EMC is one ingredient whatever its amount. */
public class EmcIngredientHelper implements IIngredientHelper<EmcStack> {

    @Override
    public IIngredientType<EmcStack> getIngredientType() {
        return MMJeiIngredients.EMC;
    }

    @Override
    public String getDisplayName(EmcStack emcStack) {
        return Component.translatable("jei.mm.ingredient.emc.title").getString();
    }

    @Override
    public String getUniqueId(EmcStack emcStack, UidContext uidContext) {
        // Independent of min and max, so a stack of 10 and one ranging from 5 to 50 count as the
        // same ingredient.
        return "projecte/emc";
    }

    @Override
    public ResourceLocation getResourceLocation(EmcStack emcStack) {
        return Ref.id("projecte/emc");
    }

    @Override
    public EmcStack copyIngredient(EmcStack emcStack) {
        // Copies both bounds, because the renderer's tooltip chooses between the amount and range
        // forms from them.
        return new EmcStack(emcStack.min(), emcStack.max());
    }

    @Override
    public String getErrorInfo(@Nullable EmcStack emcStack) {
        return emcStack == null ? "null emc" : emcStack.toString();
    }
}
