/*
 * Supplies JEI with the identity, name and copy logic for EssentiaStack ingredients, keyed on the
 * aspect's resource location so the amounts never affect identity.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.essentia;

import io.sylalio.mods.mm.compat.jei.ingredient.MMJeiIngredients;
import io.sylalio.mods.mm.port.thaumaturge.essentia.EssentiaAspects;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class EssentiaIngredientHelper implements IIngredientHelper<EssentiaStack> {

    @Override
    public IIngredientType<EssentiaStack> getIngredientType() {
        return MMJeiIngredients.THAUMATURGE_ESSENTIA;
    }

    @Override
    public String getDisplayName(EssentiaStack aspectStack) {
        // The aspect id is turned into a key and then a translated name, flattened to a plain
        // string.
        return EssentiaAspects.name(EssentiaAspects.key(aspectStack.aspect())).getString();
    }

    @Override
    public String getUniqueId(EssentiaStack aspectStack, UidContext uidContext) {
        // One ingredient per aspect — the amount is a quantity, not identity.
        return "thaumaturge/essentia/" + aspectStack.aspect();
    }

    @Override
    public ResourceLocation getResourceLocation(EssentiaStack aspectStack) {
        // The aspect id itself serves as the resource location, matching the suffix of the unique
        // id.
        return aspectStack.aspect();
    }

    @Override
    public EssentiaStack copyIngredient(EssentiaStack aspectStack) {
        // Copies all three fields, so a range stays intact.
        return new EssentiaStack(aspectStack.aspect(), aspectStack.min(), aspectStack.max());
    }

    @Override
    public String getErrorInfo(@Nullable EssentiaStack aspectStack) {
        // Handles null; otherwise returns the record's generated field listing of aspect, min and
        // max.
        return aspectStack == null ? "null essentia" : aspectStack.toString();
    }
}
