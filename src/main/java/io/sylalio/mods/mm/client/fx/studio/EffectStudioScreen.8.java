/*
 * Provides the editing workspace for effects placed on a structure model. rescale rebuilds an
 * effect from its base JSON using the session's slider positions, sends the result to
 * FxManager.preview, and on success stores it in session.edited. addPart merges the layers of a
 * library part into the selected preset, fills in any anchors that are missing, and then rescales.
 * The render methods draw line-box overlays in coordinates relative to the controller position.
 * They read shared state: hover, placing/steps/pending, spots, held/adding and the link fields.
 * After their early returns they read model without a null check, so a model must be set before
 * they run.
 */
package io.sylalio.mods.mm.client.fx.studio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.sylalio.mods.mm.client.fx.FxInstance;
import io.sylalio.mods.mm.client.fx.FxManager;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.layout.PositionedLayoutPiece;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class EffectStudioScreen extends Screen {
    /**
     * Key groups that rescale maps to slider groups 0 (amount), 1 (size) and 2 (speed); any key
     * outside these sets is never scaled.
     */
    private static final Set<String> AMOUNT = Set.of("rate", "max", "chance");
    private static final Set<String> SIZE = Set.of("size", "radius", "width", "drop_size");
    private static final Set<String> SPEED = Set.of("velocity", "scroll", "speed", "start_speed", "pulse_speed",
            "jitter_rate", "frame_rate");
    /**
     * Anchor names that addPart computes through autoAll from the source anchor, instead of
     * copying the source value.
     */
    private static final Set<String> AUTO = Set.of("floor", "landing", "sky", "block", "below", "seep_top");
    /**
     * Packed ARGB colours chosen by spot or step index modulo the length; only the RGB bytes are
     * used, and alpha is always drawn as 1.
     */
    private static final int[] SPOT_COLORS = {0xFF40E0FF, 0xFFFFD040, 0xFFFF60C0, 0xFF3AFF7A, 0xFFFF7A1A, 0xFFA040FF};
    private final EffectStudio.Session session;
    private final Map<String, JsonObject> parts = EffectStudio.library("mm_fx_parts");
    /**
     * Each step holds the anchor name at [0] and its kind at [1], where "area" and "auto" are
     * treated specially when rendering.
     */
    private final List<String[]> steps = new ArrayList<>();
    /**
     * Values collected during placement, keyed by step[0]; point values are in world coordinates.
     */
    private final JsonObject pending = new JsonObject();
    @Nullable
    private StructureModel model;
    @Nullable
    private FxInstance preview;
    @Nullable
    private String placing;
    /**
     * Names of placement steps whose point must sit on a downward-facing face.
     */
    private final Set<String> undersides = new HashSet<>();
    @Nullable
    private BlockHitResult hover;
    @Nullable
    private Vec3 ghostAt;
    /**
     * Floor height relative to the controller for the point cached in ghostAt, so the floor is
     * queried again only when the cursor moves.
     */
    private double ghostFloor;
    @Nullable
    private String held;
    @Nullable
    private String adding;
    /**
     * Anchor names of the selected effect that renderSpots draws; a name's position in this list
     * picks its colour.
     */
    private final List<String> spots = new ArrayList<>();
    @Nullable
    private Handle hovered;
    @Nullable
    private Handle linkTarget;
    /**
     * Index of the point where a pending link starts within the anchor being added; any negative
     * value means no link is in progress.
     */
    private int linkFrom = -1;
    @Nullable
    private String pickingBlocks;
    private int arrowLayer = -1;
    private boolean facePicking;
    private final List<Face> centreFaces = new ArrayList<>();

    /**
     * Holds world coordinates, which renderers convert by subtracting the controller position;
     * height marks handles that are drawn as flat squares.
     */
    private record Handle(String name, int index, double x, double y, double z, boolean height) {}

    private record Face(BlockPos pos, Direction dir) {}

    /**
     * Names the type/key pairs that may carry separate idle and working values; only these can
     * take the split branch in rescale.
     */
    private static boolean splits(String type, String key) {
        return switch (type) {
            case "drip" -> key.equals("rate");
            case "emitter" -> key.equals("rate");
            case "beam" -> key.equals("width");
            case "glow" -> key.equals("size");
            default -> false;
        };
    }
    /**
     * Starts from a fresh deep copy of the base on every call, so repeated calls never compound
     * multipliers. Returns false when there is no base or the preview throws; only a successful
     * preview updates session.edited.
     */
    private boolean rescale(ResourceLocation id) {
        JsonObject base = base(id);
        if (base == null) return false;
        // Layout: [0..2] are the overall amount/size/speed sliders, [3..5] the idle ones and
        // [6..8] the working ones.
        double[] values = sliderValues(id);
        JsonObject json = base.deepCopy();
        String color = session.colors.get(id);
        if (json.has("layers")) {
            for (JsonElement element : json.getAsJsonArray("layers")) {
                JsonObject layer = element.getAsJsonObject();
                String type = layer.has("type") ? layer.get("type").getAsString() : "";
                // Iterates over a snapshot of the key names because the loop writes values back
                // into the same layer.
                for (String key : layer.keySet().toArray(new String[0])) {
                    // Which slider group owns this key: amount, size, speed, or nothing at all.
                    int c = AMOUNT.contains(key) ? 0 : SIZE.contains(key) ? 1 : SPEED.contains(key) ? 2 : -1;
                    if (c < 0) continue;
                    // For example, key "width" gives c = 1, so it reads values[1], values[4] and
                    // values[7].
                    double m = factor(values[c]);
                    double idle = factor(values[3 + c]);
                    double working = factor(values[6 + c]);
                    JsonElement raw = layer.get(key);
                    boolean numeric = raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isNumber();
                    // An already split object keeps going through this branch even with both
                    // sliders centred, so it stays split. Example: drip rate 2, overall 1, idle
                    // slider 0 (factor 0.25), working slider 0.5 gives {"idle":0.5,"working":2}.
                    if (splits(type, key) && (numeric || raw.isJsonObject())
                            && (idle != 1 || working != 1 || raw.isJsonObject())) {
                        // Split into separate idle and working values, each scaled by its own slider.
                        double rawIdle = raw.isJsonObject()
                                ? raw.getAsJsonObject().has("idle") ? raw.getAsJsonObject().get("idle").getAsDouble() : Double.NaN
                                : raw.getAsDouble();
                        double rawWorking = raw.isJsonObject()
                                ? raw.getAsJsonObject().has("working") ? raw.getAsJsonObject().get("working").getAsDouble() : Double.NaN
                                : raw.getAsDouble();
                        JsonObject split = new JsonObject();
                        if (!Double.isNaN(rawIdle)) split.addProperty("idle", Math.round(rawIdle * m * idle * 10000) / 10000.0);
                        if (!Double.isNaN(rawWorking)) split.addProperty("working", Math.round(rawWorking * m * working * 10000) / 10000.0);
                        layer.add(key, split);
                    } else if (m != 1) {
                        JsonElement scaled = scale(raw, m);
                        // max is rounded to a whole number of at least 1, e.g. 3 × 0.25 = 0.75
                        // becomes 1; chance is capped at 1.
                        if (key.equals("max") && scaled.isJsonPrimitive())
                            scaled = new JsonPrimitive(Math.max(1, Math.round(scaled.getAsDouble())));
                        else if (key.equals("chance") && scaled.isJsonPrimitive())
                            scaled = new JsonPrimitive(Math.min(1, scaled.getAsDouble()));
                        layer.add(key, scaled);
                    }
                }
                // The session colour replaces the colour of every layer, scaled or not.
                if (color != null) layer.addProperty("color", color);
            }
        }
        // If the preview rejects the JSON, the last edited version stays in place.
        try {
            FxManager.preview(id, json);
            session.edited.put(id, json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /** Maps a slider position in [0, 1] to a multiplier from 1/4 to 4, with 1 at the middle. */
    private static double factor(double value) {
        // Worked values: 0 gives 4^-1 = 0.25, 0.5 gives 1, 0.75 gives 2, and 1 gives 4.
        return Math.pow(4, value * 2 - 1);
    }

    /**
     * Recurses through arrays and objects, rebuilding them. Non-numeric primitives and JSON null
     * come back unchanged. Numbers are rounded to four decimals, e.g. 0.12345 × 1 gives 0.1235.
     */
    private static JsonElement scale(JsonElement value, double m) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())
            // Rounded to four decimals.
            return new JsonPrimitive(Math.round(value.getAsDouble() * m * 10000) / 10000.0);
        if (value.isJsonArray()) {
            JsonArray a = new JsonArray();
            value.getAsJsonArray().forEach(e -> a.add(scale(e, m)));
            return a;
        }
        if (value.isJsonObject()) {
            JsonObject o = new JsonObject();
            value.getAsJsonObject().entrySet().forEach(e -> o.add(e.getKey(), scale(e.getValue(), m)));
            return o;
        }
        return value;
    }
    /**
     * Requires that name is a key of parts and that session.selected indexes session.effects. The
     * part's layers are appended to the base object itself, which rescale then copies into
     * session.edited.
     */
    private void addPart(ResourceLocation id, String name) {
        JsonObject base = base(id);
        JsonObject e = session.effects.get(session.selected);
        // Returns before remember(), so nothing is recorded when there is nothing to add to.
        if (base == null || !base.has("layers")) return;
        remember();
        // Replaces a missing or non-object anchors entry with an empty object, so the lookups
        // below can rely on it.
        if (!e.has("anchors") || !e.get("anchors").isJsonObject()) e.add("anchors", new JsonObject());
        JsonObject anchors = e.getAsJsonObject("anchors");
        String sourceName = sourceName(anchors);
        JsonElement source = sourceName == null ? null : anchors.get(sourceName);
        JsonArray layers = base.getAsJsonArray("layers");
        // Copied so that fillAnchors never alters the shared parts library.
        JsonArray partLayers = parts.get(name).getAsJsonArray("layers").deepCopy();
        // A part joins whatever is already on the preset instead of standing beside it.
        fillAnchors(partLayers, sharedPoint(layers));

        for (JsonElement element : partLayers) {
            JsonObject layer = element.getAsJsonObject().deepCopy();
            String type = layer.has("type") ? layer.get("type").getAsString() : "";
            // Only one drops layer and one ripple layer per effect.
            if ((type.equals("drops") || type.equals("ripple"))
                    && layers.asList().stream().anyMatch(el -> el.isJsonObject() && el.getAsJsonObject().has("type")
                    && el.getAsJsonObject().get("type").getAsString().equals(type))) continue;
            // Every anchor slot the layer reads gets a value if the effect lacks one.
            for (String key : new String[]{"at", "from", "to", "top"}) {
                String anchor = anchorName(layer, key);
                if (anchor == null || anchors.has(anchor)) continue;
                // A value that comes out null leaves the slot unfilled; each stored value is a
                // deep copy so anchors never share JSON elements.
                JsonElement value = AUTO.contains(anchor) ? autoAll(anchor, source, null, null) : source;
                if (value != null) anchors.add(anchor, value.deepCopy());
            }
            // New layers go after the existing ones, so existing layer indices are unchanged.
            layers.add(layer);
        }
        // Order matters: the base is changed first, then rescale rebuilds the preview from it,
        // then the widgets are rebuilt to match.
        session.dirty = true;
        rescale(id);
        rebuildWidgets();
    }
    /**
     * Creates or pads the array to nine entries at 0.5 (factor 1) and keeps any existing prefix.
     * The array is stored back in the session, so writes to the returned array change the session
     * state.
     */
    private double[] sliderValues(ResourceLocation id) {
        double[] values = session.sliders.get(id);
        if (values == null || values.length < 9) {
            double[] next = {0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5};
            if (values != null) System.arraycopy(values, 0, next, 0, Math.min(values.length, 9));
            session.sliders.put(id, next);
            values = next;
        }
        return values;
    }
    private void renderGhost(PoseStack pose, MultiBufferSource buffers) {
        // The name comes from the current step while placing, otherwise from the anchor being
        // added; area steps draw no ghost.
        String[] step = placing == null ? null : currentStep();
        String name = step != null ? step[0] : adding;
        if (hover == null || name == null || (step != null && step[1].equals("area"))) return;
        Vec3 at = snap(hover);
        // While placing, the underside rule comes from the undersides set; otherwise it comes from
        // the selected preset's base.
        boolean underside = step != null
                ? undersides.contains(name)
                : selectedId() != null && undersidesOf(base(selectedId())).contains(name);
        // An underside point is only valid on a downward-facing face; green when valid, red otherwise.
        boolean ok = !underside || hover.getDirection() == Direction.DOWN;
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        LevelRenderer.renderLineBox(pose, lines,
                new AABB(at.x - 0.06, at.y - 0.06, at.z - 0.06, at.x + 0.06, at.y + 0.06, at.z + 0.06),
                ok ? 0.25F : 1F, ok ? 1F : 0.2F, 0.2F, 1F);
        // Show where a valid underside point lands on the floor below, recomputed only when it moves.
        if (underside && ok) {
            // The floor query takes world coordinates, so the controller position is added and
            // later subtracted; with no floor found, the ghost floor is 4 blocks below.
            if (!at.equals(ghostAt)) {
                BlockPos origin = model.layout().getCharGrid().getControllerPos();
                JsonElement floor = auto("floor", point(at.x + origin.getX(), at.y + origin.getY(), at.z + origin.getZ()), Direction.DOWN, null);
                ghostFloor = floor == null ? at.y - 4 : floor.getAsDouble() - origin.getY();
                ghostAt = at;
            }
            // The point counts as landing only if it is more than 0.05 above the floor. Then a
            // thin column from the floor up to the point and a 0.4-wide plate at the floor are
            // drawn, green or red.
            boolean lands = at.y - ghostFloor > 0.05;
            float r = lands ? 0.25F : 1F, g = lands ? 1F : 0.2F;
            LevelRenderer.renderLineBox(pose, lines,
                    new AABB(at.x - 0.01, ghostFloor, at.z - 0.01, at.x + 0.01, at.y, at.z + 0.01), r, g, 0.2F, 1F);
            LevelRenderer.renderLineBox(pose, lines,
                    new AABB(at.x - 0.2, ghostFloor, at.z - 0.2, at.x + 0.2, ghostFloor + 0.01, at.z + 0.2), r, g, 0.2F, 1F);
        }
    }
    /** The preview's problem for the given layer of the selected effect, or null. */
    @Nullable
    private String problem(int layer) {
        return preview != null && session.selected >= 0 ? preview.problem(session.selected, layer) : null;
    }
    /**
     * Draws the values collected so far during placement: an outline on each block of an area
     * step, and a box per point, with linked anchors joined in order.
     */
    private void renderPending(PoseStack pose, MultiBufferSource buffers) {
        if (placing == null || steps.isEmpty()) return;
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        // Lines are only drawn between points of one linked anchor.
        Set<String> linked = linkedOf(preset(placing));
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        int index = 0;
        for (String[] step : steps) {
            // Auto-filled steps are not drawn and take no colour.
            if (step[1].equals("auto")) continue;
            // The colour index advances before the pending check, so a step keeps the same colour
            // whether or not it has been filled yet.
            int color = SPOT_COLORS[index++ % SPOT_COLORS.length];
            if (!pending.has(step[0])) continue;
            // Takes each byte over 255, e.g. a red byte of 0x80 gives about 0.5.
            float r = ((color >> 16) & 0xFF) / 255F, g = ((color >> 8) & 0xFF) / 255F, b = (color & 0xFF) / 255F;
            if (step[1].equals("area")) {
                // An area outlines every piece with the chosen value id.
                String key = pending.get(step[0]).getAsString();
                for (PositionedLayoutPiece piece : model.layout().getPositionedPieces()) {
                    if (!key.equals(piece.piece().valueId())) continue;
                    BlockPos p = piece.pos();
                    LevelRenderer.renderLineBox(pose, lines,
                            new AABB(p.getX() - .02, p.getY() - .02, p.getZ() - .02, p.getX() + 1.02, p.getY() + 1.02, p.getZ() + 1.02),
                            r, g, b, 1F);
                }
                continue;
            }
            // Pending points are in world coordinates and are moved by the controller offset
            // before drawing.
            List<double[]> points = pointsOf(pending.get(step[0]));
            for (int j = 0; j < points.size(); j++) {
                double x = points.get(j)[0] - origin.getX(), y = points.get(j)[1] - origin.getY(), z = points.get(j)[2] - origin.getZ();
                LevelRenderer.renderLineBox(pose, lines, new AABB(x - .08, y - .08, z - .08, x + .08, y + .08, z + .08), r, g, b, 1F);
                // Consecutive points of a linked anchor are joined in the order they were placed.
                if (linked.contains(step[0]) && j > 0) {
                    double[] a = points.get(j - 1);
                    line(lines, pose, a[0] - origin.getX(), a[1] - origin.getY(), a[2] - origin.getZ(), x, y, z, 0xFF9FD8FF);
                }
            }
            // A line from the last point out to the cursor, only while this linked anchor is held.
            if (!points.isEmpty() && step[0].equals(held) && linked.contains(step[0]) && hover != null) {
                double[] a = points.get(points.size() - 1);
                Vec3 end = snap(hover);
                line(lines, pose, a[0] - origin.getX(), a[1] - origin.getY(), a[2] - origin.getZ(), end.x, end.y, end.z, 0xFFFFFF55);
            }
        }
    }
    /** A flat outline on one face of a block. */
    private static void faceOutline(PoseStack pose, VertexConsumer lines, Face face, float r, float g, float b) {
        double[] min = {face.pos().getX(), face.pos().getY(), face.pos().getZ()};
        double[] max = {min[0] + 1, min[1] + 1, min[2] + 1};
        // The axis ordinal indexes the min/max arrays as X = 0, Y = 1, Z = 2.
        int axis = face.dir().getAxis().ordinal();
        // Flatten the box to a 0.01 thick plate on the chosen side.
        if (face.dir().getAxisDirection() == Direction.AxisDirection.POSITIVE) min[axis] = max[axis] - 0.01;
        else max[axis] = min[axis] + 0.01;
        LevelRenderer.renderLineBox(pose, lines, new AABB(min[0], min[1], min[2], max[0], max[1], max[2]), r, g, b, 1F);
    }
    /** While picking faces: an outline on every chosen face, the hovered face highlighted, and a line
     *  from the current handle to the centre of the chosen faces. */
    private void renderFaces(PoseStack pose, MultiBufferSource buffers) {
        if (!facePicking) return;
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        for (Face face : centreFaces) faceOutline(pose, lines, face, 0.25F, 1F, 0.9F);
        if (hover != null) faceOutline(pose, lines, new Face(hover.getBlockPos(), hover.getDirection()), 1F, 1F, 0.33F);
        // The centre is drawn as given, while the handle's world coordinates are offset by the
        // controller position.
        double[] middle = facesCentre();
        Handle h = handle();
        if (middle == null || h == null) return;
        LevelRenderer.renderLineBox(pose, lines,
                new AABB(middle[0] - .08, middle[1] - .08, middle[2] - .08, middle[0] + .08, middle[1] + .08, middle[2] + .08),
                1F, 1F, 1F, 1F);
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        line(lines, pose, h.x() - origin.getX(), h.y() - origin.getY(), h.z() - origin.getZ(),
                middle[0], middle[1], middle[2], 0xFFFFFF55);
    }
    /**
     * Points and height handles of the selected effect, plus the lines joining its linked points.
     */
    private void renderSpots(PoseStack pose, MultiBufferSource buffers) {
        // Also guards against a selected index outside the effects list, since anchors are read
        // from the selected effect.
        if (spots.isEmpty() || session.selected < 0 || session.selected >= session.effects.size()) return;
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        JsonObject anchors = selectedAnchors();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        for (int i = 0; i < spots.size(); i++) {
            int color = SPOT_COLORS[i % SPOT_COLORS.length];
            float r = ((color >> 16) & 0xFF) / 255F, g = ((color >> 8) & 0xFF) / 255F, b = (color & 0xFF) / 255F;
            List<double[]> points = pointsOf(anchors.get(spots.get(i)));
            for (int j = 0; j < points.size(); j++) {
                double[] p = points.get(j);
                double x = p[0] - origin.getX(), y = p[1] - origin.getY(), z = p[2] - origin.getZ();
                // Selected points are drawn white instead of in their spot colour.
                boolean selected = isSelected(spots.get(i), j);
                boolean hot = hovered != null && hovered.name().equals(spots.get(i)) && hovered.index() == j;
                // Sizes: 0.09 when selected or hovered, 0.07 for points of the anchor being added,
                // 0.05 otherwise.
                double size = selected || hot ? 0.09 : spots.get(i).equals(adding) ? 0.07 : 0.05;
                LevelRenderer.renderLineBox(pose, lines,
                        new AABB(x - size, y - size, z - size, x + size, y + size, z + size),
                        selected ? 1F : r, selected ? 1F : g, selected ? 1F : b, 1F);
            }
        }
        // Linked points: a line per linked pair, and a line from the pending link start to its target.
        ResourceLocation selectedFx = selectedId();
        JsonObject fx = selectedFx == null ? null : base(selectedFx);
        for (String name : linkedOf(fx)) {
            List<double[]> points = pointsOf(anchors.get(name));
            for (int[] l : linksOf(fx, name)) {
                // A link whose point index is beyond the current points is skipped, e.g. [0, 3]
                // when only two points exist.
                if (l[0] >= points.size() || l[1] >= points.size()) continue;
                double[] a = points.get(l[0]), b = points.get(l[1]);
                line(lines, pose, a[0] - origin.getX(), a[1] - origin.getY(), a[2] - origin.getZ(),
                        b[0] - origin.getX(), b[1] - origin.getY(), b[2] - origin.getZ(), 0xFF9FD8FF);
            }
            if (name.equals(adding) && linkFrom >= 0 && linkFrom < points.size()) {
                double[] a = points.get(linkFrom);
                // Ends on the targeted handle if there is one, otherwise at the hovered spot.
                Handle target = linkTarget;
                // The target handle is already in world coordinates; the snapped hover is
                // relative, so the controller position is added to match before the common offset
                // is taken away.
                Vec3 end = target != null ? new Vec3(target.x(), target.y(), target.z())
                        : hover != null ? snap(hover).add(origin.getX(), origin.getY(), origin.getZ()) : null;
                if (end != null) line(lines, pose, a[0] - origin.getX(), a[1] - origin.getY(), a[2] - origin.getZ(),
                        end.x - origin.getX(), end.y - origin.getY(), end.z - origin.getZ(), 0xFFFFFF55);
            }
        }
        // Only height handles are drawn here; point handles were drawn above as spots.
        for (Handle h : handles()) {
            if (!h.height()) continue;
            boolean selected = isSelected(h.name(), h.index());
            boolean hot = hovered != null && hovered.name().equals(h.name()) && hovered.height() && hovered.index() == h.index();
            double x = h.x() - origin.getX(), y = h.y() - origin.getY(), z = h.z() - origin.getZ();
            // Height handles are flat squares, larger when selected or hovered.
            double size = selected || hot ? 0.3 : 0.2;
            LevelRenderer.renderLineBox(pose, lines,
                    new AABB(x - size, y, z - size, x + size, y + 0.005, z + size),
                    selected ? 1F : .8F, selected ? 1F : .8F, selected ? 1F : .8F, 1F);
        }
    }

    /** A single line segment; skipped when its ends coincide. */
    private static void line(VertexConsumer vc, PoseStack pose, double x1, double y1, double z1,
                             double x2, double y2, double z2, int color) {
        double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Zero-length segments are dropped, which also avoids dividing by a zero length below.
        if (len < 1e-6) return;
        // The lines render type takes a normal per vertex; both ends share the unit direction of
        // the segment.
        float nx = (float) (dx / len), ny = (float) (dy / len), nz = (float) (dz / len);
        PoseStack.Pose last = pose.last();
        vc.addVertex(last, (float) x1, (float) y1, (float) z1).setColor(color).setNormal(last, nx, ny, nz);
        vc.addVertex(last, (float) x2, (float) y2, (float) z2).setColor(color).setNormal(last, nx, ny, nz);
    }
    /**
     * Outlines every block listed in the anchor being picked, using world block corners offset by
     * the controller position.
     */
    private void renderPickedBlocks(PoseStack pose, MultiBufferSource buffers) {
        if (pickingBlocks == null || selectedId() == null) return;
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        // Each box is grown by 0.02 so it sits just outside the block's faces.
        for (int[] b : blockList(selectedAnchors().get(pickingBlocks))) {
            double x = b[0] - origin.getX(), y = b[1] - origin.getY(), z = b[2] - origin.getZ();
            LevelRenderer.renderLineBox(pose, lines,
                    new AABB(x - .02, y - .02, z - .02, x + 1.02, y + 1.02, z + 1.02), 1F, 0.85F, 0.3F, 1F);
        }
    }
    /** Each arrow as a line from its start to its end, with a box at the end that is larger for the
     *  current arrow layer. */
    private void renderArrows(PoseStack pose, MultiBufferSource buffers) {
        // Each entry holds the layer index at [0], the world start at [1..3] and the world end at
        // [4..6].
        List<double[]> arrows = arrows();
        if (arrows.isEmpty()) return;
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        for (double[] a : arrows) {
            double x0 = a[1] - origin.getX(), y0 = a[2] - origin.getY(), z0 = a[3] - origin.getZ();
            double x1 = a[4] - origin.getX(), y1 = a[5] - origin.getY(), z1 = a[6] - origin.getZ();
            line(lines, pose, x0, y0, z0, x1, y1, z1, 0xFFFF9A30);
            // The layer index is stored as a double and truncated to an int before it is compared
            // with arrowLayer.
            double size = (int) a[0] == arrowLayer ? 0.09 : 0.06;
            LevelRenderer.renderLineBox(pose, lines,
                    new AABB(x1 - size, y1 - size, z1 - size, x1 + size, y1 + size, z1 + size), 1F, 0.6F, 0.2F, 1F);
        }
    }
}
