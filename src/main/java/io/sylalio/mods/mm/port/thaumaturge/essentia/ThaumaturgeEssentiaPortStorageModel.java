package io.sylalio.mods.mm.port.thaumaturge.essentia;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortStorageModel;

/**
 * Immutable data model for an essentia port, which holds one aspect type at a time.
 */
public record ThaumaturgeEssentiaPortStorageModel(int capacity, int suction, int transferRate)
        implements IPortStorageModel {

    /** Suction an input port pulls with when none is configured. */
    public static final int DEFAULT_SUCTION = 128;
    /** Units moved per transfer cycle when none is configured. */
    public static final int DEFAULT_TRANSFER_RATE = 1;

    /**
     * capacity is required, and a missing key makes json.get return null, which fails here.
     * suction and transferRate fall back to the defaults. No value is range-checked.
     */
    public static ThaumaturgeEssentiaPortStorageModel parse(JsonObject json) {
        int capacity = json.get("capacity").getAsInt();
        int suction = json.has("suction") ? json.get("suction").getAsInt() : DEFAULT_SUCTION;
        int transferRate = json.has("transferRate") ? json.get("transferRate").getAsInt() : DEFAULT_TRANSFER_RATE;
        return new ThaumaturgeEssentiaPortStorageModel(capacity, suction, transferRate);
    }

    /**
     * All three fields are always written, so defaults become explicit values when the model is
     * saved back.
     */
    public JsonObject serialize() {
        JsonObject json = new JsonObject();
        json.addProperty("capacity", capacity);
        json.addProperty("suction", suction);
        json.addProperty("transferRate", transferRate);
        return json;
    }
}
