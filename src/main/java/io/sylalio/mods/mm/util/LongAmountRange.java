/*
 * Reads a long amount from pack JSON the same way AmountRange reads an int one, and holds only the
 * two bounds; nothing here picks an amount between them.
 */
package io.sylalio.mods.mm.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/** A fixed amount or a min/max range of a long quantity, read like {@link AmountRange}. */
public record LongAmountRange(long min, long max) {

    public static LongAmountRange parse(JsonObject json, String key) {
        JsonElement e = json.get(key);
        if (e == null || e.isJsonNull()) {
            throw new JsonParseException("Missing '" + key + "'");
        }
        if (e.isJsonPrimitive()) {
            // A plain number sets both bounds, so 4 gives min 4 and max 4.
            return new LongAmountRange(e.getAsLong(), e.getAsLong());
        }
        JsonObject range = e.getAsJsonObject();
        long min = range.get("min").getAsLong();
        long max = range.get("max").getAsLong();
        if (min > max) {
            throw new JsonParseException("'" + key + "' has min " + min + " above max " + max);
        }
        return new LongAmountRange(min, max);
    }
}
