/*
 * Holds a numeric setting as an idle and a working value, read from JSON and blended by intensity.
 */
package io.sylalio.mods.mm.client.fx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public record FxValue(double idle, double working) {
    public static FxValue of(double value) {
        return new FxValue(value, value);
    }

    public static FxValue parse(JsonObject json, String key, double fallback) {
        if (!json.has(key)) {
            return of(fallback);
        }

        JsonElement el = json.get(key);

        // In object form a missing side takes the fallback, not the other side's value.
        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            double idle = o.has("idle") ? o.get("idle").getAsDouble() : fallback;
            double working = o.has("working") ? o.get("working").getAsDouble() : fallback;

            return new FxValue(idle, working);
        }

        return of(el.getAsDouble());
    }

    /** Interpolate toward "working" as intensity grows 0 -> 1. */
    public double at(double intensity) {
        // Not clamped: idle 2, working 6 gives 3 at intensity 0.25 and 8 at 1.5.
        return idle + (working - idle) * intensity;
    }
}
