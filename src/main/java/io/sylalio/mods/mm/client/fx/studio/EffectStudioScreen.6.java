/*
 * Edits effect definitions and their placed anchor points in a structure preview: the user selects
 * points, box-selects them, centres them, snaps one to the centre of picked block faces, types
 * coordinates, opens a per-point menu, toggles per-point skips and splits a point off into an
 * effect of its own. The selection is a primary point (handleName, handleIndex) plus a group of
 * further picks, and face picking is a separate mode that blocks centring. Edits call remember()
 * before they change any JSON, then rebuild the widgets and clear focus. Layer JSON is read
 * through mainAnchor, anchorName and skips, which fall back to per-type defaults when a key is
 * absent.
 */
package io.sylalio.mods.mm.client.fx.studio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import io.sylalio.mods.mm.client.structure.GuiStructureRenderer;
import io.sylalio.mods.mm.structure.StructureModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class EffectStudioScreen extends Screen {

    /**
     * Layer types that sharedPoint consults when choosing which anchor a missing "drips" default
     * should resolve to.
     */
    private static final Set<String> FALLING = Set.of("drip", "stream", "pool", "seep");
    /**
     * Anchor names that arcTarget ignores at either end of a beam; splitSpot handles floor,
     * landing and sky separately.
     */
    private static final Set<String> DERIVED = Set.of("floor", "landing", "sky");

    /**
     * A point of an anchor in world coordinates; index is its place in a multi-point anchor, and
     * height marks a handle that edits only a y value, which selection and splitting exclude.
     */
    private record Handle(String name, int index, double x, double y, double z, boolean height) {}

    /**
     * Identifies a point by anchor name and index only, so a pick still matches its point after
     * the point moves.
     */
    private record Pick(String name, int index) {}

    /**
     * A block side chosen while face picking; record equality lets toggleFace remove a face that
     * is clicked again.
     */
    private record Face(BlockPos pos, Direction dir) {}

    /**
     * Moves one point of a multi-point anchor out into a new effect of its own, which uses a
     * copy of the definition holding only the layers that use that anchor.
     */
    private void splitSpot(Handle h) {
        ResourceLocation id = selectedId();
        JsonObject anchors = selectedAnchors();
        List<double[]> points = pointsOf(anchors.get(h.name()));
        // Does nothing unless there is a selected effect, a non-height handle, an anchor with at
        // least two points and an index inside that list.
        if (id == null || h.height() || points.size() <= 1 || h.index() >= points.size()) return;
        JsonObject current = base(id);
        if (current == null) return;
        // The changes go to a deep copy, so the current definition is untouched; layers that don't
        // use the anchor are switched off rather than removed, so the copy keeps the same layer
        // count and order.
        JsonObject json = current.deepCopy();
        for (JsonElement element : json.getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject();
            String type = layer.has("type") ? layer.get("type").getAsString() : "";
            if (!usesAnchor(layer, h.name())) {
                layer.addProperty("off", true);
                continue;
            }
            // the copy has only this one point, so its skip state becomes index 0
            if (h.name().equals(mainAnchor(layer))) {
                // Example: skip [1, 3] when splitting point 3 becomes skip [0], and when splitting
                // point 2 the skip key is dropped.
                boolean skipped = skips(layer, h.index());
                layer.remove("skip");
                if (skipped) {
                    JsonArray skip = new JsonArray();
                    skip.add(0);
                    layer.add("skip", skip);
                }
            }
            // a seep on this anchor keeps only this point's per-point entries
            String at = layer.has("at") && layer.get("at").isJsonPrimitive()
                ? layer.get("at").getAsString() : "drips";
            if (type.equals("seep") && at.equals(h.name())) {
                for (String key : new String[]{"point_faces", "point_streams"}) {
                    if (layer.has(key) && layer.get(key).isJsonArray()) {
                        JsonArray perPoint = layer.getAsJsonArray(key);
                        // Example: point_faces [a, b, c] at index 1 becomes [b]; if the index is
                        // past the end or the entry is null, the key is removed entirely.
                        JsonElement own = h.index() < perPoint.size() ? perPoint.get(h.index()) : null;
                        layer.remove(key);
                        if (own != null && !own.isJsonNull()) {
                            JsonArray list = new JsonArray();
                            list.add(own.deepCopy());
                            layer.add(key, list);
                        }
                    }
                }
            }
            // beam links touching this anchor are cleared
            if (type.equals("beam") && layer.has("links") && layer.has("from") && layer.has("to")
                && (h.name().equals(layer.get("from").getAsString())
                || h.name().equals(layer.get("to").getAsString()))) {
                layer.add("links", new JsonArray());
            }
        }
        // The undo snapshot is taken before the copy is written; if copyDefinition fails, that
        // snapshot is popped again so a failed split leaves no empty undo step.
        remember();
        ResourceLocation copy = newEffectId();
        if (!copyDefinition(id, copy, json)) {
            session.undo.remove(session.undo.size() - 1);
            updateHistoryButtons();
            return;
        }
        // The new placed effect duplicates the selected one but points at the copied definition,
        // and its anchor is cut down to the single split point.
        JsonObject effect = session.effects.get(session.selected).deepCopy();
        effect.addProperty("fx", copy.toString());
        JsonObject copyAnchors = effect.getAsJsonObject("anchors");
        double[] p = points.get(h.index());
        copyAnchors.add(h.name(), point(p[0], p[1], p[2]));
        // the derived surfaces keep only the entry matching the split point
        if (h.name().equals(sourceName(anchors))) {
            // Entries that are lists of points line up with the source's points by index, clamped
            // to the last entry (index 3 with two entries uses entry 1); floor and seep_top
            // collapse to a plain y, while landing and sky stay points.
            for (String aligned : new String[]{"floor", "landing", "sky", "seep_top"}) {
                JsonElement value = copyAnchors.get(aligned);
                if (value != null && value.isJsonArray() && !value.getAsJsonArray().isEmpty()
                    && value.getAsJsonArray().get(0).isJsonArray()) {
                    List<double[]> list = pointsOf(value);
                    double[] q = list.get(Math.min(h.index(), list.size() - 1));
                    copyAnchors.add(aligned, aligned.equals("floor") || aligned.equals("seep_top")
                        ? new JsonPrimitive(q[1]) : point(q[0], q[1], q[2]));
                }
            }
        }
        // per-point heights collapse to the split point's height
        for (String suffix : new String[]{"_floor", "_top"}) {
            // Example: a "_floor" list [[x, 2, z], [x, 5, z]] split at index 1 becomes the number
            // 5; a plain number or an empty array is left as it is.
            JsonElement value = copyAnchors.get(h.name() + suffix);
            if (value != null && value.isJsonArray() && !value.getAsJsonArray().isEmpty()
                && value.getAsJsonArray().get(0).isJsonArray()) {
                List<double[]> list = pointsOf(value);
                copyAnchors.add(h.name() + suffix,
                    new JsonPrimitive(list.get(Math.min(h.index(), list.size() - 1))[1]));
            }
        }
        // The point is removed only after its coordinates and the copy's anchors are read; then
        // the copy is appended and selected, and the old selection is cleared because it referred
        // to the other effect.
        removePoint(h);
        session.effects.add(effect);
        session.selected = session.effects.size() - 1;
        session.dirty = true;
        deselect();
        rebuildWidgets();
        setFocused(null);
    }

    /**
     * True if any of at, from, to or top names the anchor, or if the layer's main anchor (its
     * default included) does, so a layer relying on the "drips" default still counts.
     */
    private static boolean usesAnchor(JsonObject layer, String anchor) {
        for (String key : new String[]{"at", "from", "to", "top"}) {
            if (layer.has(key) && layer.get(key).isJsonPrimitive() && anchor.equals(layer.get(key).getAsString())) {
                return true;
            }
        }
        return anchor.equals(mainAnchor(layer));
    }

    /**
     * Shared studio state read here: the effect list, the selected index, the undo stack and the
     * dirty flag.
     */
    private final EffectStudio.Session session;
    private final Map<String, JsonObject> parts = EffectStudio.library("mm_fx_parts");

    /**
     * Projects preview-space positions to screen coordinates for box selection.
     */
    @Nullable
    private GuiStructureRenderer view;
    /**
     * Supplies the controller position that converts between world coordinates and preview
     * coordinates.
     */
    @Nullable
    private StructureModel model;

    /**
     * While either this or adding is non-null, face picking can't be started.
     */
    @Nullable
    private String placing;
    @Nullable
    private String adding;

    /**
     * Primary selected point; null means nothing is selected, and handleIndex is then meaningless.
     */
    @Nullable
    private String handleName;
    private int handleIndex;
    @Nullable
    private EffectStudioScreen.Handle menu;
    @Nullable
    private EditBox coords;
    @Nullable
    private String pickingBlocks;
    /**
     * Extra selected points besides the primary; insertion order decides which member toggleSelect
     * promotes to primary.
     */
    private final Set<EffectStudioScreen.Pick> group = new LinkedHashSet<>();
    private boolean facePicking;
    private boolean pickingPort;
    /**
     * Faces picked so far, in click order; toggleFace keeps each face in the list at most once.
     */
    private final List<EffectStudioScreen.Face> centreFaces = new ArrayList<>();
    @Nullable
    private Button centreButton;
    @Nullable
    private Button facesButton;

    /**
     * Half-open rectangle test; a null or hidden button never counts as hit.
     */
    private static boolean inside(@Nullable Button button, double mouseX, double mouseY) {
        return button != null && button.visible && mouseX >= button.getX() && mouseX < button.getX() + button.getWidth()
            && mouseY >= button.getY() && mouseY < button.getY() + button.getHeight();
    }

    /**
     * True when the pointer is over the coordinate box or either visible overlay button.
     */
    private boolean overOverlay(double mouseX, double mouseY) {
        return (coords != null && coords.isMouseOver(mouseX, mouseY)) || inside(centreButton, mouseX, mouseY)
            || inside(facesButton, mouseX, mouseY);
    }

    /**
     * Clears both the primary and the group, then refreshes the overlay buttons, whose visibility
     * depends on the selection.
     */
    private void deselect() {
        handleName = null;
        group.clear();
        updateCentreButtons();
    }

    private void selectOnly(String name, int index) {
        handleName = name;
        handleIndex = index;
        group.clear();
        updateCentreButtons();
    }

    /**
     * A point counts as selected if it is the primary or a member of the group.
     */
    private boolean isSelected(String name, int index) {
        return (name.equals(handleName) && index == handleIndex)
            || (!group.isEmpty() && group.contains(new EffectStudioScreen.Pick(name, index)));
    }

    /** Folds a point into or out of the selection; with no usable primary point it becomes the only one. */
    private void toggleSelect(EffectStudioScreen.Handle h) {
        // Height handles can't join a selection by toggling.
        if (h.height()) return;
        EffectStudioScreen.Handle primary = handle();
        // With no primary, or a height handle as primary, the clicked point becomes the sole
        // selection.
        if (handleName == null || primary == null || primary.height()) {
            selectOnly(h.name(), h.index());
            return;
        }
        // re-picking the primary point promotes a member, so the set survives the removal
        if (h.name().equals(handleName) && h.index() == handleIndex) {
            if (group.isEmpty()) {
                deselect();
            } else {
                // Example: primary drips#0 with group {emit#1, drips#2}; re-picking drips#0 makes
                // emit#1 primary and leaves {drips#2}.
                EffectStudioScreen.Pick next = group.iterator().next();
                group.remove(next);
                handleName = next.name();
                handleIndex = next.index();
            }
            return;
        }
        EffectStudioScreen.Pick pick = new EffectStudioScreen.Pick(h.name(), h.index());
        // remove returns false when the pick was absent, and in that case it is added, so each
        // click flips membership.
        if (!group.remove(pick)) group.add(pick);
    }

    /**
     * Returns points in handles() order; it is empty whenever there is no primary, even if the
     * group still has members.
     */
    private List<EffectStudioScreen.Handle> selectedPoints() {
        ArrayList<EffectStudioScreen.Handle> result = new ArrayList<>();
        if (handleName == null) return result;
        for (EffectStudioScreen.Handle h : handles()) {
            if (!h.height() && isSelected(h.name(), h.index())) result.add(h);
        }
        return result;
    }

    /** Selects every point that projects into the screen rectangle. */
    private void selectBox(double x0, double y0, double x1, double y1, boolean add) {
        double minX = Math.min(x0, x1);
        double maxX = Math.max(x0, x1);
        double minY = Math.min(y0, y1);
        double maxY = Math.max(y0, y1);
        // Handle positions are world coordinates, so the controller position is subtracted before
        // projecting; points whose projection is null are skipped.
        var origin = model.layout().getCharGrid().getControllerPos();
        ArrayList<EffectStudioScreen.Handle> inside = new ArrayList<>();
        for (EffectStudioScreen.Handle h : handles()) {
            if (h.height()) continue;
            double[] s = view.project(h.x() - origin.getX(), h.y() - origin.getY(),
                h.z() - origin.getZ());
            if (s != null && s[0] >= minX && s[0] <= maxX && s[1] >= minY && s[1] <= maxY) {
                inside.add(h);
            }
        }
        // Without add the box replaces the selection; with add, already selected points stay and
        // the first hit becomes primary only if no usable primary exists.
        if (!add) deselect();
        EffectStudioScreen.Handle primary = handleName == null ? null : handle();
        boolean needPrimary = primary == null || primary.height();
        for (EffectStudioScreen.Handle h : inside) {
            if (needPrimary) {
                selectOnly(h.name(), h.index());
                needPrimary = false;
            } else if (!isSelected(h.name(), h.index())) {
                group.add(new EffectStudioScreen.Pick(h.name(), h.index()));
            }
        }
        rebuildWidgets();
        setFocused(null);
    }

    /** Centres each selected point within its block, keeping the coordinate along its face's axis. */
    private void centreSelected() {
        List<EffectStudioScreen.Handle> targets = selectedPoints();
        // Centring is disabled during face picking, matching the centre button's inactive state
        // then.
        if (targets.isEmpty() || facePicking) return;
        remember();
        for (EffectStudioScreen.Handle h : targets) {
            // Example: a point at (3.2, 5.0, 7.9) on a Y-axis face becomes (3.5, 5.0, 7.5).
            Direction face = faceOf(new double[]{h.x(), h.y(), h.z()});
            double x = face.getAxis() == Direction.Axis.X ? h.x() : Math.floor(h.x()) + 0.5;
            double y = face.getAxis() == Direction.Axis.Y ? h.y() : Math.floor(h.y()) + 0.5;
            double z = face.getAxis() == Direction.Axis.Z ? h.z() : Math.floor(h.z()) + 0.5;
            setHandle(h, x, y, z);
        }
        rebuildWidgets();
        setFocused(null);
    }

    /** Starts face picking for the single selected point, or applies the picked faces. */
    private void facesPressed() {
        if (facePicking) {
            applyFaces();
            return;
        }
        EffectStudioScreen.Handle h = handle();
        // Face picking needs exactly one non-height point and no other active mode (placing,
        // adding or picking blocks).
        if (h == null || h.height() || !group.isEmpty()
            || placing != null || adding != null || pickingBlocks != null) return;
        menu = null;
        pickingPort = false;
        facePicking = true;
        centreFaces.clear();
        updateCentreButtons();
    }

    private void toggleFace(BlockHitResult hit) {
        EffectStudioScreen.Face face = new EffectStudioScreen.Face(hit.getBlockPos(),
            hit.getDirection());
        if (!centreFaces.remove(face)) centreFaces.add(face);
        updateCentreButtons();
    }

    private void cancelFaces() {
        facePicking = false;
        centreFaces.clear();
        updateCentreButtons();
    }

    /** Mean of all picked face centres. */
    @Nullable
    private double[] facesCentre() {
        if (centreFaces.isEmpty()) return null;
        double x = 0;
        double y = 0;
        double z = 0;
        for (EffectStudioScreen.Face face : centreFaces) {
            // A face centre is the block centre pushed half a block along the face normal: the top
            // of block (2, 0, 4) gives (2.5, 1.0, 4.5). The tops of (0, 0, 0) and (2, 0, 0)
            // average to (1.5, 1.0, 0.5).
            x += face.pos().getX() + 0.5 + face.dir().getStepX() * 0.5;
            y += face.pos().getY() + 0.5 + face.dir().getStepY() * 0.5;
            z += face.pos().getZ() + 0.5 + face.dir().getStepZ() * 0.5;
        }
        int n = centreFaces.size();
        return new double[]{x / n, y / n, z / n};
    }

    /** Moves the selected handle to the centre of the picked faces and ends face picking. */
    private void applyFaces() {
        EffectStudioScreen.Handle h = handle();
        double[] middle = facesCentre();
        if (h == null || middle == null) return;
        var origin = model.layout().getCharGrid().getControllerPos();
        remember();
        // Face positions are relative to the controller, so its position is added back to get
        // world coordinates, each rounded to three decimals.
        setHandle(h,
            round(middle[0] + origin.getX()),
            round(middle[1] + origin.getY()),
            round(middle[2] + origin.getZ()));
        facePicking = false;
        centreFaces.clear();
        rebuildWidgets();
        setFocused(null);
    }

    private static double round(double value) {
        // Rounds to three decimals, for example 1.23456 becomes 1.235.
        return Math.round(value * 1000) / 1000.0;
    }

    private void updateCentreButtons() {
        boolean any = !selectedPoints().isEmpty();
        if (centreButton != null) {
            // While picking faces the centre button stays visible but inactive.
            centreButton.visible = any || facePicking;
            centreButton.active = !facePicking && any;
        }
        if (facesButton != null) {
            EffectStudioScreen.Handle h = handle();
            boolean single = h != null && !h.height() && group.isEmpty();
            facesButton.visible = facePicking || single;
            if (facePicking) {
                // The apply label carries the number of picked faces, and applying needs at least
                // one face.
                facesButton.setMessage(Component.translatable("gui.mm.effect_studio.faces_apply",
                    centreFaces.size()));
                facesButton.active = !centreFaces.isEmpty();
            } else {
                facesButton.setMessage(Component.translatable("gui.mm.effect_studio.faces"));
                facesButton.active = single;
            }
        }
    }

    /** Moves the handle to the coordinates typed into the overlay's box. */
    private void applyCoords() {
        EffectStudioScreen.Handle h = handle();
        if (h == null || coords == null) return;
        // Numbers may be separated by commas or whitespace: "1.5, 64 -3" gives three values. A
        // height handle needs exactly one value and any other handle three.
        String[] parts = coords.getValue().trim().split("[,\\s]+");
        if (parts.length != (h.height() ? 1 : 3)) return;
        double[] values = new double[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                values[i] = Double.parseDouble(parts[i]);
                // Bad, infinite or NaN input returns before remember(), so rejected text leaves no
                // undo entry and no change.
                if (!Double.isFinite(values[i])) return;
            }
        } catch (NumberFormatException e) {
            return;
        }
        remember();
        // For a height handle only y changes; x and z are kept.
        if (h.height()) setHandle(h, h.x(), values[0], h.z());
        else setHandle(h, values[0], values[1], values[2]);
        rebuildWidgets();
        setFocused(null);
    }

    private int menuWidth(String[] entries, EffectStudioScreen.Handle h) {
        int w = 0;
        for (String entry : entries) w = Math.max(w, font.width(menuLabel(entry, h)));
        // The widest label plus 8 pixels of padding.
        return w + 8;
    }

    private String[] menuEntries(EffectStudioScreen.Handle h) {
        // Height handles get no menu entries.
        if (h.height()) return new String[0];
        // a multi-selection has no single target: only whole-group actions apply
        if (!group.isEmpty()) return new String[]{"centre", "delete"};
        ResourceLocation id = selectedId();
        ArrayList<String> entries = new ArrayList<>();
        String target = id == null ? null : arcTargetAt(h);
        // "add_to" is offered only when the arc target reached from this point is a multi-point
        // (array) anchor.
        if (target != null && selectedAnchors().has(target) && selectedAnchors().get(target).isJsonArray()) {
            entries.add("add_to");
        }
        if (id != null && linkedOf(base(id)).contains(h.name())) {
            entries.add("link");
            entries.add("unlink");
        }
        // one entry per enabled layer whose main anchor this is
        JsonObject fx = id == null ? null : base(id);
        if (fx != null && fx.has("layers")) {
            JsonArray layers = fx.getAsJsonArray("layers");
            for (int i = 0; i < layers.size(); i++) {
                JsonObject layer = layers.get(i).getAsJsonObject();
                if ((!layer.has("off") || !layer.get("off").getAsBoolean())
                    && h.name().equals(mainAnchor(layer))) {
                    // Entries carry the layer's index into the definition's layer array, so
                    // disabled layers are skipped without shifting the indices of the others.
                    entries.add("layer:" + i);
                }
            }
        }
        // a multi-point anchor that is some layer's main anchor can be split
        if (fx != null && pointsOf(selectedAnchors().get(h.name())).size() > 1) {
            boolean used = false;
            for (JsonElement element : fx.getAsJsonArray("layers")) {
                // Scans every layer without stopping early; one match is enough to offer the
                // split.
                used |= h.name().equals(mainAnchor(element.getAsJsonObject()));
            }
            if (used) entries.add("split");
        }
        // These three entries always come last, in this order, for a single point.
        entries.add("faces");
        entries.add("centre");
        entries.add("delete");
        return entries.toArray(new String[0]);
    }

    @Nullable
    private static String sharedPoint(JsonArray layers) {
        // Returns the at (or else from) value of the first falling layer that has either key; a
        // falling layer with neither is passed over. Example: [emitter, stream from "x"] gives
        // "x".
        for (JsonElement element : layers) {
            JsonObject layer = element.getAsJsonObject();
            String type = layer.has("type") ? layer.get("type").getAsString() : "";
            if (!FALLING.contains(type)) continue;
            for (String key : new String[]{"at", "from"}) {
                if (layer.has(key)) return layer.get(key).getAsString();
            }
        }
        return null;
    }

    /** Fills missing anchor fields of each layer with their defaults, using the shared point for "drips". */
    private static void fillAnchors(JsonArray layers, @Nullable String shared) {
        // An explicit shared point overrides the one found in the layers; glow layers and fields
        // already present are left alone. Example: a stream without "from", whose default is
        // "drips", gets "x" when the shared point is "x".
        String point = shared != null ? shared : sharedPoint(layers);
        for (JsonElement element : layers) {
            JsonObject layer = element.getAsJsonObject();
            String type = layer.has("type") ? layer.get("type").getAsString() : "";
            if (type.equals("glow")) continue;
            for (FxSchema.Field field : FxSchema.LAYERS.getOrDefault(type, List.of())) {
                if (field.kind() != FxSchema.Kind.ANCHOR || layer.has(field.key())) continue;
                layer.addProperty(field.key(),
                    point != null && field.def().equals("drips") ? point : field.def());
            }
        }
    }

    /** The anchor a layer uses for a given field, falling back to the schema default. Glow has none. */
    @Nullable
    private static String anchorName(JsonObject layer, String key) {
        // An explicit value wins even on a glow; an unknown type or a key that is no anchor field
        // gives null.
        if (layer.has(key)) return layer.get(key).getAsString();
        String type = layer.has("type") ? layer.get("type").getAsString() : "";
        if (type.equals("glow")) return null;
        for (FxSchema.Field field : FxSchema.LAYERS.getOrDefault(type, List.of())) {
            if (field.kind() == FxSchema.Kind.ANCHOR && field.key().equals(key)) return field.def();
        }
        return null;
    }

    /** The one anchor a layer is itself made of; a glow has one only in halo mode. */
    @Nullable
    private static String mainAnchor(JsonObject layer) {
        String type = layer.has("type") ? layer.get("type").getAsString() : "";
        boolean halo = layer.has("mode") && "halo".equals(layer.get("mode").getAsString());
        // Each type has a fixed default name, so a layer without anchor keys still reports its
        // main anchor.
        return switch (type) {
            case "drip", "pool", "seep" -> layer.has("at")
                ? layer.get("at").getAsString() : "drips";
            case "stream" -> layer.has("from") ? layer.get("from").getAsString() : "drips";
            case "emitter" -> layer.has("at") ? layer.get("at").getAsString() : "emit";
            case "beam" -> layer.has("from") ? layer.get("from").getAsString() : "from";
            case "glow" -> halo ? (layer.has("at") ? layer.get("at").getAsString() : "glow") : null;
            default -> null;
        };
    }

    private static boolean skips(JsonObject layer, int index) {
        if (!layer.has("skip")) return false;
        JsonElement listed = layer.get("skip");
        // "skip" may be a single number or an array; non-numeric entries are ignored.
        for (JsonElement e : listed.isJsonArray() ? listed.getAsJsonArray().asList() : List.of(listed)) {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() && e.getAsInt() == index) {
                return true;
            }
        }
        return false;
    }

    private void toggleSkip(int layerIndex, int point) {
        ResourceLocation id = selectedId();
        JsonObject fx = id == null ? null : base(id);
        if (fx == null || layerIndex >= fx.getAsJsonArray("layers").size()) return;
        remember();
        JsonObject layer = fx.getAsJsonArray("layers").get(layerIndex).getAsJsonObject();
        // The new list keeps the other numeric entries and appends the point only if it wasn't
        // skipped before. Example: skip 2, toggling 2 removes the key; toggling 5 gives [2, 5].
        JsonArray next = new JsonArray();
        boolean was = skips(layer, point);
        if (layer.has("skip")) {
            JsonElement listed = layer.get("skip");
            for (JsonElement e : listed.isJsonArray() ? listed.getAsJsonArray().asList() : List.of(listed)) {
                if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() && e.getAsInt() != point) {
                    next.add(e);
                }
            }
        }
        if (!was) next.add(point);
        // An empty result removes the key instead of storing an empty array.
        if (next.isEmpty()) layer.remove("skip");
        else layer.add("skip", next);
        // The definition changed, so it is rescaled before the widgets rebuild.
        rescale(id);
        rebuildWidgets();
    }

    /** Drops a removed point from the skip lists of layers on that anchor and shifts the higher indices down. */
    private void dropSkipPoint(String anchor, int index) {
        ResourceLocation id = selectedId();
        JsonObject fx = id == null ? null : base(id);
        if (fx == null || !fx.has("layers")) return;
        boolean touched = false;
        for (JsonElement element : fx.getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject();
            if (!anchor.equals(mainAnchor(layer)) || !layer.has("skip")) continue;
            JsonElement listed = layer.get("skip");
            JsonArray next = new JsonArray();
            for (JsonElement e : listed.isJsonArray() ? listed.getAsJsonArray().asList() : List.of(listed)) {
                if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) continue;
                int v = e.getAsInt();
                if (v == index) continue;
                // Example: skip [1, 3, 4] with point 3 removed becomes [1, 3]; 3 is dropped and 4
                // shifts down to 3.
                next.add(v > index ? v - 1 : v);
            }
            if (next.isEmpty()) layer.remove("skip");
            else layer.add("skip", next);
            touched = true;
        }
        // Only layers whose main anchor is the removed point's anchor are touched, and rescaling
        // runs only if one of them had a skip key.
        if (touched) rescale(id);
    }

    /** The target anchor of the first enabled beam leaving {@code name}; beams touching derived anchors do not count. */
    @Nullable
    private static String arcTarget(@Nullable JsonObject fx, String name) {
        if (fx == null || !fx.has("layers")) return null;
        for (JsonElement element : fx.getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject();
            if (!"beam".equals(layer.has("type") ? layer.get("type").getAsString() : "")
                || !layer.has("from") || !layer.has("to")
                || (layer.has("off") && layer.get("off").getAsBoolean())) continue;
            String from = layer.get("from").getAsString();
            String to = layer.get("to").getAsString();
            // Self-loop beams are skipped; the first matching beam in layer order decides the
            // target.
            if (from.equals(to) || DERIVED.contains(to) || DERIVED.contains(from)) continue;
            if (name.equals(from)) return to;
        }
        return null;
    }

    /** The arc target reachable from a handle: its own name, or that of any co-located point. */
    @Nullable
    private String arcTargetAt(EffectStudioScreen.Handle h) {
        ResourceLocation id = selectedId();
        if (id == null) return null;
        JsonObject fx = base(id);
        String target = arcTarget(fx, h.name());
        if (target != null) return target;
        for (EffectStudioScreen.Handle other : handles()) {
            // Co-located means within 0.001 on every axis; height handles never count, and the
            // first match in handles() order wins.
            if (other.height()
                || Math.abs(other.x() - h.x()) >= 0.001
                || Math.abs(other.y() - h.y()) >= 0.001
                || Math.abs(other.z() - h.z()) >= 0.001) {
                continue;
            }
            target = arcTarget(fx, other.name());
            if (target != null) return target;
        }
        return null;
    }

}
