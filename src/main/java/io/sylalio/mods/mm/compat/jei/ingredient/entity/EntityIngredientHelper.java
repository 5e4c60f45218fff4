package io.sylalio.mods.mm.compat.jei.ingredient.entity;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.jei.ingredient.MMJeiIngredients;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One ingredient per entity group, tag or type, in the order {@link EntityIngredientNames} reads them; the
 * amount is a quantity, not identity.
 */
public class EntityIngredientHelper implements IIngredientHelper<EntityIngredient> {

    @Override
    public IIngredientType<EntityIngredient> getIngredientType() {
        return MMJeiIngredients.ENTITY;
    }

    @Override
    public String getDisplayName(EntityIngredient ingredient) {
        return EntityIngredientNames.displayName(ingredient).getString();
    }

    @Override
    public String getUniqueId(EntityIngredient ingredient, UidContext uidContext) {
        if (ingredient.group() != null) return "entity/group/" + ingredient.group().serialize();
        if (ingredient.id() == null) return "entity/any";
        return "entity/" + (ingredient.tag() ? "#" : "") + ingredient.id();
    }

    @Override
    public ResourceLocation getResourceLocation(EntityIngredient ingredient) {
        // A type or tag names itself; a group or any entity has no id of its own.
        return ingredient.group() == null && ingredient.id() != null ? ingredient.id() : Ref.id("entity");
    }

    @Override
    public EntityIngredient copyIngredient(EntityIngredient ingredient) {
        return new EntityIngredient(ingredient.id(), ingredient.tag(), ingredient.group(), ingredient.amount());
    }

    @Override
    public String getErrorInfo(@Nullable EntityIngredient ingredient) {
        return ingredient == null ? "null entity" : ingredient.toString();
    }
}
