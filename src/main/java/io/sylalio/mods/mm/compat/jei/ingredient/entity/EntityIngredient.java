package io.sylalio.mods.mm.compat.jei.ingredient.entity;

import io.sylalio.mods.mm.port.entity.EntityGroup;

import net.minecraft.resources.ResourceLocation;

/**
 * Entity ingredients. {@code id} set + {@code group} absent + {@code tag} false
 * → exact entity type (e.g. {@code minecraft:zombie}); {@code tag} true →
 * entity type tag; {@code group} set → an {@link EntityGroup}.
 * {@code amount} is the quantity shown in the tooltip.
 */
public record EntityIngredient(ResourceLocation id, boolean tag, EntityGroup group, int amount) {}
