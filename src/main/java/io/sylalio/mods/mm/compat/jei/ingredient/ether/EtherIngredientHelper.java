/*
 * Gives JEI a helper in which every EtherStack shares one fixed name, unique id and resource
 * location, so all ether amounts count as a single ingredient.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.ether;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.jei.ingredient.MMJeiIngredients;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class EtherIngredientHelper implements IIngredientHelper<EtherStack> {

    @Override
    public IIngredientType<EtherStack> getIngredientType() {
        return MMJeiIngredients.ETHERIA_ETHER;
    }

    @Override
    public String getDisplayName(EtherStack etherStack) {
        return "Ether";
    }

    @Override
    public String getUniqueId(EtherStack etherStack, UidContext uidContext) {
        // The amount is left out of the id, so stacks differing only in min or max are the same
        // ingredient.
        return "etheria/ether";
    }

    @Override
    public ResourceLocation getResourceLocation(EtherStack etherStack) {
        return Ref.id("etheria/ether");
    }

    @Override
    public EtherStack copyIngredient(EtherStack etherStack) {
        // Builds a new record with the same bounds.
        return new EtherStack(etherStack.min(), etherStack.max());
    }

    @Override
    public String getErrorInfo(@Nullable EtherStack etherStack) {
        return "ERR";
    }
}
