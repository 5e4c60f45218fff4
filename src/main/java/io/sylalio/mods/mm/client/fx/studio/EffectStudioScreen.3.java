/*
 * An editor screen for a JSON effect definition shown over a structure model. Helpers read and
 * rewrite the selected effect's "layers" array: seep layers carry face selections and stream
 * counts, with per-drip-point overrides kept in parallel arrays indexed by point, and emitter
 * layers carry a velocity that is edited by dragging an arrow in the 3D view. Each editing method
 * fetches the effect with base(id), calls remember() before its first change, edits every matching
 * layer in place, and then calls rescale(id), usually followed by rebuildWidgets(). Mode fields
 * (placing, adding, pickingBlocks, facePicking, pickingPort) and the arrow-drag fields carry state
 * between mouse events. Reads fall back to defaults when keys are missing: the "drips" or "emit"
 * anchor, and one stream.
 */
package io.sylalio.mods.mm.client.fx.studio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import io.sylalio.mods.mm.client.gui.util.GuiPos;
import io.sylalio.mods.mm.client.structure.GuiStructureRenderer;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.layout.PositionedLayoutPiece;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the session, the view and model it draws over, and the interaction state shared by the
 * port overlay, the seep-face editors and the velocity-arrow drag.
 */
public class EffectStudioScreen extends Screen {
    /**
     * session.tab picks which overlay is active: tab 1 draws the port highlight and tab 2 shows
     * the velocity arrows.
     */
    private final EffectStudio.Session session;

    /**
     * arrowAt returns null while this is null, and the drag code uses it to project points and
     * cast rays.
     */
    @Nullable
    private GuiStructureRenderer view;
    /**
     * This is dereferenced without a null check in renderPort, arrowAt and dragArrow, so it must
     * be set before those paths run.
     */
    @Nullable
    private StructureModel model;
    /**
     * arrowAt only hits arrows when the cursor is inside this rectangle; it starts as a 1x1
     * placeholder at the origin.
     */
    private GuiPos viewport = GuiPos.of(0, 0, 1, 1);

    /**
     * While this is non-null, arrows() returns no arrows.
     */
    @Nullable
    private String placing;
    /**
     * pressX and pressY hold the cursor at the press; dragArrow needs at least 3 pixels of
     * combined X and Y travel from them before a drag counts.
     */
    private double pressX;
    private double pressY;
    /**
     * The block under the cursor; renderPort outlines it in yellow while pickingPort is set.
     */
    @Nullable
    private BlockHitResult hover;
    @Nullable
    private String adding;
    @Nullable
    private String pickingBlocks;

    // Dragging an emitter's velocity arrow.
    private int arrowLayer = -1;
    /**
     * Stays false until the 3-pixel threshold is crossed; that first move calls remember() once
     * and seeds the two fields below.
     */
    private boolean arrowMoved;
    /**
     * The tip height used during Alt drags, summed across mouse events so that small steps are not
     * lost to the 0.01 rounding of the stored velocity.
     */
    private double arrowTipY;
    /**
     * This is updated in both drag branches, so switching Alt on mid-drag measures only the
     * movement made after the switch.
     */
    private double arrowLastMouseY;

    /**
     * facePicking and pickingPort each hide the velocity arrows while set.
     */
    private boolean facePicking;
    private boolean pickingPort;
    /**
     * Outlines in cyan every layout piece whose valueId equals effectPort(), and outlines the
     * hovered block in yellow while picking. Each box grows by 0.02 on every side so it sits just
     * outside the block's faces. The lines buffer is fetched at most once and shared by both
     * passes.
     */
    private void renderPort(PoseStack pose, MultiBufferSource buffers) {
        // Drawn only on tab 1 with an effect selected.
        if (session.tab != 1 || selectedId() == null) {
            return;
        }
        String port = effectPort();
        VertexConsumer lines = null;
        if (port != null) {
            lines = buffers.getBuffer(RenderType.lines());
            for (PositionedLayoutPiece piece : model.layout().getPositionedPieces()) {
                if (port.equals(piece.piece().valueId())) {
                    BlockPos p = piece.pos();
                    LevelRenderer.renderLineBox(pose, lines,
                            new AABB(p.getX() - 0.02, p.getY() - 0.02, p.getZ() - 0.02,
                                    p.getX() + 1.02, p.getY() + 1.02, p.getZ() + 1.02),
                            0.25F, 0.8F, 1.0F, 1.0F);
                }
            }
        }
        // While picking, the hovered block.
        if (pickingPort && hover != null) {
            // This reuses the buffer from the port pass if that pass fetched one.
            lines = lines == null ? buffers.getBuffer(RenderType.lines()) : lines;
            BlockPos p = hover.getBlockPos();
            LevelRenderer.renderLineBox(pose, lines,
                    new AABB(p.getX() - 0.02, p.getY() - 0.02, p.getZ() - 0.02,
                            p.getX() + 1.02, p.getY() + 1.02, p.getZ() + 1.02),
                    1.0F, 1.0F, 0.33F, 1.0F);
        }
    }

