/*
 * Maps type ids to the parsers for recipe inputs, outputs and conditions, and dispatches each JSON
 * entry by its "type" field. The built-in types go in when the class first loads; other code may
 * add types, replace them by reusing an id, or drop conditions. Each parse call looks the type up
 * and hands the whole JSON object, "type" included, to the parser it finds. An id with no parser
 * is a JsonParseException.
 */
package io.sylalio.mods.mm.recipe;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.recipe.condition.IRecipeCondition;
import io.sylalio.mods.mm.recipe.condition.nearby.NearbyStructureRecipeCondition;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntryParser;
import io.sylalio.mods.mm.recipe.input.consume.ConsumeRecipeIngredientEntryParser;
import io.sylalio.mods.mm.recipe.input.count.CountRecipeIngredientEntryParser;
import io.sylalio.mods.mm.recipe.input.flex.FlexMatchIngredientEntryParser;
import io.sylalio.mods.mm.recipe.input.flex.FlexRecipeIngredientEntryParser;
import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntry;
import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntryParser;
import io.sylalio.mods.mm.recipe.output.enchant.MergeEnchantmentsOutputEntry;
import io.sylalio.mods.mm.recipe.output.flex.FlexRecipeOutputEntryParser;
import io.sylalio.mods.mm.recipe.output.simple.SimpleRecipeOutputEntryParser;
import io.sylalio.mods.mm.util.ParserUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/** The types of recipe inputs, outputs and conditions by id, as recipes name them under "type". */
public final class MMRecipeRegistry {
    private static final Map<ResourceLocation, IRecipeIngredientEntryParser> INPUTS = new HashMap<>();
    private static final Map<ResourceLocation, IRecipeOutputEntryParser> OUTPUTS = new HashMap<>();
    private static final Map<ResourceLocation, Function<JsonObject, IRecipeCondition>> CONDITIONS = new HashMap<>();

    static {
        // The static block runs on the class's first use, so the built-ins are always present
        // before any parse call.
        registerInput(Ref.id("input/consume"), new ConsumeRecipeIngredientEntryParser());
        registerInput(Ref.id("input/count"), new CountRecipeIngredientEntryParser());
        registerInput(Ref.id("input/flex"), new FlexRecipeIngredientEntryParser());
        registerInput(Ref.id("input/flex_match"), new FlexMatchIngredientEntryParser());
        registerOutput(Ref.id("output/simple"), new SimpleRecipeOutputEntryParser());
        registerOutput(Ref.id("output/flex"), new FlexRecipeOutputEntryParser());
        // Single-method parse functions fit the parser types directly as method references.
        registerOutput(Ref.id("output/merge_enchantments"), MergeEnchantmentsOutputEntry::parse);
        registerCondition(Ref.id("nearby_structure"), NearbyStructureRecipeCondition::parse);
    }

    private MMRecipeRegistry() {
    }

    public static void registerInput(ResourceLocation id, IRecipeIngredientEntryParser parser) {
        // A second registration with the same id replaces the first, for inputs, outputs and
        // conditions alike.
        INPUTS.put(id, parser);
    }

    public static void registerOutput(ResourceLocation id, IRecipeOutputEntryParser parser) {
        OUTPUTS.put(id, parser);
    }

    public static void registerCondition(ResourceLocation id, Function<JsonObject, IRecipeCondition> parser) {
        CONDITIONS.put(id, parser);
    }

    /** Takes away another mod's condition when that mod is not loaded. */
    public static void unregisterCondition(ResourceLocation id) {
        // Removing an id that was never registered does nothing.
        CONDITIONS.remove(id);
    }

    public static IRecipeIngredientEntry parseInput(JsonObject json) {
        return typeOf(INPUTS, json, "input").parse(json);
    }

    public static IRecipeOutputEntry parseOutput(JsonObject json) {
        return typeOf(OUTPUTS, json, "output").parse(json);
    }

    public static IRecipeCondition parseCondition(JsonObject json) {
        return typeOf(CONDITIONS, json, "condition").apply(json);
    }

    /**
     * For example, {"type": "mm:input/count", ...} finds the count parser. An unregistered type,
     * or a typo in one, stops with "Unknown input type: <id>", naming the kind through the what
     * argument.
     */
    private static <T> T typeOf(Map<ResourceLocation, T> types, JsonObject json, String what) {
        ResourceLocation type = ParserUtils.parseId(json, "type");
        T parser = types.get(type);
        if (parser == null) {
            throw new JsonParseException("Unknown " + what + " type: " + type);
        }
        return parser;
    }
}
