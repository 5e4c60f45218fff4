// Stand-in for GeckoLib's GeckoLibCache: every resource pack's geo/**.json models and
// animations/**.json animation files, baked on each resource reload and kept by file id.
package software.bernie.geckolib.cache;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Each reload replaces both maps whole, so a map fetched earlier keeps the old contents; unlike
 * GeckoLib, bones keep only names, cubes and children, and animations only lengths.
 */
public final class GeckoLibCache {
    private static Map<ResourceLocation, BakedGeoModel> models = Map.of();
    private static Map<ResourceLocation, BakedAnimations> animations = Map.of();

    private GeckoLibCache() {
    }

    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() {
        return models;
    }

    public static Map<ResourceLocation, BakedAnimations> getBakedAnimations() {
        return animations;
    }

    /** GeckoLib's resource reload listener. */
    public static void reload(ResourceManager resources) {
        Map<ResourceLocation, BakedGeoModel> newModels = new HashMap<>();
        read(resources, "geo").forEach((id, json) -> newModels.put(id, bakeModel(json)));
        Map<ResourceLocation, BakedAnimations> newAnimations = new HashMap<>();
        read(resources, "animations").forEach((id, json) -> newAnimations.put(id, bakeAnimations(json)));
        models = newModels;
        animations = newAnimations;
    }

    private static Map<ResourceLocation, JsonObject> read(ResourceManager resources, String folder) {
        Map<ResourceLocation, JsonObject> files = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> entry : resources.listResources(folder, id -> id.getPath().endsWith(".json")).entrySet()) {
            try (Reader reader = entry.getValue().openAsReader()) {
                files.put(entry.getKey(), JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return files;
    }

    /** Bedrock geometry: bones with an optional parent, each with cubes of an origin and a size. */
    private static BakedGeoModel bakeModel(JsonObject json) {
        JsonObject geometry = json.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        Map<String, List<GeoBone>> children = new HashMap<>();
        List<JsonObject> bones = new ArrayList<>();
        geometry.getAsJsonArray("bones").forEach(e -> bones.add(e.getAsJsonObject()));
        List<GeoBone> top = new ArrayList<>();
        // parents are baked after their children, so each bone's children are known when it is made
        for (int i = bones.size() - 1; i >= 0; i--) {
            JsonObject bone = bones.get(i);
            List<GeoCube> cubes = new ArrayList<>();
            if (bone.has("cubes")) {
                for (JsonElement cube : bone.getAsJsonArray("cubes")) {
                    cubes.add(new GeoCube(vector(cube.getAsJsonObject(), "origin"), vector(cube.getAsJsonObject(), "size")));
                }
            }
            String name = bone.get("name").getAsString();
            GeoBone baked = new GeoBone(name, cubes, children.getOrDefault(name, List.of()));
            if (bone.has("parent")) children.computeIfAbsent(bone.get("parent").getAsString(), k -> new ArrayList<>()).add(0, baked);
            else top.add(0, baked);
        }
        return new BakedGeoModel(top);
    }

    private static double[] vector(JsonObject json, String key) {
        var array = json.getAsJsonArray(key);
        return new double[]{array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()};
    }

    /**
     * Keyframes and loop settings are dropped, unlike GeckoLib's baked animations, which hold each
     * bone's keyframes.
     */
    private static BakedAnimations bakeAnimations(JsonObject json) {
        Map<String, Animation> baked = new LinkedHashMap<>();
        json.getAsJsonObject("animations").entrySet().forEach(e -> {
            JsonObject animation = e.getValue().getAsJsonObject();
            baked.put(e.getKey(), new Animation(e.getKey(), animation.has("animation_length") ? animation.get("animation_length").getAsDouble() : 0));
        });
        return new BakedAnimations(baked);
    }
}
