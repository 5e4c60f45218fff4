/*
 * Builds a flex input entry from its JSON object, reading optional fields with defaults: max_types
 * defaults to Integer.MAX_VALUE and must be at least 1, chance defaults to 1.0, and min_tier and
 * max_tier stay null when absent. Each string in the exclude array becomes an item-stack
 * predicate. The required 'as' name and item ingredient are checked by public static helpers that
 * take a context string for their error messages. Every malformed field ends in a RuntimeException
 * that quotes the JSON.
 */
package io.sylalio.mods.mm.recipe.input.flex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.MMPortRegistry;
import io.sylalio.mods.mm.port.item.BaseItemPortIngredient;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntryParser;

import java.util.ArrayList;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class FlexRecipeIngredientEntryParser implements IRecipeIngredientEntryParser {

    @Override
    public IRecipeIngredientEntry parse(JsonObject json) {
        int maxTypes = json.has("max_types") ? json.get("max_types").getAsInt() : Integer.MAX_VALUE;
        if (maxTypes < 1) {
            throw new RuntimeException("'max_types' of a flex input entry must be at least 1: " + json);
        }
        double chance = json.has("chance") ? json.get("chance").getAsDouble() : 1.0;

        ArrayList<Predicate<ItemStack>> exclude = new ArrayList<>();
        if (json.has("exclude")) {
            for (JsonElement e : json.getAsJsonArray("exclude")) {
                exclude.add(parseExclude(e.getAsString()));
            }
        }

        // Boxed Integers let an absent tier bound stay null instead of taking a numeric default.
        Integer minTier = json.has("min_tier") ? json.get("min_tier").getAsInt() : null;
        Integer maxTier = json.has("max_tier") ? json.get("max_tier").getAsInt() : null;

        return new FlexRecipeIngredientEntry(parseName(json, "flex input entry"), parseItemIngredient(json, "flex input entry"), maxTypes, chance, exclude, minTier, maxTier);
    }

    /**
     * Three forms are tried in order: "#ns:path" tests tag membership, "modid:*" tests only the
     * registry namespace (e.g. "minecraft:*" keeps "minecraft"), and anything else must be an
     * exact item id; only the first and last forms go through parseId.
     */
    private static Predicate<ItemStack> parseExclude(String text) {
        String value = text.trim();
        if (value.startsWith("#")) {
            TagKey<Item> tag = ItemTags.create(parseId(value.substring(1), text));
            return stack -> stack.is(tag);
        } else if (value.endsWith(":*")) {
            String namespace = value.substring(0, value.length() - 2);
            return stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals(namespace);
        } else {
            ResourceLocation id = parseId(value, text);
            return stack -> id.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
    }

    /**
     * tryParse returns null for a malformed id, and that null is turned into an error listing the
     * accepted forms; the message quotes the untrimmed original text.
     */
    private static ResourceLocation parseId(String value, String text) {
        ResourceLocation id = ResourceLocation.tryParse(value);
        if (id == null) {
            throw new RuntimeException("Flex input 'exclude' entry '" + text + "' should be an item id, a #tag or modid:*");
        }
        return id;
    }

    public static String parseName(JsonObject json, String context) {
        // A whitespace-only name counts as blank and is rejected like a missing one.
        if (!json.has("as") || json.get("as").getAsString().isBlank()) {
            throw new RuntimeException("Missing 'as' name in " + context + ": " + json);
        }
        return json.get("as").getAsString();
    }

    public static BaseItemPortIngredient parseItemIngredient(JsonObject json, String context) {
        JsonElement ingredientEl = json.get("ingredient");
        if (ingredientEl == null || ingredientEl.isJsonNull()) {
            throw new RuntimeException("Missing or null 'ingredient' field in " + context + ": " + json);
        }
        // Any ingredient type the port registry parses other than an item ingredient is rejected
        // below.
        if (MMPortRegistry.parseIngredient(ingredientEl) instanceof BaseItemPortIngredient item) {
            return item;
        }
        throw new RuntimeException("The ingredient of a " + context + " must be an item (mm:item with 'item' or 'tag'): " + json);
    }
}