    /** The first un-muted seep layer of an effect, or null. */
    @Nullable
    private static JsonObject firstSeep(@Nullable JsonObject fx) {
        // A missing "layers" key, like a null effect, means there is no seep.
        if (fx == null || !fx.has("layers")) {
            return null;
        }
        for (JsonElement element : fx.getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject();
            // A layer without "type" is compared as the empty string, so it never matches; layers
            // with "off": true are skipped.
            if ("seep".equals(layer.has("type") ? layer.get("type").getAsString() : "")
                    && !(layer.has("off") && layer.get("off").getAsBoolean())) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Parses "faces" as either one string or an array, lowercases each entry with Locale.ROOT and
     * skips non-primitive elements. For example "North" gives {"north"}, and ["EAST", {}] gives
     * {"east"}. A missing key returns null, which callers treat differently from an empty set.
     */
    @Nullable
    private static Set<String> seepFaces(JsonObject seep) {
        if (!seep.has("faces")) {
            return null;
        }
        Set<String> result = new HashSet<>();
        JsonElement faces = seep.get("faces");
        for (JsonElement element : faces.isJsonArray() ? faces.getAsJsonArray().asList() : List.of(faces)) {
            if (element.isJsonPrimitive()) {
                result.add(element.getAsString().toLowerCase(Locale.ROOT));
            }
        }
        return result;
    }

    /** Set — or, with null, remove — a key on every seep layer of the effect. */
    private void setSeep(ResourceLocation id, String key, @Nullable JsonElement value) {
        JsonObject fx = base(id);
        if (fx == null) {
            return;
        }
        // This runs after the null check, so nothing is recorded when no effect exists.
        remember();
        for (JsonElement element : fx.getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject();
            if (!"seep".equals(layer.has("type") ? layer.get("type").getAsString() : "")) {
                continue;
            }
            if (value == null) {
                layer.remove(key);
            } else {
                // Each layer gets its own deep copy, so a later edit to one layer's value cannot
                // show up in another's.
                layer.add(key, value.deepCopy());
            }
        }
        rescale(id);
        rebuildWidgets();
    }

    /* ---- Per-face drip streams.
     *
     * A seep layer has 1-4 streams — per layer (`streams`), per face via
     * `side_streams` ({north, east, south, west}), or per drip point via
     * `point_streams`. */

    private static int clampStreams(@Nullable JsonElement value, int fallback) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? Math.max(1, Math.min(4, value.getAsInt())) : fallback;
    }

    /** A point's streams on one face — its per-point count, else the layer's side count,
     *  else the layer's streams, else one. */
    private static int sideCount(JsonObject seep, int point, String side) {
        // Each later lookup uses the previous count as its fallback. With streams 2, side_streams
        // {north: 3} and point_streams [null, {north: 1}], north is 1 at point 1 and 3 at point 0,
        // while east is 2 everywhere.
        int count = clampStreams(seep.get("streams"), 1);
        JsonElement layerWide = seep.get("side_streams");
        if (layerWide != null && layerWide.isJsonObject()) {
            count = clampStreams(layerWide.getAsJsonObject().get(side), count);
        }
        JsonElement perPoint = seep.get("point_streams");
        // A negative point means no drip point, so only the layer-wide values apply.
        if (point >= 0 && perPoint != null && perPoint.isJsonArray()
                && point < perPoint.getAsJsonArray().size()
                && perPoint.getAsJsonArray().get(point).isJsonObject()) {
            count = clampStreams(perPoint.getAsJsonArray().get(point).getAsJsonObject().get(side), count);
        }
        return count;
    }

    /** A seep layer's anchor. */
    private static String seepAt(JsonObject seep) {
        // A missing or non-primitive "at" reads as "drips"; the other loops repeat this same
        // default when they match layers by anchor.
        return seep.has("at") && seep.get("at").isJsonPrimitive() ? seep.get("at").getAsString() : "drips";
    }

    /** Set the stream count of one face on every seep layer; per-point overrides
     *  of that face are cleared. */
    private void setSideStreams(ResourceLocation id, String side, int count) {
        JsonObject fx = base(id);
        if (fx == null) {
            return;
        }
        remember();
        for (JsonElement element : fx.getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject();
            if (!"seep".equals(layer.has("type") ? layer.get("type").getAsString() : "")) {
                continue;
            }
            // The layer-wide default — cleared where it matches the layer's own.
            JsonObject sides = layer.has("side_streams") && layer.get("side_streams").isJsonObject()
                    ? layer.getAsJsonObject("side_streams").deepCopy() : new JsonObject();
            // A face count equal to the layer's own streams is redundant and is removed rather
            // than stored. For example, with streams 2 and count 2 the face key is dropped.
            if (count == clampStreams(layer.get("streams"), 1)) {
                sides.remove(side);
            } else {
                sides.addProperty(side, count);
            }
            // Clear the same face out of every per-point override, so the new
            // default is what every drip point shows.
            JsonElement perPoint = layer.get("point_streams");
            if (perPoint != null && perPoint.isJsonArray()) {
                JsonArray list = perPoint.getAsJsonArray();
                boolean any = false;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).isJsonObject()) {
                        JsonObject entry = list.get(i).getAsJsonObject();
                        entry.remove(side);
                        // An emptied entry becomes JsonNull instead of being removed, so later
                        // entries keep their point indices.
                        if (entry.size() == 0) {
                            list.set(i, JsonNull.INSTANCE);
                        }
                    }
                    // any stays false only if every entry is now null, in which case the whole
                    // "point_streams" key is removed.
                    any |= !list.get(i).isJsonNull();
                }
                if (!any) {
                    layer.remove("point_streams");
                }
            }
            // An empty "side_streams" object is removed rather than written back.
            if (sides.size() == 0) {
                layer.remove("side_streams");
            } else {
                layer.add("side_streams", sides);
            }
        }
        rescale(id);
        rebuildWidgets();
    }

    /** Advance one face's stream count of a drip point — 1..4, wrapping — on every
     *  seep at the same anchor. On a face the point doesn't drip, it enables the
     *  face instead. */
    private void cycleSideStreams(ResourceLocation id, String side, int point) {
        JsonObject seep = firstSeep(base(id));
        if (seep == null) {
            return;
        }
        Set<String> own = pointFaces(seep, point);
        // A point's own faces win over the layer's. If both are null there is no selection, the
        // check is skipped, and every face can be cycled.
        Set<String> chosen = own != null ? own : seepFaces(seep);
        if (chosen != null && !chosen.contains(side)) {
            toggleSeepFace(id, side, point);
            return;
        }
        // Counts wrap within 1..4: a count of 2 becomes 3, and 4 becomes 1.
        int count = sideCount(seep, point, side) % 4 + 1;
        if (point < 0) {
            // No drip point: set the layer-wide default.
            setSideStreams(id, side, count);
            return;
        }
        String at = seepAt(seep);
        remember();
        // base(id) is non-null here because firstSeep found a seep in it above.
        for (JsonElement element : base(id).getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject();
            if (!"seep".equals(layer.has("type") ? layer.get("type").getAsString() : "")
                    || !seepAt(layer).equals(at)) {
                continue;
            }
            JsonArray perPoint = layer.has("point_streams") && layer.get("point_streams").isJsonArray()
                    ? layer.getAsJsonArray("point_streams") : new JsonArray();
            // The array is padded with JsonNull so that the index point exists.
            while (perPoint.size() <= point) {
                perPoint.add(JsonNull.INSTANCE);
            }
            JsonObject entry = perPoint.get(point).isJsonObject()
                    ? perPoint.get(point).getAsJsonObject().deepCopy() : new JsonObject();
            entry.addProperty(side, count);
            perPoint.set(point, entry);
            // Re-adding is needed when the array was newly created above; for an existing array it
            // writes the same instance back.
            layer.add("point_streams", perPoint);
        }
        rescale(id);
        rebuildWidgets();
    }

    /** A seep layer's point-face override, or null. */
    @Nullable
    private static Set<String> pointFaces(JsonObject seep, int point) {
        if (point < 0 || !seep.has("point_faces") || !seep.get("point_faces").isJsonArray()) {
            return null;
        }
        JsonArray list = seep.getAsJsonArray("point_faces");
        // A point past the array's end or a JsonNull entry means the point has no override of its
        // own.
        if (point >= list.size() || list.get(point).isJsonNull()) {
            return null;
        }
        // The entry is wrapped under "faces" so seepFaces can apply the same string-or-array
        // parsing.
        JsonObject holder = new JsonObject();
        holder.add("faces", list.get(point));
        return seepFaces(holder);
    }

    /** Set (or, null, clear) every seep's face selection — the default for all drip points. */
    private void setSeepFaces(ResourceLocation id, @Nullable JsonElement faces) {
        JsonObject fx = base(id);
        if (fx == null) {
            return;
        }
        remember();
        for (JsonElement element : fx.getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject();
            if (!"seep".equals(layer.has("type") ? layer.get("type").getAsString() : "")) {
                continue;
            }
            // A layer-wide reset supersedes every per-point selection.
            layer.remove("point_faces");
            if (faces == null) {
                layer.remove("faces");
            } else {
                layer.add("faces", faces.deepCopy());
            }
        }
        rescale(id);
        rebuildWidgets();
    }

    /** Toggle one face — of every drip point (point < 0), or of one drip point on
     *  every seep at the same anchor. */
    private void toggleSeepFace(ResourceLocation id, String side, int point) {
        JsonObject seep = firstSeep(base(id));
        if (seep == null) {
            return;
        }
        // Start from the point's own faces, else the layer's.
        Set<String> own = pointFaces(seep, point);
        Set<String> chosen = own != null ? own : seepFaces(seep);
        LinkedHashSet<String> next = new LinkedHashSet<>();
        // Walking a fixed order means the written array always lists faces north, east, south,
        // west. For example, toggling north with {east} chosen writes ["north", "east"]. A null
        // selection counts as all faces off here, so toggling north writes ["north"].
        for (String s : new String[] {"north", "east", "south", "west"}) {
            boolean on = chosen != null && chosen.contains(s);
            if (s.equals(side) ? !on : on) {
                next.add(s);
            }
        }
        JsonArray list = new JsonArray();
        next.forEach(list::add);
        if (point < 0) {
            // Setting the shared default supersedes every point's selection.
            setSeepFaces(id, next.isEmpty() ? null : list);
            return;
        }
        JsonObject fx = base(id);
        String at = seep.has("at") && seep.get("at").isJsonPrimitive() ? seep.get("at").getAsString() : "drips";
        remember();
        for (JsonElement element : fx.getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject();
            // Normalize the anchor — an unset "at" is "drips", or the loop
            // misses the very seep it matched.
            String layerAt = layer.has("at") && layer.get("at").isJsonPrimitive()
                    ? layer.get("at").getAsString() : "drips";
            if (!"seep".equals(layer.has("type") ? layer.get("type").getAsString() : "")
                    || !layerAt.equals(at)) {
                continue;
            }
            // The existing array is changed in place and indexed by drip point like point_streams,
            // with JsonNull padding.
            JsonArray perPoint = layer.has("point_faces") && layer.get("point_faces").isJsonArray()
                    ? layer.getAsJsonArray("point_faces") : new JsonArray();
            while (perPoint.size() <= point) {
                perPoint.add(JsonNull.INSTANCE);
            }
            // Each layer gets its own copy.
            perPoint.set(point, list.deepCopy());
            layer.add("point_faces", perPoint);
        }
        rescale(id);
        rebuildWidgets();
    }

    /** Drop a drip point's face and stream overrides from every seep at the anchor. */
    private void dropSeepPoint(String anchor, int index) {
        ResourceLocation id = selectedId();
        JsonObject fx = id == null ? null : base(id);
        if (fx == null || !fx.has("layers")) {
            return;
        }
        boolean touched = false;
        for (JsonElement element : fx.getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject();
            String at = layer.has("at") && layer.get("at").isJsonPrimitive()
                    ? layer.get("at").getAsString() : "drips";
            if (!"seep".equals(layer.has("type") ? layer.get("type").getAsString() : "") || !at.equals(anchor)) {
                continue;
            }
            for (String key : new String[] {"point_faces", "point_streams"}) {
                if (layer.has(key) && layer.get(key).isJsonArray()) {
                    JsonArray perPoint = layer.getAsJsonArray(key);
                    if (index < perPoint.size()) {
                        // Removing the entry shifts every later point's override down one index,
                        // keeping the arrays aligned with a point list that has lost this index.
                        perPoint.remove(index);
                        touched = true;
                    }
                }
            }
        }
        // rescale runs only when some per-point array actually lost an entry.
        if (touched) {
            rescale(id);
        }
    }

    /* ---- Emitter velocity arrows.
     *
     * Every enabled emitter gets an arrow from its first anchor point along its
     * velocity. Dragging the tip aims it and writes the velocity back. */

    /** The draggable arrows: {layerIndex, fromX, fromY, fromZ, tipX, tipY, tipZ}. */
    private List<double[]> arrows() {
        List<double[]> result = new ArrayList<>();
        // Arrows exist only on tab 2 and only while no placing, adding or picking mode is active.
        if (session.tab != 2 || placing != null || adding != null || pickingBlocks != null
                || facePicking || pickingPort) {
            return result;
        }
        ResourceLocation id = selectedId();
        JsonObject fx = id == null ? null : base(id);
        if (fx == null || !fx.has("layers")) {
            return result;
        }
        JsonObject anchors = selectedAnchors();
        JsonArray layers = fx.getAsJsonArray("layers");
        for (int i = 0; i < layers.size(); i++) {
            JsonObject layer = layers.get(i).getAsJsonObject();
            if (!"emitter".equals(layer.has("type") ? layer.get("type").getAsString() : "")
                    || (layer.has("off") && layer.get("off").getAsBoolean())) {
                continue;
            }
            // Emitters default to the "emit" anchor, and only the first point of that anchor is
            // used.
            String at = layer.has("at") ? layer.get("at").getAsString() : "emit";
            List<double[]> points = pointsOf(anchors.get(at));
            if (points.isEmpty()) {
                continue;
            }
            double[] p = points.get(0);
            double[] v = velocityOf(layer);
            double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
            // A velocity shorter than 1e-4 gets a tip 0.3 above the anchor so it can still be
            // grabbed. Otherwise the tip sits at 0.6 of the velocity: p (1,2,3) with v (0,5,0)
            // gives a tip at (1,5,3).
            double[] tip = len < 1.0E-4
                    ? new double[] { p[0], p[1] + 0.3, p[2] }
                    : new double[] { p[0] + v[0] * 0.6, p[1] + v[1] * 0.6, p[2] + v[2] * 0.6 };
            result.add(new double[] { i, p[0], p[1], p[2], tip[0], tip[1], tip[2] });
        }
        return result;
    }

    /** A layer's velocity vector, or zero. */
    private static double[] velocityOf(JsonObject layer) {
        // Anything other than a three-element array reads as zero velocity.
        if (layer.has("velocity") && layer.get("velocity").isJsonArray()
                && layer.getAsJsonArray("velocity").size() == 3) {
            JsonArray v = layer.getAsJsonArray("velocity");
            return new double[] { v.get(0).getAsDouble(), v.get(1).getAsDouble(), v.get(2).getAsDouble() };
        }
        return new double[] { 0, 0, 0 };
    }

    /** The arrow whose tip is under the cursor, nearest wins. */
    @Nullable
    private double[] arrowAt(double mouseX, double mouseY) {
        // Positions are shifted by the controller position before projection. A tip counts only
        // within 7 screen pixels (49 squared), and a closer tip replaces an earlier one.
        if (view == null || !viewport.contains((int) mouseX, (int) mouseY)) {
            return null;
        }
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        double[] best = null;
        double bestDistance = 7.0 * 7.0;
        for (double[] a : arrows()) {
            double[] s = view.project(a[4] - origin.getX(), a[5] - origin.getY(), a[6] - origin.getZ());
            if (s == null) {
                continue;
            }
            double d = (s[0] - mouseX) * (s[0] - mouseX) + (s[1] - mouseY) * (s[1] - mouseY);
            if (d < bestDistance) {
                bestDistance = d;
                best = a;
            }
        }
        return best;
    }

    /**
     * Called per mouse move with the current cursor. It finds the dragged arrow again by layer
     * index, waits out the 3-pixel threshold, moves the tip vertically (Alt) or across its
     * horizontal plane, and writes the resulting velocity back into the layer.
     */
    private void dragArrow(double mouseX, double mouseY) {
        ResourceLocation id = selectedId();
        double[] arrow = null;
        for (double[] a : arrows()) {
            if ((int) a[0] == arrowLayer) {
                arrow = a;
            }
        }
        // If the arrow disappears, for example after the tab or mode changes, the drag is
        // cancelled.
        if (id == null || arrow == null) {
            arrowLayer = -1;
            return;
        }
        if (!arrowMoved) {
            // A move of 2 pixels in X and 0 in Y totals 2, which is under 3, so it is ignored.
            if (Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) < 3.0) {
                return;
            }
            remember();
            arrowMoved = true;
            arrowTipY = arrow[5];
            arrowLastMouseY = mouseY;
        }
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        double tx = arrow[4];
        double ty = arrow[5];
        double tz = arrow[6];
        if (hasAltDown()) {
            // Alt: lift and drop the tip by the vertical mouse movement, scaled by
            // how far one block up projects on screen at the tip.
            double[] s0 = view.project(tx - origin.getX(), arrowTipY - origin.getY(),
                    tz - origin.getZ());
            double[] s1 = view.project(tx - origin.getX(), arrowTipY + 1 - origin.getY(),
                    tz - origin.getZ());
            // If one block up projects to almost no vertical screen distance, the scale is
            // undefined, so the move is skipped.
            if (s0 == null || s1 == null || Math.abs(s1[1] - s0[1]) < 1.0E-3) {
                return;
            }
            // If one block up projects 20 pixels higher (-20) and the mouse moves 10 pixels up
            // (-10), the tip rises 0.5 blocks.
            arrowTipY += (mouseY - arrowLastMouseY) / (s1[1] - s0[1]);
            arrowLastMouseY = mouseY;
            ty = arrowTipY;
        } else {
            arrowLastMouseY = mouseY;
            // Otherwise: slide the tip on its own horizontal plane, towards the
            // cursor, keeping its height.
            double[] ray = view.ray(mouseX, mouseY);
            double planeY = ty - origin.getY();
            // A nearly horizontal ray never meets the plane.
            if (ray == null || Math.abs(ray[4]) < 1.0E-6) {
                return;
            }
            // t is the ray distance to the plane: origin Y 5, direction Y -0.5 and plane 2 give t
            // = 6.
            double t = (planeY - ray[1]) / ray[4];
            // A plane behind the ray origin is ignored.
            if (t <= 0) {
                return;
            }
            tx = ray[0] + t * ray[3] + origin.getX();
            tz = ray[2] + t * ray[5] + origin.getZ();
        }
        double dx = tx - arrow[1];
        double dy = ty - arrow[2];
        double dz = tz - arrow[3];
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The arrow is capped at 6 blocks, which is a velocity magnitude of at most 10. A 12-block
        // drag is scaled by 0.5.
        if (length > 6.0) {
            dx *= 6.0 / length;
            dy *= 6.0 / length;
            dz *= 6.0 / length;
        }
        // Write the velocity back: the tip sits at 0.6 of the vector.
        JsonObject layer = base(id).getAsJsonArray("layers").get(arrowLayer).getAsJsonObject();
        JsonArray v = new JsonArray();
        // The tip's 0.6 factor is divided back out and the result rounded to two decimals: dx 0.5
        // becomes 0.8333, stored as 0.83.
        v.add(Math.round(dx / 0.6 * 100.0) / 100.0);
        v.add(Math.round(dy / 0.6 * 100.0) / 100.0);
        v.add(Math.round(dz / 0.6 * 100.0) / 100.0);
        layer.add("velocity", v);
        rescale(id);
    }

    /**
     * Writes a new random "seed" in 1..999999 to the effect, after remember(), then rescales and
     * rebuilds the widgets.
     */
    private void reroll(ResourceLocation id) {
        JsonObject fx = base(id);
        if (fx == null) {
            return;
        }
        remember();
        fx.addProperty("seed", ThreadLocalRandom.current().nextInt(1, 1_000_000));
        rescale(id);
        rebuildWidgets();
    }

    /**
     * A 14-pixel-high button whose tooltip key is tipKey under the gui.mm.effect_studio prefix.
     */
    private void smallButtonTip(int x, int y, int w, Component text, String tipKey, Runnable action) {
        addRenderableWidget(Button.builder(text, b -> action.run())
                .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio." + tipKey)))
                .bounds(x, y, w, 14).build());
    }

    /**
     * A 14-pixel-high button with an optional tooltip under the "spot." sub-prefix; focus is
     * cleared after its action runs.
     */
    private void smallButton(int x, int y, int w, Component text, @Nullable String tip, Runnable action) {
        Button.Builder builder = Button.builder(text, b -> {
            action.run();
            setFocused(null); // no keyboard focus ring after a click
        });
        if (tip != null) {
            builder.tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.spot." + tip)));
        }
        addRenderableWidget(builder.bounds(x, y, w, 14).build());
    }
}
