/*
 * Turns one effect's JSON object into an immutable FxDefinition. The five numeric fields fall back
 * to defaults when absent, and each entry of the layers array is dispatched on its type string to
 * the matching layer parser. Entries marked off are skipped, an unknown type throws, and the
 * finished layer list is copied so it cannot change afterwards.
 */
package io.sylalio.mods.mm.client.fx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** A parsed effect - an immutable recipe; its layers build the per-visual state. */
public record FxDefinition(ResourceLocation id, double rise, double fall, double hold, double viewDistance,
                           long seed, List<FxLayer> layers) {

    /**
     * Example: a file holding only {"layers":[]} yields rise 2.4, fall 3.6, hold 1.25, view
     * distance 96, seed 0 and an empty layer list.
     */
    public static FxDefinition parse(ResourceLocation id, JsonObject json) {
        double rise = json.has("rise") ? json.get("rise").getAsDouble() : 2.4;
        double fall = json.has("fall") ? json.get("fall").getAsDouble() : 3.6;
        double hold = json.has("hold") ? json.get("hold").getAsDouble() : 1.25;
        double viewDistance = json.has("view_distance") ? json.get("view_distance").getAsDouble() : 96;
        long seed = json.has("seed") ? json.get("seed").getAsLong() : 0L;
        ArrayList<FxLayer> layers = new ArrayList<>();
        if (json.has("layers")) {
            for (JsonElement element : json.getAsJsonArray("layers")) {
                JsonObject layer = element.getAsJsonObject();
                if (layer.has("off") && layer.get("off").getAsBoolean()) {
                    continue; // disabled layers stay in the file for later
                }
                // A missing type becomes the empty string, which matches no case and so reaches
                // the default branch and throws.
                String type = layer.has("type") ? layer.get("type").getAsString() : "";
                switch (type) {
                    case "drip" -> layers.add(DripLayer.parse(layer));
                    case "drops" -> layers.add(DropsLayer.parse(layer));
                    case "pool" -> layers.add(PoolLayer.parse(layer));
                    case "ripple" -> layers.add(RippleLayer.parse(layer));
                    case "seep" -> layers.add(SeepLayer.parse(layer));
                    case "stream" -> layers.add(StreamLayer.parse(layer));
                    case "emitter" -> layers.add(EmitterLayer.parse(layer));
                    case "beam" -> layers.add(BeamLayer.parse(layer));
                    case "glow" -> layers.add(GlowLayer.parse(layer));
                    // Typos must not vanish silently.
                    default -> throw new IllegalArgumentException("Unknown effect layer type: " + type);
                }
            }
        }
        // List.copyOf makes the stored list unmodifiable and keeps file order; FxInstance indexes
        // its layer slots by this position.
        return new FxDefinition(id, rise, fall, hold, viewDistance, seed, List.copyOf(layers));
    }
}
