package io.sylalio.mods.mm.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.recipe.RecipeStateModel;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

/**
 * An amount a recipe takes or makes: fixed ({@code 4}) or a range ({@code {"min": 2, "max": 6}}). A
 * range resolves once per recipe run, through a roll token the run's state keeps under this range's
 * key, so checking and processing agree on the amount.
 */
public final class AmountRange {
    private static final AtomicInteger ROLL_KEYS = new AtomicInteger();

    private final int min;
    private final int max;
    private final String rollKey = nextRollKey();

    private AmountRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static AmountRange of(int amount) {
        return new AmountRange(amount, amount);
    }

    /** A key no other range or roll in this game shares. */
    public static String nextRollKey() {
        return String.valueOf(ROLL_KEYS.incrementAndGet());
    }

    /** A number, or an object with "min" and "max"; a range whose min is above its max throws. */
    public static AmountRange parse(JsonObject json, String key) {
        JsonElement e = json.get(key);
        if (e == null || e.isJsonNull()) {
            throw new JsonParseException("Missing '" + key + "'");
        }
        if (e.isJsonPrimitive()) {
            return of(e.getAsInt());
        }
        JsonObject range = e.getAsJsonObject();
        int min = range.get("min").getAsInt();
        int max = range.get("max").getAsInt();
        if (min > max) {
            throw new JsonParseException("'" + key + "' has min " + min + " above max " + max);
        }
        return new AmountRange(min, max);
    }

    public int min() {
        return min;
    }

    public int max() {
        return max;
    }

    /** The amount for the run the state belongs to. */
    public int resolve(RecipeStateModel state) {
        if (min == max) {
            return max;
        }
        return min + (int) Math.floor(state.getRollToken(rollKey) * (max - min + 1));
    }

    public void addToDebug(JsonObject json, String key, @Nullable RecipeStateModel state) {
        JsonObject range = new JsonObject();
        range.addProperty("min", min);
        range.addProperty("max", max);
        if (state != null) {
            range.addProperty("resolved", resolve(state));
        }
        json.add(key, range);
    }
}
