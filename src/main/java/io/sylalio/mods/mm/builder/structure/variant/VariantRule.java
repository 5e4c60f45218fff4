/*
 * Immutable rule parsed from one JSON object, plus matching of structure ids against glob
 * patterns. parse accepts structures as either an array or a single string. It reads the slot id
 * and each category's name and block ids, and copies every list into an unmodifiable one. matches
 * builds a regex from each glob on every call.
 */
package io.sylalio.mods.mm.builder.structure.variant;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

/**
 * One variant rule: which built structures it applies to, what block is swapped, and the
 * categories the player picks blocks from.
 *
 * JSON shape:
 * <pre>
 * {
 *   "structures": ["minecraft:oak_planks", "multiblockifier:ufo/*"],
 *   "slot": "minecraft:oak_planks",
 *   "categories": [
 *     { "name": "Stone", "blocks": ["minecraft:stone", "minecraft:cobblestone"] }
 *   ]
 * }
 * </pre>
 *
 * {@code structures} entries are structure ids or globs ({@code *} is a wildcard) over the
 * {@code <namespace>:<id>} string; the first matching rule wins. {@code slot} is the base block
 * that gets swapped. A tool picks at most one block per category, none meaning leave the
 * structure's base block.
 */
public record VariantRule(List<String> structures, ResourceLocation slot, List<Category> categories) {

    /** A named group of blocks the player chooses exactly one of (or none) from. */
    public record Category(String name, List<ResourceLocation> blocks) {
    }

    /**
     * Throws a runtime exception when slot, categories, or a category's name or blocks is missing
     * or of the wrong JSON type; VariantRules.replace catches it and skips the rule. A missing
     * "structures" gives an empty list, so the rule never matches anything.
     */
    public static VariantRule parse(JsonObject json) {
        List<String> structures = new ArrayList<>();
        JsonElement names = json.get("structures");
        if (names != null && names.isJsonArray()) {
            for (JsonElement element : names.getAsJsonArray()) {
                structures.add(element.getAsString());
            }
        } else if (names != null) {
            structures.add(names.getAsString());
        }

        ResourceLocation slot = ResourceLocation.tryParse(json.get("slot").getAsString());
        // A null result from tryParse rejects the whole rule.
        if (slot == null) {
            throw new IllegalArgumentException("Invalid slot block: " + json.get("slot"));
        }

        List<Category> categories = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject();
            List<ResourceLocation> blocks = new ArrayList<>();
            for (JsonElement block : category.getAsJsonArray("blocks")) {
                ResourceLocation id = ResourceLocation.tryParse(block.getAsString());
                // Block ids that parse to null are dropped silently rather than failing the rule,
                // so a category can end up empty.
                if (id != null) {
                    blocks.add(id);
                }
            }
            categories.add(new Category(category.get("name").getAsString(), List.copyOf(blocks)));
        }
        return new VariantRule(List.copyOf(structures), slot, List.copyOf(categories));
    }

    /** Whether this rule applies to the structure with the given id. */
    public boolean matches(ResourceLocation structureId) {
        // Matching runs against the full namespace:path text of the id.
        String id = structureId.toString();
        for (String glob : structures) {
            // Quote each literal segment and rejoin with ".*" so the id's own dots stay literal.
            StringBuilder regex = new StringBuilder();
            for (String literal : glob.split("\\*", -1)) {
                // A leading "*" still appends an empty quoted literal first, so the separator is
                // placed correctly.
                if (!regex.isEmpty()) {
                    regex.append(".*");
                }
                regex.append(Pattern.quote(literal));
            }
            // String.matches needs the whole id to match, so a glob without * must equal the id
            // exactly.
            if (id.matches(regex.toString())) {
                return true;
            }
        }
        return false;
    }
}
