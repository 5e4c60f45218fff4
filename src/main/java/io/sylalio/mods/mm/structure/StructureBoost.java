package io.sylalio.mods.mm.structure;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A speed bonus for each formed machine of a given structure within a radius,
 * counted up to {@code max}. Boosts are read from the "boosts" array of a
 * config object.
 */
public record StructureBoost(ResourceLocation structureId, int radius, double speed, int max) {
	public static final int DEFAULT_RADIUS = 16;

	/** Every boost in a config, in order. */
	public static List<StructureBoost> parseAll(@Nullable JsonObject config) {
		if (config == null || !config.has("boosts") || !config.get("boosts").isJsonArray()) {
			return List.of();
		}
		List<StructureBoost> result = new ArrayList<>();
		for (JsonElement element : config.getAsJsonArray("boosts")) {
			// A non-object element or a missing "structure" field throws, failing the whole
			// config.
			result.add(parse(element.getAsJsonObject()));
		}
		return List.copyOf(result);
	}

	public static StructureBoost parse(JsonObject json) {
		ResourceLocation id = ResourceLocation.tryParse(json.get("structure").getAsString());
		if (id == null) {
			throw new IllegalArgumentException("Invalid structure id in boost: " + json.get("structure"));
		}
		return new StructureBoost(
			id,
			json.has("radius") ? json.get("radius").getAsInt() : DEFAULT_RADIUS,
			json.has("speed") ? json.get("speed").getAsDouble() : 0.0D,
			json.has("max") ? json.get("max").getAsInt() : Integer.MAX_VALUE
		);
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("structure", structureId.toString());
		json.addProperty("radius", radius);
		json.addProperty("speed", speed);
		// The uncapped default is omitted so that parse restores the same value.
		if (max != Integer.MAX_VALUE) {
			json.addProperty("max", max);
		}
		return json;
	}

	/** The speed bonus this boost contributes for the given lookup. */
	public double bonus(NearbyMachines.Lookup nearby) {
		// Non-positive speed or max returns 0 without counting neighbours.
		if (speed <= 0.0D || max <= 0) {
			return 0.0D;
		}
		int counted = nearby.count(structureId, radius);
		// With 5 neighbours, max 3 and speed 0.1, the bonus is 3 * 0.1.
		return Math.min(counted, max) * speed;
	}
}
