/*
 * Parses an effect visual's JSON into named anchors of four kinds, resolves them per rotation into
 * controller-relative geometry, and writes them back to JSON. parse builds each anchor through
 * parseAnchor and point, and validate checks the port and the area anchors against a layout.
 * resolve keeps one compute result per Rotation in an EnumMap, so only the first call for a
 * rotation reads the layout. compute rotates points and blocks with rotatePoint, shifts heights by
 * the controller Y, takes area cells from VisualRegion, and grows one bounding box over all of
 * them.
 */
package io.sylalio.mods.mm.structure.attachment.visuals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.structure.layout.StructureLayout;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Stationary env-effect emitters for the controller, a list of named local
 * anchors: points, an anchored height, a layout volume, or a list of blocks.
 *
 *   { "type": "effect",
 *     "fx": "modularmachinery:smog",
 *     "anchors": {
 *        "smog":    [5, 11, 2],
 *        "smog2":   [5, 11, 8],
 *        "smog3":   [5, 11, 14],
 *        "funnels": [[7, 8, 2], [1, 8, 4]],
 *        "chimney": 5.0,
 *        "smelt":   "#core",
 *        "türme":   { "blocks": [[9, 11, 0], [9, 11, 10]] }
 *     } }
 *
 * Anchor forms: a single [x, y, z] point, a list of [x, y, z] points, a bare
 * height number, a bare layout key, a box given as from/to corners, or an
 * explicit block list under "blocks".
 */
public class EffectVisual {

    /**
     * One kind per branch of parseAnchor; the kind decides which Anchor field compute and toJson
     * read.
     */
    public enum AnchorKind { POINTS, HEIGHT, AREA, BLOCKS }

    /**
     * POINTS fills points, HEIGHT fills height, AREA fills area and BLOCKS fills blocks; the other
     * fields stay null or 0.0.
     */
    public record Anchor(AnchorKind kind, double[][] points, double height, @Nullable VisualRegion area, @Nullable int[][] blocks) {

        /**
         * Leaves blocks null, so every kind but BLOCKS is built through this constructor.
         */
        Anchor(AnchorKind kind, double[][] points, double height, @Nullable VisualRegion area) {
            this(kind, points, height, area, null);
        }

    }

    /**
     * Per-rotation resolved anchors: rotated controller-relative points, heights
     * relative to the controller, area cells, and the bounds covering them.
     */
    public record Resolved(Map<String, double[]> points, Map<String, Double> heights, Map<String, long[]> areas, @Nullable AABB bounds) {

        /**
         * Flat array holding x, y, z for each point in turn, so its length is three times the
         * point count; null for an unknown name or a non-POINTS anchor.
         */
        @Nullable
        public double[] points(String name) {
            return points.get(name);
        }

        /**
         * Packed BlockPos longs for both AREA and BLOCKS anchors, since compute stores both kinds
         * in the same map.
         */
        @Nullable
        public long[] area(String name) {
            return areas.get(name);
        }

        /** The resolved height of an anchor; the fallback when it has no height of its own. */
        public double height(String name, double fallback) {
            // Only HEIGHT anchors have an entry, so any other name returns the fallback.
            Double h = heights.get(name);
            return h == null ? fallback : h;
        }

        public boolean hasHeight(String name) {
            return heights.containsKey(name);
        }

        /**
         * Null when no anchor contributed any coordinate, such as no anchors at all or only empty
         * point and cell lists.
         */
        @Nullable
        public AABB bounds() {
            return bounds;
        }

    }

    @Getter
    private final ResourceLocation fx;
    @Getter
    private final Map<String, Anchor> anchors;
    @Getter
    @Nullable
    private final String port;
    // cache anchors that are already rotated
    private final Map<Rotation, Resolved> resolvedCache = new EnumMap<>(Rotation.class);

    /**
     * The anchors map is stored as given; parse hands over a LinkedHashMap so compute and toJson
     * see anchors in JSON order.
     */
    public EffectVisual(ResourceLocation fx, Map<String, Anchor> anchors, @Nullable String port) {
        this.fx = fx;
        this.anchors = anchors;
        this.port = port;
    }

