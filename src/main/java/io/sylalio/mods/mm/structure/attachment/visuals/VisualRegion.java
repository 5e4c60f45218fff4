/*
 * Resolves the part of a structure that a visual covers into packed cell offsets relative to the
 * controller, one array per rotation, cached on first use. An area region takes the rotated layout
 * pieces whose key matches. A box region walks every cell between the two corners and moves each
 * one into controller space before rotating it. validate warns about unknown keys or boxes that
 * cover layout spaces, and writeJson writes back whichever form parse read.
 */
package io.sylalio.mods.mm.structure.attachment.visuals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.structure.layout.PositionedLayoutPiece;
import io.sylalio.mods.mm.structure.layout.StructureKeyChar;
import io.sylalio.mods.mm.structure.layout.StructureLayout;

import java.util.EnumMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * The part of a structure a visual applies to: either an `area`
 * (a layout key; all blocks placed with that key) or an explicit `from`/`to`
 * box (every cell in the box, including ones the layout leaves as `space`).
 */
@Getter
public class VisualRegion {
    /**
     * Both corners are null in the area form and non-null in the box form, since parse throws
     * otherwise. min, max and the box path dereference them, so they only work in the box form.
     */
    @Nullable
    private final BlockPos from;
    @Nullable
    private final BlockPos to;
    @Nullable
    private final String area;

    /**
     * Keyed by rotation and never cleared. Once a rotation has been computed, the layout argument
     * of later calls for that rotation is ignored.
     */
    @Getter(AccessLevel.NONE)
    private final Map<Rotation, long[]> cellCache = new EnumMap<>(Rotation.class);

    public VisualRegion(@Nullable BlockPos from, @Nullable BlockPos to, @Nullable String area) {
        this.from = from;
        this.to = to;
        this.area = area;
    }

    /**
     * "area" wins: when it is present, any from/to in the same object is not read.
     */
    public static VisualRegion parse(JsonObject json) {
        if (json.has("area")) {
            return new VisualRegion(null, null, json.get("area").getAsString());
        }
        return new VisualRegion(parsePos(json, "from"), parsePos(json, "to"), null);
    }

    /**
     * Throws the same message for a missing key, a non-array, or an array whose length is not
     * three.
     */
    private static BlockPos parsePos(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonArray() || json.getAsJsonArray(key).size() != 3) {
            throw new IllegalArgumentException("Structure visual needs 'area', or 'from' and 'to' as [x, y, z]");
        }
        var array = json.getAsJsonArray(key);
        return new BlockPos(array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt());
    }

    /**
     * Normalises the corners so from and to may be given in either order. For example, from
     * [2,0,5] and to [0,3,1] give min [0,0,1] and max [2,3,5].
     */
    public BlockPos min() {
        return new BlockPos(Math.min(from.getX(), to.getX()), Math.min(from.getY(), to.getY()), Math.min(from.getZ(), to.getZ()));
    }

    public BlockPos max() {
        return new BlockPos(Math.max(from.getX(), to.getX()), Math.max(from.getY(), to.getY()), Math.max(from.getZ(), to.getZ()));
    }

    /**
     * Cells (packed relative to the controller, rotation applied) that this
     * region covers, computed once per rotation.
     */
    public long[] relativeCells(StructureLayout layout, Rotation rotation) {
        // Returns the cached array itself, so every caller for a rotation shares one instance.
        return cellCache.computeIfAbsent(rotation, r -> area != null ? areaCells(layout, r) : boxCells(layout, r));
    }

    private long[] areaCells(StructureLayout layout, Rotation rotation) {
        // Takes the positions from the layout's pre-rotated piece list, so no further rotation is
        // applied here.
        return layout.getRotatedPositionedPieces().get(rotation).stream()
            .filter(piece -> area.equals(piece.piece().valueId()))
            .map(PositionedLayoutPiece::pos)
            .mapToLong(BlockPos::asLong)
            .toArray();
    }

    private long[] boxCells(StructureLayout layout, Rotation rotation) {
        // The box corners are layout-grid coordinates, so each cell is shifted by the controller's
        // grid position before it is rotated.
        var controller = layout.getCharGrid().getControllerPos();
        var min = min();
        var max = max();
        // The array size is the box volume. For example, min [0,0,1] and max [2,3,5] give 3 × 4 ×
        // 5 = 60 cells, and betweenClosed visits each cell once, filling the array exactly.
        long[] cells = new long[(max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1)];
        int i = 0;
        for (var pos : BlockPos.betweenClosed(min, max)) {
            // betweenClosed reuses one mutable cursor, so each position is turned into a new value
            // and packed at once rather than kept.
            cells[i++] = pos.subtract(controller).rotate(rotation).asLong();
        }
        return cells;
    }

    /**
     * For an area, it only checks that the key exists. For a box, it scans the grid and warns on
     * the first space cell, then stops, so there is at most one warning per region.
     */
    public void validate(ResourceLocation structureId, StructureLayout layout, String type, String hidden) {
        if (area != null) {
            if (!isKey(layout, area)) {
                Ref.LOG.warn("Structure {}: {} area '{}' is not a key in the layout", structureId, type, area);
            }
            return;
        }
        var min = min();
        var max = max();
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    if (layout.getCharGrid().valueFromBottom(x, y, z) == ' ') {
                        Ref.LOG.warn("Structure {}: {} from {} to {} covers spaces in the layout, so blocks placed there will hide the {}. Use a key that requires minecraft:air.", structureId, type, from.toShortString(), to.toShortString(), hidden);
                        return;
                    }
                }
            }
        }
    }

    static boolean isKey(StructureLayout layout, String key) {
        // Layout keys are single characters, so a longer string is never a key.
        return key.length() == 1 && layout.getPieces().containsKey(new StructureKeyChar(key.charAt(0)));
    }

    public void writeJson(JsonObject json) {
        if (area != null) {
            json.addProperty("area", area);
        } else {
            json.add("from", posJson(from));
            json.add("to", posJson(to));
        }
    }

    private static JsonArray posJson(BlockPos pos) {
        var array = new JsonArray();
        array.add(pos.getX());
        array.add(pos.getY());
        array.add(pos.getZ());
        return array;
    }
}
