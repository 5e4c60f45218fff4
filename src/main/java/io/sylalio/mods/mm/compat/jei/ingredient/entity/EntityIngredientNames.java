/*
 * Resolves an EntityIngredient to a display label and a representative entity type, and from that
 * type to a spawn-egg icon. Both displayName and icon rely on type, which checks the group first
 * and then treats the id as either an exact type or a tag.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Shared label/lookup logic for {@link EntityIngredient} — display name +
 * a representative {@link EntityType}.
 */
public class EntityIngredientNames {

    @SuppressWarnings("unchecked")
    public static Component displayName(EntityIngredient i) {
        if (i == null) return Component.literal("?");
        // A set group wins over any id, so the group's serialized key alone decides the label.
        if (i.group() != null)
            return Component.translatable("jei.mm.ingredient.entity.group." + i.group().serialize());
        if (i.id() == null) return Component.translatable("jei.mm.ingredient.entity.any");
        if (i.tag()) return Component.literal("#" + i.id());
        EntityType<?> et = type(i);
        // An id missing from the entity registry is shown as its raw id text.
        return et == null ? Component.literal(i.id().toString()) : et.getDescription().copy();
    }

    /** Representative entity type for the icon, or null. */
    public static EntityType<?> type(EntityIngredient i) {
        if (i == null) return null;
        if (i.group() != null) return i.group().representative();
        if (i.id() == null) return null;
        if (!i.tag()) return BuiltInRegistries.ENTITY_TYPE.getOptional(i.id()).orElse(null);
        var named = BuiltInRegistries.ENTITY_TYPE
                .getTag(TagKey.create(Registries.ENTITY_TYPE, i.id()));
        // For a tag, the first member of the tag's set is used; an unbound or empty tag gives
        // null.
        return named.flatMap(set -> set.stream().findFirst()).map(h -> h.value()).orElse(null);
    }

    /** A spawn-egg icon for the type when one exists, else EMPTY. */
    public static ItemStack icon(EntityIngredient i) {
        var egg = SpawnEggItem.byId(type(i));
        return egg == null ? ItemStack.EMPTY : new ItemStack(egg);
    }
}