    public static EffectVisual parse(JsonObject json) {
        if (!json.has("fx"))
            throw new IllegalArgumentException("effect visual needs 'fx'");
        // tryParse yields null instead of throwing for a malformed id, which is why the null check
        // follows.
        var fx = ResourceLocation.tryParse(json.get("fx").getAsString());
        if (fx == null)
            throw new IllegalArgumentException("effect 'fx' is not a valid id: " + json.get("fx").getAsString());
        var anchors = new LinkedHashMap<String, Anchor>();
        // Without an "anchors" object the visual has no anchors, and compute then yields null
        // bounds.
        if (json.has("anchors")) {
            for (var entry : json.getAsJsonObject("anchors").entrySet())
                anchors.put(entry.getKey(), parseAnchor(entry.getKey(), entry.getValue()));
        }
        var port = json.has("port") ? json.get("port").getAsString() : null;
        return new EffectVisual(fx, anchors, port);
    }

    /**
     * The order of checks decides the kind: numbers before strings, and "blocks" before "from", so
     * an object carrying both keys becomes a BLOCKS anchor. For example, [5, 11, 2] is one point,
     * while [[7, 8, 2], [1, 8, 4]] is two points.
     */
    private static Anchor parseAnchor(String name, JsonElement el) {
        // a bare number is a height anchor
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber())
            return new Anchor(AnchorKind.HEIGHT, null, el.getAsDouble(), null);
        // a bare string is a layout key, indicating a zone which the effect will be spawned in
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString())
            return new Anchor(AnchorKind.AREA, null, 0.0, new VisualRegion(null, null, el.getAsString()));
        if (el.isJsonArray()) {
            var arr = el.getAsJsonArray();
            // a single point written as [x, y, z]
            if (arr.size() == 3 && arr.get(0).isJsonPrimitive())
                return new Anchor(AnchorKind.POINTS, new double[][] { point(name, arr) }, 0.0, null);
            // a list of points; each one is its own [x, y, z] array
            var points = new double[arr.size()][];
            for (int i = 0; i < arr.size(); i++) {
                if (!arr.get(i).isJsonArray())
                    throw new IllegalArgumentException("effect anchor '" + name + "' must be [x, y, z] or a list of them");
                points[i] = point(name, arr.get(i).getAsJsonArray());
            }
            return new Anchor(AnchorKind.POINTS, points, 0.0, null);
        }
        // an explicit list of block positions
        if (el.isJsonObject() && el.getAsJsonObject().has("blocks")) {
            var blocks = el.getAsJsonObject().get("blocks");
            if (!blocks.isJsonArray())
                throw new IllegalArgumentException("effect anchor '" + name + "' blocks must be a list of [x, y, z]");
            // Block coordinates are read as whole numbers, unlike point coordinates, which stay as
            // doubles.
            var out = new int[blocks.getAsJsonArray().size()][];
            for (int i = 0; i < out.length; i++) {
                var p = blocks.getAsJsonArray().get(i);
                if (!p.isJsonArray() || p.getAsJsonArray().size() != 3)
                    throw new IllegalArgumentException("effect anchor '" + name + "' blocks must be a list of [x, y, z]");
                var a = p.getAsJsonArray();
                out[i] = new int[] { a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt() };
            }
            return new Anchor(AnchorKind.BLOCKS, null, 0.0, null, out);
        }
        if (el.isJsonObject() && el.getAsJsonObject().has("from"))
            return new Anchor(AnchorKind.AREA, null, 0.0, VisualRegion.parse(el.getAsJsonObject()));
        throw new IllegalArgumentException("effect anchor '" + name + "' must be a point, a list of points, a height, a layout key or a from/to box");
    }

    /**
     * Shared by both point forms so a wrong length gives the same error either way.
     */
    private static double[] point(String name, JsonArray arr) {
        if (arr.size() != 3)
            throw new IllegalArgumentException("effect anchor '" + name + "' points must be [x, y, z]");
        return new double[] { arr.get(0).getAsDouble(), arr.get(1).getAsDouble(), arr.get(2).getAsDouble() };
    }

    /** Warns about a port that is not a layout key and validates the area anchors against the layout. */
    public void validate(ResourceLocation structureId, StructureLayout layout) {
        if (port != null && !VisualRegion.isKey(layout, port))
            Ref.LOG.warn("Structure {}: effect port '{}' is not a key in the layout", structureId, port);
        // Only AREA anchors carry a region, so every other kind is skipped here.
        for (var entry : anchors.entrySet()) {
            var area = entry.getValue().area();
            if (area != null)
                area.validate(structureId, layout, "effect anchor '" + entry.getKey() + "'", "effect");
        }
    }

    /**
     * The cache is keyed by rotation alone; a layout passed on a later call for an already cached
     * rotation is not read.
     */
    public Resolved resolve(StructureLayout layout, Rotation rotation) {
        // computed once per rotation
        var cached = resolvedCache.get(rotation);
        if (cached == null) {
            cached = compute(layout, rotation);
            resolvedCache.put(rotation, cached);
        }
        return cached;
    }

    private Resolved compute(StructureLayout layout, Rotation rotation) {
        // The controller position in layout coordinates; every resolved value is made relative to
        // it.
        var origin = layout.getCharGrid().getControllerPos();
        var points = new LinkedHashMap<String, double[]>();
        var heights = new LinkedHashMap<String, Double>();
        var areas = new LinkedHashMap<String, long[]>();
        // Minimums start at the largest double and maximums at its negation, so the first value
        // seen sets both; Double.MIN_VALUE would not work here because it is positive.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (var entry : anchors.entrySet()) {
            var anchor = entry.getValue();
            switch (anchor.kind()) {
                case POINTS -> {
                    // Packed as x, y, z triples so rotatePoint can write each point at offset i *
                    // 3.
                    var rotated = new double[anchor.points().length * 3];
                    for (int i = 0; i < anchor.points().length; i++) {
                        rotatePoint(anchor.points()[i], origin, rotation, rotated, i * 3);
                        minX = Math.min(minX, rotated[i * 3]); maxX = Math.max(maxX, rotated[i * 3]);
                        minY = Math.min(minY, rotated[i * 3 + 1]); maxY = Math.max(maxY, rotated[i * 3 + 1]);
                        minZ = Math.min(minZ, rotated[i * 3 + 2]); maxZ = Math.max(maxZ, rotated[i * 3 + 2]);
                    }
                    points.put(entry.getKey(), rotated);
                }
                case HEIGHT -> {
                    // Rotation turns about the vertical axis, so a height only needs shifting: 5.0
                    // with the controller at y = 2 resolves to 3.0.
                    var y = anchor.height() - origin.getY();
                    heights.put(entry.getKey(), y);
                    minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
                case AREA -> {
                    var cells = anchor.area().relativeCells(layout, rotation);
                    areas.put(entry.getKey(), cells);
                    for (var cell : cells) {
                        // Cells count as whole unit cubes, hence the +1 on each maximum, while
                        // POINTS entries count only their exact position.
                        minX = Math.min(minX, BlockPos.getX(cell)); maxX = Math.max(maxX, BlockPos.getX(cell) + 1);
                        minY = Math.min(minY, BlockPos.getY(cell)); maxY = Math.max(maxY, BlockPos.getY(cell) + 1);
                        minZ = Math.min(minZ, BlockPos.getZ(cell)); maxZ = Math.max(maxZ, BlockPos.getZ(cell) + 1);
                    }
                }
                case BLOCKS -> {
                    var cells = new long[anchor.blocks().length];
                    var scratch = new double[3];
                    for (int i = 0; i < cells.length; i++) {
                        var b = anchor.blocks()[i];
                        // rotate the block center to find the rotated cell
                        rotatePoint(new double[] { b[0] + 0.5, b[1] + 0.5, b[2] + 0.5 }, origin, rotation, scratch, 0);
                        // Taking the floor of the rotated center yields the cell. For example,
                        // with no rotation and the controller at (5, 2, 0), block (9, 11, 0) has
                        // center (9.5, 11.5, 0.5), which becomes (4.5, 9.5, 0.5) and then cell (4,
                        // 9, 0). A rotated corner could land on the edge of a neighbouring cell
                        // instead.
                        var x = (int) Math.floor(scratch[0]);
                        var y = (int) Math.floor(scratch[1]);
                        var z = (int) Math.floor(scratch[2]);
                        cells[i] = BlockPos.asLong(x, y, z);
                        minX = Math.min(minX, x); maxX = Math.max(maxX, x + 1);
                        minY = Math.min(minY, y); maxY = Math.max(maxY, y + 1);
                        minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z + 1);
                    }
                    areas.put(entry.getKey(), cells);
                }
            }
        }
        // Any point, area or block sets all three axes and is boxed with one block of margin.
        // Height-only anchors set just Y, so the box becomes a column over the cells -1 to 1
        // around the controller, which the margin widens to -2 to 3.
        AABB bounds = null;
        if (minX <= maxX && minY <= maxY && minZ <= maxZ)
            bounds = new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(1);
        else if (minY <= maxY)
            bounds = new AABB(-1, minY, -1, 2, maxY, 2).inflate(1);
        // Map.copyOf gives unmodifiable maps that do not keep anchor order, so the maps are only
        // meant for lookup by name.
        return new Resolved(Map.copyOf(points), Map.copyOf(heights), Map.copyOf(areas), bounds);
    }

    /**
     * Rotates a layout point about the controller into controller-relative
     * coordinates, keeping its height; the fractional part follows its cell's rotation.
     */
    public static void rotatePoint(double[] point, BlockPos origin, Rotation rotation, double[] out, int index) {
        // Splits x and z into a whole cell and a fraction. The cell turns about the controller
        // with BlockPos.rotate, and the fraction turns within the unit square, so the point keeps
        // its place inside its rotated cell.
        int cx = (int) Math.floor(point[0]), cz = (int) Math.floor(point[2]);
        double fx = point[0] - cx, fz = point[2] - cz;
        BlockPos cell = new BlockPos(cx - origin.getX(), 0, cz - origin.getZ()).rotate(rotation);
        // Under CLOCKWISE_90 a fraction (0.25, 0.75) becomes (0.25, 0.25): rx = 1 - 0.75 and rz =
        // 0.25.
        double rx = switch (rotation) {
            case NONE -> fx;
            case CLOCKWISE_90 -> 1 - fz;
            case CLOCKWISE_180 -> 1 - fx;
            case COUNTERCLOCKWISE_90 -> fz;
        };
        double rz = switch (rotation) {
            case NONE -> fz;
            case CLOCKWISE_90 -> fx;
            case CLOCKWISE_180 -> 1 - fz;
            case COUNTERCLOCKWISE_90 -> 1 - fx;
        };
        out[index] = cell.getX() + rx;
        // Y is only shifted by the controller height, because all four rotations turn about the
        // vertical axis.
        out[index + 1] = point[1] - origin.getY();
        out[index + 2] = cell.getZ() + rz;
    }

    /**
     * Writes anchors in stored order, using shapes that parseAnchor reads back to the same kind.
     */
    public JsonObject toJson() {
        var json = new JsonObject();
        json.addProperty("type", "effect");
        json.addProperty("fx", fx.toString());
        if (port != null)
            json.addProperty("port", port);
        var anchors = new JsonObject();
        for (var entry : this.anchors.entrySet()) {
            var anchor = entry.getValue();
            switch (anchor.kind()) {
                // Even a single point is written as a list of points; parseAnchor still reads it
                // as a list because its first element is an array.
                case POINTS -> {
                    var arr = new JsonArray();
                    for (var p : anchor.points()) {
                        var point = new JsonArray();
                        point.add(p[0]);
                        point.add(p[1]);
                        point.add(p[2]);
                        arr.add(point);
                    }
                    anchors.add(entry.getKey(), arr);
                }
                case HEIGHT -> anchors.add(entry.getKey(), new JsonPrimitive(anchor.height()));
                case AREA -> {
                    // A region given by a layout key goes out as a bare string, which parseAnchor
                    // turns back into an AREA anchor; other regions are written as an object by
                    // writeJson.
                    if (anchor.area().getArea() != null)
                        anchors.addProperty(entry.getKey(), anchor.area().getArea());
                    else {
                        var region = new JsonObject();
                        anchor.area().writeJson(region);
                        anchors.add(entry.getKey(), region);
                    }
                }
                // Wrapped in an object under "blocks" because a bare list would be read back as
                // POINTS.
                case BLOCKS -> {
                    var arr = new JsonArray();
                    for (var b : anchor.blocks()) {
                        var point = new JsonArray();
                        point.add(b[0]);
                        point.add(b[1]);
                        point.add(b[2]);
                        arr.add(point);
                    }
                    var block = new JsonObject();
                    block.add("blocks", arr);
                    anchors.add(entry.getKey(), block);
                }
            }
        }
        json.add("anchors", anchors);
        return json;
    }

}
