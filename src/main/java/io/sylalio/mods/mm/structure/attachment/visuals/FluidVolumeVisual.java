package io.sylalio.mods.mm.structure.attachment.visuals;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.structure.layout.StructureLayout;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * A fluid volume inside the structure, given as a from/to box or a layout key.
 *
 *   { "type": "fluid_volume", "from": [4, 1, 3], "to": [7, 3, 5], "port": "fluid_in" }
 *   { "type": "fluid_volume", "area": "#core",   "port": "fluid_in" }
 */
@Getter
public class FluidVolumeVisual {

    /**
     * Either a from/to box or a layout key. relativeCells and toJson both go through it.
     */
    private final VisualRegion region;
    @Nullable
    private final String port;

    public FluidVolumeVisual(@Nullable BlockPos from, @Nullable BlockPos to, @Nullable String area, @Nullable String port) {
        this(new VisualRegion(from, to, area), port);
    }

    public FluidVolumeVisual(VisualRegion region, @Nullable String port) {
        this.region = region;
        this.port = port;
    }

    /**
     * The box or key fields are read from the same object as "type" and "port", not from a nested
     * one.
     */
    public static FluidVolumeVisual parse(JsonObject json) {
        var port = json.has("port") ? json.get("port").getAsString() : null;
        return new FluidVolumeVisual(VisualRegion.parse(json), port);
    }


    /**
     * The cells this volume spans, as packed positions relative to the controller
     * for the given rotation.
     */
    public long[] relativeCells(StructureLayout layout, Rotation rotation) {
        return region.relativeCells(layout, rotation);
    }

    /**
     * The region's fields are written flat into this object, the same shape parse reads.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "fluid_volume");
        region.writeJson(json);
        if (port != null)
            json.addProperty("port", port);
        return json;
    }

}
