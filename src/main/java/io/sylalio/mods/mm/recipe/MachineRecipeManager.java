/*
 * Loads machine recipes from data pack JSON on each resource reload and keeps them in a static map
 * by file id. Each file is parsed in sorted id order. Its inputs, outputs and conditions are
 * dispatched through the recipe registry, and then flex inputs are bound to the matches and
 * outputs that name them. A file that fails is logged and skipped; the rest still load. The live
 * map is swapped only after every file has been tried, and the generation counter then goes up.
 */
package io.sylalio.mods.mm.recipe;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.recipe.condition.IRecipeCondition;
import io.sylalio.mods.mm.recipe.flex.FlexCost;
import io.sylalio.mods.mm.recipe.flex.RecipeMode;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.input.flex.FlexMatchIngredientEntry;
import io.sylalio.mods.mm.recipe.input.flex.FlexRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntry;
import io.sylalio.mods.mm.recipe.output.flex.FlexRecipeOutputEntry;
import io.sylalio.mods.mm.util.ParserUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * The machine recipes of the data packs ({@code data/<ns>/mm/recipes/**.json}), by id. Each reload
 * replaces them all and bumps {@link #generation}, so caches keyed on recipes know to start over.
 */
public class MachineRecipeManager extends SimpleJsonResourceReloadListener {
    /**
     * Ids are inserted in sorted order, so iteration here, and the lookups built on it, follow
     * recipe id order.
     */
    public static final Map<ResourceLocation, RecipeModel> RECIPES = new LinkedHashMap<>();
    /**
     * Goes up by one per reload, so a cache that stored this value can tell when its recipes are
     * stale.
     */
    public static int generation;

    public MachineRecipeManager() {
        super(new Gson(), "mm/recipes");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resources, ProfilerFiller profiler) {
        Map<ResourceLocation, RecipeModel> loaded = new LinkedHashMap<>();
        // A TreeMap sorts the ids, so the parse order and the log order are the same on every
        // reload.
        new TreeMap<>(files).forEach((id, json) -> {
            try {
                loaded.put(id, parse(id, json.getAsJsonObject()));
            } catch (Exception e) {
                Ref.LOG.error("Skipping machine recipe {}: {}", id, e.getMessage());
            }
        });
        // Filling a local map first keeps the live map unchanged while files are still being
        // parsed.
        RECIPES.clear();
        RECIPES.putAll(loaded);
        generation++;
        Ref.LOG.info("Loaded {} machine recipes: {}", RECIPES.size(), RECIPES.keySet());
    }

    /** The recipes of any of the structures, in id order. */
    public static List<RecipeModel> getRecipeForStructureIds(List<ResourceLocation> structureIds) {
        List<RecipeModel> found = new ArrayList<>();
        for (RecipeModel recipe : RECIPES.values()) {
            // A linear scan over every recipe; List.contains matches structure ids by equals.
            if (structureIds.contains(recipe.structureId())) {
                found.add(recipe);
            }
        }
        return found;
    }

    public static Iterable<RecipeModel> getRecipesByStructureId(ResourceLocation structureId) {
        return getRecipeForStructureIds(List.of(structureId));
    }

    /**
     * {@code {"structure", "ticks", "inputs": [...], "outputs": [...], "conditions": [...], "mode",
     * "flex_cost", "parallel_processing", "request_only"}}; each entry names its type.
     */
    static RecipeModel parse(ResourceLocation id, JsonObject json) {
        ResourceLocation structure = ParserUtils.parseId(json, "structure");
        // When "ticks" is absent a run takes 20 ticks; zero or less is rejected.
        int ticks = json.has("ticks") ? json.get("ticks").getAsInt() : 20;
        if (ticks < 1) {
            throw new JsonParseException("'ticks' must be at least 1");
        }
        List<IRecipeIngredientEntry> inputs = new ArrayList<>();
        each(json, "inputs", entry -> inputs.add(MMRecipeRegistry.parseInput(entry)));
        List<IRecipeOutputEntry> outputs = new ArrayList<>();
        each(json, "outputs", entry -> outputs.add(MMRecipeRegistry.parseOutput(entry)));
        List<IRecipeCondition> conditions = new ArrayList<>();
        each(json, "conditions", entry -> conditions.add(MMRecipeRegistry.parseCondition(entry)));
        // The result is thrown away, so anything it throws rejects the recipe here. The mode is
        // read again from the stored JSON through RecipeModel.mode().
        RecipeMode.parse(json);
        // Binding waits until all entries are parsed, because a match or output may name a flex
        // input listed after it.
        bindFlex(id, inputs, outputs, FlexCost.parse(json));
        int parallel = json.has("parallel_processing") ? json.get("parallel_processing").getAsInt() : 1;
        boolean requestOnly = json.has("request_only") && json.get("request_only").getAsBoolean();
        // A parallel count of 0 or less is raised to 1. The two JEI slot lists start empty and
        // mutable for the JEI category to fill, and the raw JSON is kept as config.
        return new RecipeModel(id, structure, ticks, new RecipeInputs(inputs), new RecipeOutputs(outputs), new ArrayList<>(),
            new ArrayList<>(), new RecipeConditions(conditions), Math.max(1, parallel), requestOnly, json);
    }

    private static void each(JsonObject json, String key, java.util.function.Consumer<JsonObject> parse) {
        if (json.has(key)) {
            // Each array element must be a JSON object, or getAsJsonObject throws and the recipe
            // is skipped.
            json.getAsJsonArray(key).forEach(entry -> parse.accept(entry.getAsJsonObject()));
        }
    }

    /** Links each flex input with the matches and outputs that name it in "from", and gives it the recipe's cost. */
    private static void bindFlex(ResourceLocation id, List<IRecipeIngredientEntry> inputs, List<IRecipeOutputEntry> outputs, FlexCost cost) {
        // When two flex inputs share a name, the later one is the one looked up by name, though
        // both still get the cost.
        Map<String, FlexRecipeIngredientEntry> flexInputs = new LinkedHashMap<>();
        for (IRecipeIngredientEntry input : inputs) {
            if (input instanceof FlexRecipeIngredientEntry flex) {
                flexInputs.put(flex.getName(), flex);
                flex.bindCost(cost);
            }
        }
        // Matches are linked in a second pass, so every flex input is already in the map whatever
        // the entry order.
        for (IRecipeIngredientEntry input : inputs) {
            if (input instanceof FlexMatchIngredientEntry match) {
                flexInput(flexInputs, match.getFrom()).bindMatch(match);
            }
        }
        for (IRecipeOutputEntry output : outputs) {
            if (output instanceof FlexRecipeOutputEntry flexOutput) {
                FlexRecipeIngredientEntry input = flexInput(flexInputs, flexOutput.getFrom());
                input.bindOutput(flexOutput);
                flexOutput.bind(id, input);
            }
        }
    }

    private static FlexRecipeIngredientEntry flexInput(Map<String, FlexRecipeIngredientEntry> flexInputs, String from) {
        FlexRecipeIngredientEntry input = flexInputs.get(from);
        if (input == null) {
            // A "from" naming no flex input rejects the whole recipe.
            throw new JsonParseException("'from' names no mm:input/flex entry: " + from);
        }
        return input;
    }
}
