/*
 * Reads an item port's JSON settings into a storage factory and an item recipe entry into a tag or
 * single-item ingredient, throwing JsonParseException on bad input. Settings default to one row of
 * nine slots holding 64 each. An entry with a tag becomes a tag ingredient; otherwise item must
 * name a registered item.
 */
package io.sylalio.mods.mm.port.item;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.IPortParser;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.util.AmountRange;
import io.sylalio.mods.mm.util.ItemComponentUtil;
import io.sylalio.mods.mm.util.ParserUtils;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Item port settings {@code {"rows", "columns", "slotCapacity", "voidExcess", "priority"}} and item
 * ingredients {@code {"type": "mm:item", "item": id or "tag": id, "count", "components", "strict", "name"}}.
 */
public class ItemPortParser implements IPortParser {
    @Override
    public IPortStorageFactory parseStorage(JsonObject o) {
        int rows = o.has("rows") ? o.get("rows").getAsInt() : 1;
        int columns = o.has("columns") ? o.get("columns").getAsInt() : 9;
        int slotCapacity = o.has("slotCapacity") ? o.get("slotCapacity").getAsInt() : 64;
        boolean voidExcess = o.has("voidExcess") && o.get("voidExcess").getAsBoolean();
        int priority = o.has("priority") ? o.get("priority").getAsInt() : 0;
        // Rows and columns are bounded separately, so 4 x 9 = 36 slots is the largest grid, unlike
        // the fluid port, whose bound is 9 tanks in total.
        if (rows < 1 || rows > 4 || columns < 1 || columns > 9) {
            throw new JsonParseException("An item port has 1 to 4 rows of 1 to 9 slots, not " + rows + " x " + columns);
        }
        if (slotCapacity < 1) {
            throw new JsonParseException("'slotCapacity' must be at least 1");
        }
        return new ItemPortStorageFactory(new ItemPortStorageModel(rows, columns, () -> voidExcess, slotCapacity, priority));
    }

    @Override
    public IPortIngredient parseRecipeIngredient(JsonObject o) {
        // A missing count means exactly one item per run.
        AmountRange count = o.has("count") ? AmountRange.parse(o, "count") : AmountRange.of(1);
        DataComponentPatch components = o.has("components") ? ItemComponentUtil.parse(o.get("components")) : DataComponentPatch.EMPTY;
        // A tag entry wins: item, name and strict are then ignored, and the tag id is not checked
        // against any registry.
        if (o.has("tag")) {
            return new TagItemPortIngredient(TagKey.create(Registries.ITEM, ParserUtils.parseId(o, "tag")), count, components);
        }
        ResourceLocation id = ParserUtils.parseId(o, "item");
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw new JsonParseException("Unknown item: " + id);
        }
        // The name is used as literal text, not as a translation key.
        Component name = o.has("name") ? Component.literal(o.get("name").getAsString()) : null;
        boolean strict = o.has("strict") && o.get("strict").getAsBoolean();
        return new SingleItemPortIngredient(id, count, name, strict, components);
    }
}
