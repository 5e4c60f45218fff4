package io.sylalio.mods.mm.client.geo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.structure.StructureModel;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A structure's animated controller model, its {@code "geoModel"}:
 * {@code {"model": "ns:geo/x.geo.json", "texture": "ns:textures/block/x.png",
 * "animations": "ns:animations/x.animation.json", "idle": "idle", "working": "spin",
 * "offset": [0, 1, 0], "rotation": 0, "scale": 1, "glow": false}}; only model and texture are
 * required. Offset and rotation are given for a controller facing north and turn with its facing.
 * The renderers key their caches on the object, so one is read per structure and kept.
 */
public record GeoModelConfig(ResourceLocation model, ResourceLocation texture, @Nullable ResourceLocation animations,
                             @Nullable String idle, @Nullable String working, double[] offset, float rotation,
                             float scale, boolean glow) {

    /** The structure's model, or null when it has none or it doesn't read (logged). */
    @Nullable
    public static GeoModelConfig of(StructureModel structure) {
        if (!structure.config().has("geoModel")) {
            return null;
        }
        try {
            return parse(structure.config().getAsJsonObject("geoModel"));
        } catch (RuntimeException e) {
            Ref.LOG.warn("Structure {}: ignoring its geoModel: {}", structure.id(), e.getMessage());
            return null;
        }
    }

    public static GeoModelConfig parse(JsonObject json) {
        double[] offset = {0, 0, 0};
        if (json.has("offset")) {
            JsonArray array = json.getAsJsonArray("offset");
            if (array.size() != 3) {
                throw new IllegalArgumentException("geoModel 'offset' must be [x, y, z]");
            }
            for (int i = 0; i < 3; i++) {
                offset[i] = array.get(i).getAsDouble();
            }
        }
        return new GeoModelConfig(id(json, "model"), id(json, "texture"),
            json.has("animations") ? id(json, "animations") : null,
            json.has("idle") ? json.get("idle").getAsString() : null,
            json.has("working") ? json.get("working").getAsString() : null,
            offset,
            json.has("rotation") ? json.get("rotation").getAsFloat() : 0,
            json.has("scale") ? json.get("scale").getAsFloat() : 1,
            json.has("glow") && json.get("glow").getAsBoolean());
    }

    private static ResourceLocation id(JsonObject json, String key) {
        ResourceLocation id = json.has(key) ? ResourceLocation.tryParse(json.get(key).getAsString()) : null;
        if (id == null) {
            throw new IllegalArgumentException("geoModel needs '" + key + "' as a resource id");
        }
        return id;
    }

    /** The offset from the controller block's bottom centre, turned to the facing: [x, y, z]. */
    public double[] worldOffset(Direction facing) {
        double x = offset[0], z = offset[2];
        return switch (facing) {
            case EAST -> new double[]{-z, offset[1], x};
            case SOUTH -> new double[]{-x, offset[1], -z};
            case WEST -> new double[]{z, offset[1], -x};
            default -> new double[]{x, offset[1], z};
        };
    }

    /** Degrees about Y that turn the model, drawn facing north, to the facing; plus its own rotation. */
    public float modelYRot(Direction facing) {
        // E.g. east gives -90: a turn that takes north (-z) to east (+x), as worldOffset turns the offset.
        return rotation + 180 - facing.toYRot();
    }
}
