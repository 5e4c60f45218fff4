/*
 * Edits the anchor points of visual effects placed on a structure preview. handles() turns the
 * selected effect's anchors JSON into draggable points in world space; handleAt() finds the
 * nearest one under the mouse; drag(), moveSelection() and writeHandle() write new positions back;
 * changed() then re-derives the anchors that follow the moved one. Every edit first calls
 * remember(), which pushes a deep-copied snapshot of the shared session onto the undo list. undo()
 * and redo() trade snapshots through restore(), which also puts the definitions back on the live
 * preview through FxManager.
 */
package io.sylalio.mods.mm.client.fx.studio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.sylalio.mods.mm.client.fx.FxManager;
import io.sylalio.mods.mm.client.gui.util.GuiPos;
import io.sylalio.mods.mm.client.structure.GuiStructureRenderer;
import io.sylalio.mods.mm.structure.StructureModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class EffectStudioScreen extends Screen {

	/**
	 * Derived anchors are recomputed from the source anchor in changed() and are left out of
	 * handles() unless they are also listed in VERTICAL.
	 */
	private static final Set<String> DERIVED = Set.of("floor", "landing", "sky");
	/**
	 * "floor" is in both sets, so it is re-derived from the source yet still yields draggable
	 * handles.
	 */
	private static final Set<String> VERTICAL = Set.of("floor", "seep_top");
	/**
	 * Matches per-spot height anchor names such as "a_spot_floor" or "a_spot_2_top". handles()
	 * drops the last "_" segment to find the spot itself, so "a_spot_2_floor" maps to "a_spot_2".
	 */
	private static final Pattern OWN_HEIGHT = Pattern.compile(".+_spot(_\\d+)?_(floor|top)");

    private final EffectStudio.Session session;
    private final List<String[]> steps = new ArrayList<>();
    private @Nullable GuiStructureRenderer view;
    private @Nullable StructureModel model;
    /**
     * A 1x1 placeholder until the real viewport is set; handleAt() ignores every mouse position
     * outside it.
     */
    private GuiPos viewport = GuiPos.of(0, 0, 1, 1);
    private @Nullable String placing;
    private double pressX;
    private double pressY;
    private @Nullable String held;
    private @Nullable String adding;
    private int spotScroll;

    /**
     * Index -1 marks a single-number height anchor. The height flag means a drag changes only y.
     */
    private record Handle(String name, int index, double x, double y, double z, boolean height) {
    }

    /**
     * State of a spot being created. newSpotId and newSpotLayer locate the layer, newSpotKey is
     * the field that will name newSpot, and newSpotPrevious holds what that field named before, or
     * null if it was absent.
     */
    private @Nullable String newSpot;
    private int newSpotLayer = -1;
    private @Nullable String newSpotKey;
    private @Nullable JsonElement newSpotPrevious;
    private @Nullable ResourceLocation newSpotId;

    private @Nullable JsonObject newSpotLayer() {
        // Yields null when no effect is pending, the effect has no "layers" array, the index is
        // out of range, or the entry is not an object. Callers then skip the swap.
        JsonObject fx = newSpotId == null ? null : base(newSpotId);
        if (fx == null || !fx.has("layers") || newSpotLayer < 0 || newSpotLayer >= fx.getAsJsonArray("layers").size())
            return null;
        var element = fx.getAsJsonArray("layers").get(newSpotLayer);
        return element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /** Points the pending spot's layer at the new spot, or back at what it named
     * before (removing the key if it named nothing). */
    private void swapNewSpot(boolean toNew) {
        JsonObject layer = newSpotLayer();
        if (layer == null || newSpotKey == null || newSpot == null) return;
        if (toNew) layer.addProperty(newSpotKey, newSpot);
        else if (newSpotPrevious == null) layer.remove(newSpotKey);
        else layer.add(newSpotKey, newSpotPrevious.deepCopy());
        // The layer now names a different spot, so the effect is rescaled and the session is
        // flagged dirty so the preview picks up the change.
        rescale(newSpotId);
        session.dirty = true;
    }

    /** Points a layer's vertical field at the spot's own height anchor, but only
     * while it still names a shared vertical anchor. Reports whether it changed. */
    private static boolean ownHeights(@Nullable JsonObject layer, String spot) {
        if (layer == null) return false;
        // The layer type decides the height field: seep uses "top", while drip, pool and stream
        // use "to". Any other type has no height field and returns false. Stream layers name their
        // spot in "from", the others in "at".
        String type = layer.has("type") ? layer.get("type").getAsString() : "";
        String key = type.equals("seep") ? "top" : type.equals("drip") || type.equals("pool") || type.equals("stream") ? "to" : null;
        String anchorKey = type.equals("stream") ? "from" : "at";
        if (key == null || !spot.equals(anchorName(layer, anchorKey))) return false;
        String current = anchorName(layer, key);
        if (current != null && EffectStudioScreen.vertical(current)) {
            // For example, a drip layer at "a_spot" whose "to" is the shared "floor" is repointed
            // to "a_spot_floor". A seep layer's "top" becomes "a_spot_top".
            layer.addProperty(key, spot + (key.equals("top") ? "_top" : "_floor"));
            return true;
        }
        return false;
    }
    private @Nullable String handleName;
    private int handleIndex;
    private boolean dragging;
    private boolean dragMoved;
    private double dragY;
    private double lastMouseY;
    private @Nullable Button undoButton;
    private @Nullable Button redoButton;
    private int linkFrom = -1;
    private @Nullable String pickingBlocks;
    private final List<Handle> dragStart = new ArrayList<>();
    private @Nullable Handle collapseTo;
	private boolean facePicking;
    private boolean pickingPort;

    /** Re-derives the height anchors and derived anchors that follow the given anchor. */
    private void changed(String name) {
        JsonObject anchors = selectedAnchors();
        JsonObject fx = base(selectedId());
        if (fx != null && fx.has("layers")) {
            // For each layer whose spot is the moved anchor and whose height field already names
            // an own-height anchor, that own height is recomputed by autoAll from the moved
            // anchor's new value. A null result leaves it unchanged.
            for (JsonElement element : fx.getAsJsonArray("layers")) {
                JsonObject layer = element.getAsJsonObject();
                String type = layer.has("type") ? layer.get("type").getAsString() : "";
                String spot = anchorName(layer, type.equals("stream") ? "from" : "at");
                if (!name.equals(spot)) continue;
                String own = anchorName(layer, type.equals("seep") ? "top" : "to");
                if (own != null && OWN_HEIGHT.matcher(own).matches()) {
                    JsonElement value = autoAll(type.equals("seep") ? "seep_top" : "floor", anchors.get(name), null, null);
                    if (value != null) anchors.add(own, value);
                }
            }
        }
        // Moving the source anchor re-derives every derived anchor and "seep_top", but only those
        // already present. Absent ones are never created here.
        if (name.equals(sourceName(anchors))) {
            JsonElement source = anchors.get(name);
            for (String derived : DERIVED) {
                if (anchors.has(derived)) {
                    JsonElement value = autoAll(derived, source, null, null);
                    if (value != null) anchors.add(derived, value);
                }
            }
            if (anchors.has("seep_top")) {
                JsonElement value = autoAll("seep_top", source, null, null);
                if (value != null) anchors.add("seep_top", value);
            }
        }
        session.dirty = true;
    }

    private void addPoint(BlockHitResult hit) {
        ResourceLocation id = selectedId();
        // With no selected effect there is nothing to add to, so add mode is cancelled.
        if (id == null || adding == null) {
            adding = null;
            return;
        }
        // Underside anchors only accept clicks on downward faces.
        if (undersidesOf(base(id)).contains(adding) && hit.getDirection() != Direction.DOWN) return;
        // True only for the first click that places a point on the pending new spot.
        boolean firstOfNew = adding.equals(newSpot) && !hasNewSpotPoints();
        // The history snapshot is taken with the layer still pointing at its previous spot.
        if (firstOfNew) swapNewSpot(false);
        remember();
        if (firstOfNew) {
            // Once the snapshot is taken, the layer is pointed at the new spot, and its height
            // field is switched to the spot's own anchor when it still used a shared one.
            swapNewSpot(true);
            if (ownHeights(newSpotLayer(), newSpot)) rescale(newSpotId);
        }
        // The hit is relative to the controller, so the controller position is added to store
        // world coordinates.
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        Vec3 at = snap(hit);
        boolean linking = linking();
        JsonArray point = point(at.x + origin.getX(), at.y + origin.getY(), at.z + origin.getZ());
        appendPoint(selectedAnchors(), adding, point);
        changed(adding);
        // The appended point's index is found again by matching coordinates within 0.001. The last
        // match wins, and the index stays -1 if none matches. The chain then links from linkFrom
        // to it and continues from that point.
        if (linking) {
            List<double[]> points = pointsOf(selectedAnchors().get(adding));
            int index = -1;
            for (int i = 0; i < points.size(); i++) {
                if (Math.abs(points.get(i)[0] - point.get(0).getAsDouble()) < 0.001
                        && Math.abs(points.get(i)[1] - point.get(1).getAsDouble()) < 0.001
                        && Math.abs(points.get(i)[2] - point.get(2).getAsDouble()) < 0.001) {
                    index = i;
                }
            }
            link(adding, linkFrom, index);
            linkFrom = index;
        }
        // Holding Ctrl keeps adding points to the same anchor.
        if (!hasControlDown()) adding = null;
        rebuildWidgets();
    }

    private EffectStudio.Snapshot snapshot() {
        // Everything is deep-copied so that later edits to the live session JSON cannot change a
        // stored history entry.
        java.util.ArrayList<JsonObject> effects = new java.util.ArrayList<>();
        session.effects.forEach(e -> effects.add(e.deepCopy()));
        java.util.LinkedHashMap<ResourceLocation, JsonObject> edited = new java.util.LinkedHashMap<>();
        session.edited.forEach((k, v) -> edited.put(k, v.deepCopy()));
        java.util.HashMap<ResourceLocation, JsonObject> originals = new java.util.HashMap<>();
        session.originals.forEach((k, v) -> originals.put(k, v.deepCopy()));
        java.util.HashMap<ResourceLocation, double[]> sliders = new java.util.HashMap<>();
        session.sliders.forEach((k, v) -> sliders.put(k, v.clone()));
        return new EffectStudio.Snapshot(effects, edited, originals, sliders, new java.util.HashMap<>(session.colors), session.selected);
    }

    private void remember() {
        session.unsaved = true;
        // History holds at most 100 entries; the oldest is dropped first. A new edit clears redo
        // because the redone states would branch from an older state.
        session.undo.add(snapshot());
        if (session.undo.size() > 100) session.undo.remove(0);
        session.redo.clear();
        updateHistoryButtons();
    }

    private void updateHistoryButtons() {
        if (undoButton != null) undoButton.active = !session.undo.isEmpty();
        if (redoButton != null) redoButton.active = !session.redo.isEmpty();
    }

    private void restore(EffectStudio.Snapshot snapshot) {
        // Effects the snapshot doesn't hold go back to their original definitions on the preview.
        for (var entry : session.edited.entrySet()) {
            if (snapshot.edited().containsKey(entry.getKey())) continue;
            // The original definition is taken from the snapshot first, falling back to the one
            // the session currently holds.
            JsonObject original = snapshot.originals().getOrDefault(entry.getKey(), session.originals.get(entry.getKey()));
            // A preview failure is swallowed so that one bad definition cannot stop the rest of
            // the restore.
            if (original != null) try {
                io.sylalio.mods.mm.client.fx.FxManager.preview(entry.getKey(), original.deepCopy());
            } catch (Exception ignored) {
            }
        }
        session.effects.clear();
        session.effects.addAll(snapshot.effects());
        session.edited.clear();
        session.edited.putAll(snapshot.edited());
        session.originals.clear();
        session.originals.putAll(snapshot.originals());
        session.sliders.clear();
        session.sliders.putAll(snapshot.sliders());
        session.colors.clear();
        session.colors.putAll(snapshot.colors());
        session.selected = snapshot.selected();
        // Unsaved stays set whatever state the history rewinds to.
        session.unsaved = true;
        // Put every edited effect back on the live preview.
        for (var entry : session.edited.entrySet()) {
            try {
                io.sylalio.mods.mm.client.fx.FxManager.preview(entry.getKey(), entry.getValue());
            } catch (Exception ignored) {
            }
        }
        session.dirty = true;
        // Placement, add, selection and block-picking modes are reset so that none carries into
        // the restored state.
        placing = null;
        adding = null;
        held = null;
        steps.clear();
        deselect();
        pickingBlocks = null;
        spotScroll = 0;
        rebuildWidgets();
        setFocused(null);
    }

    private void undo() {
        if (session.undo.isEmpty()) return;
        // The current state goes onto the opposite list before restoring, so the step can be
        // reversed again.
        session.redo.add(snapshot());
        restore(session.undo.remove(session.undo.size() - 1));
    }

    private void redo() {
        if (session.redo.isEmpty()) return;
        session.undo.add(snapshot());
        restore(session.redo.remove(session.redo.size() - 1));
    }

    private static String format(double value) {
        // Rounds to four decimals and drops a trailing ".0": 2.0 gives "2", and 1.23456 becomes
        // round(12345.6)=12346, giving "1.2346".
        String s = String.valueOf(Math.round(value * 10000.0) / 10000.0);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /** Every draggable point of the selected effect in world coordinates: derived
     * spots are excluded unless vertical, height-only layers contribute their lift
     * marker at the anchor's horizontal position. */
    private List<Handle> handles() {
        List<Handle> result = new ArrayList<>();
        if (selectedId() == null) return result;
        JsonObject anchors = selectedAnchors();
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        // Height-only entries sit over the source anchor's first point, or the controller column.
        String source = sourceName(anchors);
        List<double[]> sourcePoints = source == null ? List.of() : pointsOf(anchors.get(source));
        // Falls back to the centre of the controller block, hence the +0.5 on x and z.
        double hx = sourcePoints.isEmpty() ? origin.getX() + 0.5 : sourcePoints.get(0)[0];
        double hz = sourcePoints.isEmpty() ? origin.getZ() + 0.5 : sourcePoints.get(0)[2];
        for (var entry : anchors.entrySet()) {
            String name = entry.getKey();
            JsonElement value = entry.getValue();
            // Derived anchors follow their source; only the vertical ones stay draggable.
            if (DERIVED.contains(name) && !VERTICAL.contains(name)) continue;
            if (value.isJsonArray()) {
                boolean vertical = EffectStudioScreen.vertical(name);
                List<double[]> points = pointsOf(value);
                for (int i = 0; i < points.size(); i++) {
                    double[] p = points.get(i);
                    // Every point of an array anchor becomes its own handle, carrying its list
                    // index.
                    result.add(new Handle(name, i, p[0], p[1], p[2], vertical));
                }
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                // A spot's own height sits over that spot's first point.
                double x = hx, z = hz;
                if (OWN_HEIGHT.matcher(name).matches()) {
                    List<double[]> own = pointsOf(anchors.get(name.substring(0, name.lastIndexOf('_'))));
                    if (!own.isEmpty()) {
                        x = own.get(0)[0];
                        z = own.get(0)[2];
                    }
                }
                // A single-number anchor is one height handle with index -1, using the number as
                // y.
                result.add(new Handle(name, -1, x, value.getAsDouble(), z, true));
            }
        }
        return result;
    }

    private @Nullable Handle handle() {
        // Looks the selected handle up again by name and index on every call, so it reflects
        // current coordinates. It returns null once that point is gone.
        if (handleName == null) return null;
        for (Handle h : handles()) {
            if (h.name().equals(handleName) && h.index() == handleIndex) return h;
        }
        return null;
    }

    private @Nullable Handle handleAt(double mouseX, double mouseY) {
        // Any placement, adding or picking mode disables handle hits, so clicks go to that mode
        // instead.
        return placing != null || adding != null || pickingBlocks != null || facePicking || pickingPort
                ? null : handleAt(mouseX, mouseY, null);
    }

    private @Nullable Handle handleAt(double mouseX, double mouseY, @Nullable String only) {
        if (!viewport.contains((int) mouseX, (int) mouseY)) return null;
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        Handle best = null;
        // Radius 7 px, compared squared (49). The nearest projected handle inside it wins. For
        // example, a handle 5 px right and 3 px down scores 34 and is picked.
        double bestDistance = 7.0 * 7.0;
        for (Handle h : handles()) {
            if (only != null && !only.equals(h.name())) continue;
            double[] s = view.project(h.x() - origin.getX(), h.y() - origin.getY(), h.z() - origin.getZ());
            // Points that project to null are skipped.
            if (s == null) continue;
            double d = (s[0] - mouseX) * (s[0] - mouseX) + (s[1] - mouseY) * (s[1] - mouseY);
            if (d < bestDistance) {
                bestDistance = d;
                best = h;
            }
        }
        return best;
    }

    private void setHandle(Handle h, double x, double y, double z) {
        // changed() runs only when the write actually landed.
        if (writeHandle(h, x, y, z)) changed(h.name());
    }

    /** Writes one handle's new position into its anchor. Reports whether it landed. */
    private boolean writeHandle(Handle h, double x, double y, double z) {
        JsonObject anchors = selectedAnchors();
        if (h.height() && anchors.has(h.name()) && anchors.get(h.name()).isJsonArray()) {
            List<double[]> points = pointsOf(anchors.get(h.name()));
            if (h.index() < 0 || h.index() >= points.size()) return false;
            // A height handle on a point list moves only that point's y, snapped to 1/16 block.
            // For example, 3.53 gives round(56.48)=56, and 56/16 = 3.5.
            points.get(h.index())[1] = Math.round(y * 16.0) / 16.0;
            anchors.add(h.name(), pointsJson(points));
        } else if (h.height()) {
            // A numeric anchor is overwritten as a number snapped to 1/16 block; the property is
            // created if it is missing.
            anchors.addProperty(h.name(), Double.valueOf(Math.round(y * 16.0) / 16.0));
        } else {
            List<double[]> points = pointsOf(anchors.get(h.name()));
            if (h.index() < 0 || h.index() >= points.size()) return false;
            // A full move stores x, y and z as given, unsnapped. Callers snap surface hits first.
            points.set(h.index(), new double[]{x, y, z});
            anchors.add(h.name(), pointsJson(points));
        }
        return true;
    }

    private void drag(double mouseX, double mouseY) {
        Handle h = handle();
        if (h == null) {
            dragging = false;
            return;
        }
        if (!dragMoved) {
            // A press only turns into a drag once the mouse has travelled a few pixels.
            if (Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) < 3.0) return;
            // The snapshot is taken once, when the press becomes a drag, so a whole drag is one
            // undo step. dragStart records where every selected point started.
            remember();
            dragMoved = true;
            collapseTo = null;
            dragStart.clear();
            dragStart.addAll(selectedPoints());
            dragY = h.y();
            lastMouseY = mouseY;
        }
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        // Non-height handles follow the surface under the mouse unless Alt is held. Alt falls
        // through to the vertical drag below. Underside anchors only follow downward faces.
        if (!h.height() && !hasAltDown()) {
            lastMouseY = mouseY;
            BlockHitResult hit = view.pick(mouseX, mouseY);
            if (hit != null
                    && (!undersidesOf(base(selectedId())).contains(h.name()) || hit.getDirection() == Direction.DOWN)) {
                Vec3 at = snap(hit);
                dragY = at.y + origin.getY();
                moveSelection(h, at.x + origin.getX(), at.y + origin.getY(), at.z + origin.getZ());
            }
            return;
        }
        // Vertical drag: screen movement is scaled by the projected height of one block.
        double[] s0 = view.project(h.x() - origin.getX(), dragY - origin.getY(), h.z() - origin.getZ());
        double[] s1 = view.project(h.x() - origin.getX(), dragY + 1.0 - origin.getY(), h.z() - origin.getZ());
        if (s0 != null && s1 != null && !(Math.abs(s1[1] - s0[1]) < 0.001)) {
            // For example, if one block spans -20 px on screen and the mouse moves 10 px up (-10),
            // dragY rises by 0.5. The result is snapped to 1/16 before writing.
            dragY += (mouseY - lastMouseY) / (s1[1] - s0[1]);
            lastMouseY = mouseY;
            moveSelection(h, h.x(), Math.round(dragY * 16.0) / 16.0, h.z());
        }
    }

    /** Moves the whole selection by the primary handle's offset, or just the handle alone. */
    private void moveSelection(Handle primary, double x, double y, double z) {
        // base is the primary handle's position when the drag started.
        Handle base = null;
        for (Handle start : dragStart) {
            if (start.name().equals(primary.name()) && start.index() == primary.index()) base = start;
        }
        // Offsets are measured from the recorded start positions, not current ones, so moves do
        // not accumulate. This applies only when two or more points are selected and the handle is
        // not a height handle; otherwise the handle moves alone.
        if (base != null && dragStart.size() >= 2 && !primary.height()) {
            double dx = x - base.x();
            double dy = y - base.y();
            double dz = z - base.z();
            LinkedHashSet<String> moved = new LinkedHashSet<>();
            for (Handle start : dragStart) {
                if (writeHandle(start, start.x() + dx, start.y() + dy, start.z() + dz)) moved.add(start.name());
            }
            // changed() runs once per anchor after all writes; the LinkedHashSet drops repeated
            // names.
            moved.forEach(this::changed);
            return;
        }
        setHandle(primary, x, y, z);
    }

    private void deleteHandle(Handle h) {
        JsonObject anchors = selectedAnchors();
        // An anchor always keeps at least one point.
        if (h.height() || pointsOf(anchors.get(h.name())).size() <= 1) return;
        remember();
        removePoint(h);
        deselect();
        rebuildWidgets();
        setFocused(null);
    }

    /** Removes every selected point, highest index first, never an anchor's last point. */
    private void deleteSelected() {
        List<Handle> targets = selectedPoints();
        // With fewer than two selected points, this falls back to deleting just the current
        // handle.
        if (targets.size() < 2) {
            Handle h = handle();
            if (h != null) deleteHandle(h);
            return;
        }
        // Removing the highest indices first keeps the lower indices of the remaining targets
        // valid.
        targets.sort((a, b) -> Integer.compare(b.index(), a.index()));
        HashMap<String, Integer> left = new HashMap<>();
        List<Handle> removable = new ArrayList<>();
        for (Handle h : targets) {
            // left tracks how many points each anchor still has. For example, with all three
            // points of an anchor selected, indices 2 and 1 are removed and 0 is kept.
            int remaining = left.computeIfAbsent(h.name(), n -> pointsOf(selectedAnchors().get(n)).size());
            if (remaining > 1) {
                removable.add(h);
                left.put(h.name(), remaining - 1);
            }
        }
        if (removable.size() < targets.size()) {
            // Tells the player that some points were kept to honour the one-point minimum.
            minecraft.player.displayClientMessage(Component.translatable("gui.mm.effect_studio.kept_one"), true);
        }
        if (removable.isEmpty()) return;
        remember();
        for (Handle h : removable) removePoint(h);
        deselect();
        rebuildWidgets();
        setFocused(null);
    }

    private void removePoint(Handle h) {
        JsonObject anchors = selectedAnchors();
        List<double[]> points = pointsOf(anchors.get(h.name()));
        points.remove(h.index());
        anchors.add(h.name(), pointsJson(points));
        // The same index is then dropped from the point data held by dropPoint, dropSeepPoint and
        // dropSkipPoint.
        dropPoint(h.name(), h.index());
        dropSeepPoint(h.name(), h.index());
        dropSkipPoint(h.name(), h.index());
        // Keep an ongoing link chain pointing at the same point after the removal.
        if (h.name().equals(adding) && linkFrom >= 0) {
            if (linkFrom == h.index()) {
                adding = null;
                linkFrom = -1;
            } else if (linkFrom > h.index()) {
                linkFrom--;
            }
        }
        changed(h.name());
    }

    /** The first "_fxN" id next to the structure that is neither loaded nor edited. */
    private ResourceLocation newEffectId() {
        // Tries "_fx1", "_fx2" and so on, suffixed to the structure id, until an id is free in
        // both FxManager and the session.
        int n = 1;
        ResourceLocation id;
        do {
            id = session.structure.withSuffix("_fx" + n++);
        } while (FxManager.source(id) != null || session.edited.containsKey(id));
        return id;
    }

    /** Registers a copy of an effect's definition, sliders and colour; undone again if it can't be scaled. */
    private boolean copyDefinition(ResourceLocation id, ResourceLocation copy, JsonObject json) {
        // The copy's display name gets " copy" appended.
        if (json.has("name")) json.addProperty("name", json.get("name").getAsString() + " copy");
        session.originals.put(copy, json);
        double[] sliders = session.sliders.get(id);
        if (sliders != null) session.sliders.put(copy, sliders.clone());
        if (session.colors.containsKey(id)) session.colors.put(copy, session.colors.get(id));
        // If the copy cannot be rescaled, every entry registered for it is removed again and the
        // caller is told.
        if (!rescale(copy)) {
            session.originals.remove(copy);
            session.sliders.remove(copy);
            session.colors.remove(copy);
            return false;
        }
        return true;
    }

    private void duplicate(ResourceLocation id) {
        JsonObject current = base(id);
        if (current == null) return;
        // The snapshot is taken before anything changes, so the duplicate can be undone in one
        // step.
        remember();
        ResourceLocation copy = newEffectId();
        if (!copyDefinition(id, copy, current.deepCopy())) {
            // Nothing changed, so drop the history entry again.
            session.undo.remove(session.undo.size() - 1);
            updateHistoryButtons();
            return;
        }
        // The selected placed effect is cloned and pointed at the copy through its "fx" field. The
        // clone becomes the last entry and the new selection.
        JsonObject effect = session.effects.get(session.selected).deepCopy();
        effect.addProperty("fx", copy.toString());
        session.effects.add(effect);
        session.selected = session.effects.size() - 1;
        session.dirty = true;
        deselect();
        rebuildWidgets();
    }

}
