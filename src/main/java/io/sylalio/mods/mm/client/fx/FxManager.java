package io.sylalio.mods.mm.client.fx;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.sylalio.mods.mm.Ref;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

/**
 * Loads effect files from the {@code mm_fx} folder. Files that fail to parse are skipped
 * with a warning.
 */
public final class FxManager {
    private static final String FOLDER = "mm_fx";

    /**
     * These maps are replaced whole and never mutated, so a reader sees either the complete old
     * set or the complete new one.
     */
    private static Map<ResourceLocation, FxDefinition> definitions = Map.of();
    private static Map<ResourceLocation, JsonObject> sources = Map.of();
    private static int generation;

    private FxManager() {
    }

    @Nullable
    public static FxDefinition get(ResourceLocation id) {
        return definitions.get(id);
    }

    /** The definition's raw JSON. */
    @Nullable
    public static JsonObject source(ResourceLocation id) {
        return sources.get(id);
    }

    /**
     * Install one live preview (client-side only). A broken draft throws the parse error and
     * keeps the previous definition.
     */
    public static void preview(ResourceLocation id, JsonObject json) {
        // Parsed first: a draft is allowed to be broken, but never allowed to kill the live file.
        FxDefinition definition = FxDefinition.parse(id, json);
        // The maps are only copied and swapped after parsing succeeded.
        HashMap<ResourceLocation, FxDefinition> next = new HashMap<>(definitions);
        next.put(id, definition);
        definitions = next;
        HashMap<ResourceLocation, JsonObject> nextSources = new HashMap<>(sources);
        nextSources.put(id, json);
        sources = nextSources;
        // Bumping the generation makes existing FxInstance objects stop matching.
        generation++;
    }

    public static int generation() {
        return generation;
    }

    public static void reload(ResourceManager resources) {
        HashMap<ResourceLocation, FxDefinition> loaded = new HashMap<>();
        HashMap<ResourceLocation, JsonObject> loadedSources = new HashMap<>();
        for (var entry : resources.listResources(FOLDER, location -> location.getPath().endsWith(".json")).entrySet()) {
            ResourceLocation file = entry.getKey();
            String path = file.getPath();
            // Example: mm_fx/pumps/big.json becomes pumps/big. The +1 drops the slash after the
            // folder, and the 5 drops ".json".
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                path.substring(FOLDER.length() + 1, path.length() - 5));
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                loaded.put(id, FxDefinition.parse(id, json));
                loadedSources.put(id, json);
            } catch (Exception e) {
                // A bad file is logged and skipped, and the rest still load.
                Ref.LOG.warn("Ignoring effect {}: {}", id, e.getMessage());
            }
        }
        // Previews are not carried over, because a reload starts from the files alone.
        definitions = Map.copyOf(loaded);
        sources = Map.copyOf(loadedSources);
        // Recipes changed: identity caches and warn dedup must not keep stale answers.
        FxPortColor.clear();
        FxLog.reset();
        generation++;
        Ref.LOG.info("Loaded {} machine effects", loaded.size());
    }
}
