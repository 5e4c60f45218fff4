/*
 * Runs an in-game editor screen where effects are placed by clicking on a structure preview and
 * picked again by clicking near where they are drawn. startPlacing turns a preset's layers into an
 * ordered list of steps, each an anchor name with the kind point, area or auto. click fills the
 * current step into pending, and once no clickable step is left, finish measures the auto anchors
 * from the first clicked point, builds and previews the definition, and appends a reference to the
 * session. Anchor coordinates are stored with the controller's position added and are shifted back
 * to preview-local positions whenever they are measured or projected.
 */
package io.sylalio.mods.mm.client.fx.studio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import io.sylalio.mods.mm.client.fx.FxManager;
import io.sylalio.mods.mm.client.structure.GuiStructureRenderer;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.layout.PositionedLayoutPiece;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class EffectStudioScreen extends Screen {

    /**
     * Shared editing state that this screen both reads and writes: the effects list, the selected
     * index, the edited and original definitions, and the dirty flag.
     */
    private final EffectStudio.Session session;

    /** First hit of the effect being placed. */
    @Nullable private BlockHitResult firstHit;
    /** Which face each named point was clicked on — seeds the auto anchors. */
    private final Map<String, Direction> faces = new HashMap<>();
    /** Every anchor the current layers have, in order, as name and kind. */
    private final List<String[]> steps = new ArrayList<>();
    /** The anchors collected for the effect being placed. */
    private final JsonObject pending = new JsonObject();
    /**
     * The view and the model are used without null checks in click, selectAt, move, keyAt, faceOf
     * and auto, so those methods may only run once both have been set.
     */
    @Nullable private GuiStructureRenderer view;
    @Nullable private StructureModel model;
    /**
     * Name of the preset being placed, or null when nothing is being placed; finish sets it back
     * to null.
     */
    @Nullable private String placing;
    /**
     * System.nanoTime of the previous move call, where 0 means there was none, so the first frame
     * moves the camera by nothing.
     */
    private long lastFrame;
    /** Anchors that are only placed on the underside of a block. */
    private final Set<String> undersides = new HashSet<>();
    /**
     * A step name that currentStep returns ahead of every other step, so that further clicks keep
     * appending points to the same anchor.
     */
    @Nullable private String held;
    @Nullable private String adding;
    /**
     * Counts every call to startPlacing.
     */
    private int placingStarts;
    @Nullable private String pickingBlocks;
    /**
     * Insertion order is kept, and the menu counts the selected handle on top of this set.
     */
    private final Set<Pick> group = new LinkedHashSet<>();
    private boolean facePicking;
    private boolean pickingPort;
    private final List<Face> centreFaces = new ArrayList<>();

    private record Handle(String name, int index, double x, double y, double z, boolean height) {}

    /**
     * Anchors that are never clicked, only measured in finish through auto.
     */
    private static final Set<String> AUTO = Set.of("floor", "landing", "sky", "block", "below", "seep_top");
    /**
     * Layer types whose at and from anchors must be clicked on a block's bottom face unless the
     * layer is off.
     */
    private static final Set<String> FALLING = Set.of("drip", "stream", "pool", "seep");
    /** Auto anchors measured per point. */
    private static final Set<String> DERIVED = Set.of("floor", "landing", "sky");

    /**
     * Builds the label for one context-menu entry about handle h; unknown entries fall through to
     * a translation key built from the entry's name.
     */
    private Component menuLabel(String entry, Handle h) {
        if (entry.startsWith("layer:")) {
            ResourceLocation id = selectedId();
            JsonObject fx = id == null ? null : base(id);
            // The entry is "layer:" followed by a layer index, so "layer:2" parses to 2; an index
            // past the end of the layers, or no selected effect, gives "?".
            int index = Integer.parseInt(entry.substring(6));
            if (fx == null || index >= fx.getAsJsonArray("layers").size()) return Component.literal("?");
            JsonObject layer = fx.getAsJsonArray("layers").get(index).getAsJsonObject();
            String name = layer.has("name") ? layer.get("name").getAsString()
                    : pretty(layer.has("type") ? layer.get("type").getAsString() : "?");
            // A tick in green marks a layer that applies to this handle, and a cross in grey marks
            // one that skips it.
            boolean skipped = skips(layer, h.index());
            return Component.literal((skipped ? "\u2717 " : "\u2713 ") + name)
                    .withStyle(skipped ? ChatFormatting.GRAY : ChatFormatting.GREEN);
        }
        if (entry.equals("add_to")) {
            String target = arcTargetAt(h);
            // A null target and the "pillars" target both fall back to the add-pillar label.
            if (target != null && !target.equals("pillars")) {
                return Component.translatable("gui.mm.effect_studio.menu.add_to", pretty(target));
            }
            return Component.translatable("gui.mm.effect_studio.menu.add_pillar");
        }
        // The selected handle counts on top of the rest of the group.
        if (entry.equals("centre") && !group.isEmpty()) {
            return Component.translatable("gui.mm.effect_studio.menu.centre_many", group.size() + 1);
        }
        if (entry.equals("delete") && !group.isEmpty()) {
            return Component.translatable("gui.mm.effect_studio.menu.delete_many", group.size() + 1);
        }
        return Component.translatable("gui.mm.effect_studio.menu." + entry);
    }

    /**
     * Null when the selected index is out of range or the effect has no "fx" field; tryParse also
     * gives null for a malformed id.
     */
    @Nullable private ResourceLocation selectedId() {
        if (session.selected < 0 || session.selected >= session.effects.size()) return null;
        JsonObject e = session.effects.get(session.selected);
        return e.has("fx") ? ResourceLocation.tryParse(e.get("fx").getAsString()) : null;
    }

    private String label(JsonObject effect) {
        ResourceLocation id = effect.has("fx") ? ResourceLocation.tryParse(effect.get("fx").getAsString()) : null;
        // An edited definition wins over the source one, and the id's path is the label when the
        // definition has no name.
        JsonObject def = id == null ? null : session.edited.getOrDefault(id, FxManager.source(id));
        if (def != null && def.has("name")) return pretty(def.get("name").getAsString());
        return id == null ? "?" : id.getPath();
    }

    /**
     * Turns underscores into spaces and capitalises the first letter, so "seep_top" becomes "Seep
     * top"; an empty string comes back unchanged.
     */
    private static String pretty(String name) {
        String s = name.replace('_', ' ');
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Clears every piece of placement state first, so an unfinished earlier placement leaves
     * nothing behind in held, pending or steps.
     */
    private void startPlacing(String preset) {
        placing = preset;
        placingStarts++;
        adding = null;
        pickingPort = false;
        facePicking = false;
        centreFaces.clear();
        updateCentreButtons();
        pickingBlocks = null;
        held = null;
        deselect();
        firstHit = null;
        steps.clear();
        undersides.clear();
        // The keys are copied to an array first so that no entry is removed from the key set while
        // it is being iterated.
        for (String k : pending.keySet().toArray(new String[0])) pending.remove(k);
        // Keeps anchors in first-seen order; with putIfAbsent, an anchor shared by several layers
        // keeps the kind given by its first layer.
        LinkedHashMap<String, String> seen = new LinkedHashMap<>();
        // A deep copy is filled so that the preset's own layers stay as they were.
        JsonArray layers = preset(preset).getAsJsonArray("layers").deepCopy();
        fillAnchors(layers, null);
        for (JsonElement el : layers) {
            JsonObject layer = el.getAsJsonObject();
            String type = layer.has("type") ? layer.get("type").getAsString() : "";
            // A glow that is not a halo is placed on a block rather than at a point.
            boolean pillar = "glow".equals(type) && (!layer.has("mode") || !layer.get("mode").getAsString().equals("halo"));
            // A falling effect that is on hangs from the underside of a block.
            for (String key : new String[] { "at", "from" }) {
                String a = anchorName(layer, key);
                if (FALLING.contains(type) && a != null && (!layer.has("off") || !layer.get("off").getAsBoolean())) undersides.add(a);
            }
            // Auto anchors are filled in at the end, the rest are clicked.
            for (String key : new String[] { "at", "from", "to", "top" }) {
                String a = anchorName(layer, key);
                if (a == null) continue;
                // For example "floor" becomes auto, a non-auto anchor of a non-halo glow becomes
                // area, and anything else becomes point.
                seen.putIfAbsent(a, AUTO.contains(a) ? "auto" : pillar ? "area" : "point");
            }
        }
        seen.forEach((name, kind) -> steps.add(new String[] { name, kind }));
        // With nothing left to click, one point is still asked for.
        if (currentStep() == null) steps.add(0, new String[] { "spot", "point" });
    }

    /**
     * Returns the held step first, then the first non-auto step with no value in pending; null
     * means every clickable step is filled.
     */
    @Nullable private String[] currentStep() {
        for (String[] s : steps) if (s[0].equals(held)) return s;
        for (String[] s : steps) if (!s[1].equals("auto") && !pending.has(s[0])) return s;
        return null;
    }

    /** Fills the current step from a click in the preview. */
    private void click(BlockHitResult hit) {
        String[] step = currentStep();
        if (step == null) return;
        // The controller position is added to clicked points so that stored anchors are in the
        // same frame as the other stored coordinates.
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        if (step[1].equals("area")) {
            // An area step stores the piece key of the clicked block, and a click on a block that
            // is not a piece is ignored.
            String key = keyAt(hit.getBlockPos());
            if (key == null) return;
            pending.addProperty(step[0], key);
        } else {
            // An underside anchor only takes a click on a block's bottom face.
            if (undersides.contains(step[0]) && hit.getDirection() != Direction.DOWN) return;
            Vec3 p = snap(hit);
            // Only the first click of the placement is kept; finish passes its block to auto as
            // the clicked block.
            if (firstHit == null) firstHit = hit;
            faces.put(step[0], hit.getDirection());
            // Stored with the controller's position added.
            appendPoint(pending, step[0], point(p.x + origin.getX(), p.y + origin.getY(), p.z + origin.getZ()));
            // A linked anchor needs at least two points; control keeps adding to the same one.
            boolean more = linkedOf(preset(placing)).contains(step[0]) && pointsOf(pending.get(step[0])).size() < 2;
            held = hasControlDown() || more ? step[0] : null;
        }
        // The placement finishes as soon as no clickable step is left, so a held step only ends
        // when held is cleared.
        if (currentStep() == null) finish();
    }


    /** Picks the effect drawn nearest the cursor, or else one holding the clicked block. */
    private void selectAt(double mx, double my, @Nullable BlockHitResult hit) {
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        String key = hit == null ? null : keyAt(hit.getBlockPos());
        int best = -1;
        // The distance is squared, so this is a reach of 12 screen units from any drawn segment.
        double bestDist = 12.0 * 12.0;
        // A fallback for effects matched by the clicked block instead of by distance; the last
        // matching effect wins.
        int altBest = -1;
        for (int i = 0; i < session.effects.size(); i++) {
            JsonObject e = session.effects.get(i);
            JsonObject anchors = e.has("anchors") && e.get("anchors").isJsonObject() ? e.getAsJsonObject("anchors") : new JsonObject();
            List<double[]> points = new ArrayList<>();
            List<Double> heights = new ArrayList<>();
            for (Map.Entry<String, JsonElement> a : anchors.entrySet()) {
                JsonElement v = a.getValue();
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                    // Numeric anchors are world heights, shifted to preview-local y so they can be
                    // drawn as verticals from each point.
                    heights.add(v.getAsDouble() - origin.getY()); // a numeric one is a height
                } else if (v.isJsonPrimitive() && v.getAsString().equals(key)) {
                    altBest = i; // a block key held has no position
                } else if (v.isJsonObject() && hit != null) {
                    // a block range is matched only by what it covers
                    BlockPos clicked = hit.getBlockPos();
                    for (int[] b : blockList(v)) {
                        if (b[0] - origin.getX() == clicked.getX()
                                && b[1] - origin.getY() == clicked.getY()
                                && b[2] - origin.getZ() == clicked.getZ()) altBest = i;
                    }
                } else if (v.isJsonArray()) {
                    JsonArray arr = v.getAsJsonArray();
                    // A single point is three numbers, not a list of points.
                    boolean one = arr.size() == 3 && arr.get(0).isJsonPrimitive();
                    // A lone point such as [1,2,3] is wrapped so that the loop sees one point
                    // rather than three numbers.
                    for (JsonElement el : one ? List.of(arr) : arr.asList()) {
                        if (!(el.isJsonArray() && el.getAsJsonArray().size() >= 3)) continue;
                        JsonArray p = el.getAsJsonArray();
                        points.add(new double[] { p.get(0).getAsDouble() - origin.getX(),
                            p.get(1).getAsDouble() - origin.getY(), p.get(2).getAsDouble() - origin.getZ() });
                    }
                }
            }
            // Each point, each point down to every height, and every pair of points.
            List<double[][]> segs = new ArrayList<>();
            for (double[] p : points) {
                segs.add(new double[][] { p, p });
                for (double hgt : heights) segs.add(new double[][] { p, { p[0], hgt, p[2] } });
            }
            for (int a = 0; a < points.size(); a++) {
                for (int b = a + 1; b < points.size(); b++) segs.add(new double[][] { points.get(a), points.get(b) });
            }
            for (double[][] s : segs) {
                double[] pa = view.project(s[0][0], s[0][1], s[0][2]);
                double[] pb = view.project(s[1][0], s[1][1], s[1][2]);
                // Segments with an end that cannot be projected are skipped.
                if (pa == null || pb == null) continue;
                double d = distanceToSegment(mx, my, pa, pb);
                if (d < bestDist) { bestDist = d; best = i; }
            }
        }
        if (best < 0) best = altBest;
        if (best >= 0) {
            // deselect runs only when the selection actually changes.
            if (best != session.selected) deselect();
            session.selected = best;
            rebuildWidgets();
        }
    }

    /** Squared distance from (x, y) to the segment from a to b. */
    private static double distanceToSegment(double x, double y, double[] a, double[] b) {
        // The projection parameter t is clamped to 0..1, and a zero-length segment measures to a;
        // for a=(0,0), b=(10,0) and (5,3), t is 0.5 and the result is 9.
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / len));
        double px = a[0] + t * dx - x, py = a[1] + t * dy - y;
        return px * px + py * py;
    }

    private void move() {
        long now = System.nanoTime();
        // The frame time is capped at 0.1 seconds so that a long pause does not throw the camera
        // far in one frame.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
        // While an edit box has focus no keys move the camera, but lastFrame is still updated so
        // no time builds up.
        if (getFocused() instanceof EditBox) return;
        long win = minecraft.getWindow().getWindow();
        // Eight units per second, scaled by the frame time; keys pulling in opposite directions
        // cancel each other out.
        float speed = 8.0f * dt;
        float push = (key(win, GLFW.GLFW_KEY_W) ? speed : 0) - (key(win, GLFW.GLFW_KEY_S) ? speed : 0);
        float side = (key(win, GLFW.GLFW_KEY_D) ? speed : 0) - (key(win, GLFW.GLFW_KEY_A) ? speed : 0);
        float lift = (key(win, GLFW.GLFW_KEY_SPACE) ? speed : 0) - (key(win, GLFW.GLFW_KEY_LEFT_SHIFT) ? speed : 0);
        if (push != 0 || side != 0 || lift != 0) view.fly(push, side, lift, true);
    }

    private static boolean key(long win, int key) {
        return GLFW.glfwGetKey(win, key) == GLFW.GLFW_PRESS;
    }

    /** The piece key at a preview-world position. */
    @Nullable private String keyAt(BlockPos pos) {
        // A linear scan of the positioned pieces; null when no piece sits at pos.
        for (PositionedLayoutPiece p : model.layout().getPositionedPieces()) {
            if (p.pos().equals(pos)) return p.piece().valueId();
        }
        return null;
    }

    private void finish() {
        held = null;
        // The first placed point seeds the auto anchors.
        JsonArray at = null;
        // DOWN is the face used when no point step has a value.
        Direction face = Direction.DOWN;
        // The seed is the first point step in layer order, not necessarily the first one clicked.
        for (String[] s : steps) {
            if (s[1].equals("point") && pending.has(s[0])) {
                at = pending.getAsJsonArray(s[0]);
                face = faces.getOrDefault(s[0], Direction.DOWN);
                break;
            }
        }
        for (String[] s : steps) {
            if (!s[1].equals("auto")) continue;
            JsonElement v = autoAll(s[0], at, face, firstHit == null ? null : firstHit.getBlockPos());
            // A null result leaves that auto anchor out of pending altogether.
            if (v != null) pending.add(s[0], v);
        }
        ResourceLocation id = newEffectId();
        JsonObject chosen = preset(placing);
        // Without a preset the placement is dropped, and pending stays filled until the next
        // startPlacing.
        if (chosen == null) {
            placing = null;
            held = null;
            steps.clear();
            return;
        }
        JsonObject def = chosen.deepCopy();
        fillAnchors(def.getAsJsonArray("layers"), null);
        def.addProperty("name", presetName(placing));
        // Linked anchors are chained point to point in the order they were clicked.
        for (String end : linkedOf(def)) {
            List<int[]> links = new ArrayList<>();
            int n = pointsOf(pending.get(end)).size();
            for (int i = 1; i < n; i++) links.add(new int[] { i - 1, i });
            setLinks(def, end, links);
        }
        try {
            FxManager.preview(id, def);
        } catch (Exception e) {
            placing = null;
            steps.clear();
            return;
        }
        remember();
        session.edited.put(id, def);

        JsonObject ref = new JsonObject();
        ref.addProperty("fx", id.toString());
        // A copy is stored so that the next startPlacing, which empties pending, does not change
        // the saved anchors.
        ref.add("anchors", pending.deepCopy());
        session.effects.add(ref);
        session.selected = session.effects.size() - 1;
        session.dirty = true;
        placing = null;
        steps.clear();
        rebuildWidgets();
    }

    /**
     * For example, a hit at x=3.97 on the top face of block 3 rounds to 4.0 and is clamped to
     * 3.9375; the coordinate on the face's own axis is left unclamped so the point stays on that
     * face.
     */
    private static Vec3 snap(BlockHitResult hit) {
        Vec3 p = hit.getLocation();
        // 16ths, and kept inside the clicked block along the face's plane.
        double x = Math.round(p.x * 16.0) / 16.0, y = Math.round(p.y * 16.0) / 16.0, z = Math.round(p.z * 16.0) / 16.0;
        Direction.Axis axis = hit.getDirection().getAxis();
        BlockPos block = hit.getBlockPos();
        return new Vec3(
                axis == Direction.Axis.X ? x : inset(x, block.getX()),
                axis == Direction.Axis.Y ? y : inset(y, block.getY()),
                axis == Direction.Axis.Z ? z : inset(z, block.getZ()));
    }

    /**
     * Keeps v at least 1/16 inside the block on each side.
     */
    private static double inset(double v, int block) {
        return Math.max(block + 0.0625, Math.min(block + 0.9375, v));
    }

    /**
     * Rounds again to 16ths, so stored values stay on the 1/16 grid after the integer controller
     * offset is added.
     */
    private static JsonArray point(double x, double y, double z) {
        JsonArray a = new JsonArray();
        a.add(Math.round(x * 16.0) / 16.0);
        a.add(Math.round(y * 16.0) / 16.0);
        a.add(Math.round(z * 16.0) / 16.0);
        return a;
    }

    /** The definition as it was first seen, kept from the first call on. */
    @Nullable private JsonObject base(ResourceLocation id) {
        JsonObject cached = session.edited.getOrDefault(id, FxManager.source(id));
        if (cached == null) return null;
        return session.originals.computeIfAbsent(id, k -> cached.deepCopy());
    }

    /** The face a point sits on, worked out from the blocks beside it. */
    private Direction faceOf(double[] p) {
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        BlockAndTintGetter level = view.previewWorld();
        double x = p[0] - origin.getX(), y = p[1] - origin.getY(), z = p[2] - origin.getZ();
        int gy = (int) Math.floor(y);
        // On a block boundary with one solid side, the point faces away from it.
        if (x == Math.floor(x)) {
            int gz = (int) Math.floor(z);
            boolean before = !level.getBlockState(new BlockPos((int) x - 1, gy, gz)).isAir();
            boolean after = !level.getBlockState(new BlockPos((int) x, gy, gz)).isAir();
            if (before != after) return before ? Direction.EAST : Direction.WEST;
        }
        if (z == Math.floor(z)) {
            int gx = (int) Math.floor(x);
            boolean behind = !level.getBlockState(new BlockPos(gx, gy, (int) z - 1)).isAir();
            boolean front = !level.getBlockState(new BlockPos(gx, gy, (int) z)).isAir();
            if (behind != front) return behind ? Direction.SOUTH : Direction.NORTH;
        }
        return Direction.DOWN;
    }

    /** An auto anchor for the source's points, one value per point where the kind calls for it. */
    @Nullable private JsonElement autoAll(String kind, @Nullable JsonElement at, @Nullable Direction face, @Nullable BlockPos hit) {
        List<double[]> anchors = pointsOf(at);
        // With no points, the anchor is measured from the centre of the controller's column.
        if (anchors.isEmpty()) return auto(kind, null, face == null ? Direction.DOWN : face, hit);
        // Only these kinds get one value per point; every other kind is measured once, from the
        // first point.
        boolean perPoint = DERIVED.contains(kind) || kind.equals("seep_top");
        if (anchors.size() == 1 || !perPoint) {
            double[] p = anchors.get(0);
            return auto(kind, point(p[0], p[1], p[2]), face == null ? faceOf(p) : face, hit);
        }
        JsonArray out = new JsonArray();
        Double uniform = null;
        boolean varies = false;
        for (double[] p : anchors) {
            // Per-point measuring ignores the clicked block and works each point's face out from
            // the blocks beside it.
            JsonElement v = auto(kind, point(p[0], p[1], p[2]), faceOf(p), null);
            // If any point has no value, the whole anchor has none.
            if (v == null) return null;
            if (kind.equals("floor") || kind.equals("seep_top")) {
                double y = v.getAsDouble();
                varies |= uniform != null && Math.abs(uniform - y) > 1e-6;
                uniform = uniform == null ? y : uniform;
                JsonArray pt = new JsonArray();
                pt.add(p[0]); pt.add(y); pt.add(p[2]);
                out.add(pt);
            } else {
                out.add(v);
            }
        }
        // One height for all of the points stays a single height.
        return kind.equals("floor") || kind.equals("seep_top") ? varies ? out : new JsonPrimitive(uniform) : out;
    }

    /** Works out the value of an auto anchor from a source point. */
    @Nullable private JsonElement auto(String kind, @Nullable JsonArray at, Direction face, @Nullable BlockPos hit) {
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        // With no source point, the centre of the controller's column at the controller's height
        // is used.
        double sx = at == null ? origin.getX() + 0.5 : at.get(0).getAsDouble();
        double sy = at == null ? origin.getY() : at.get(1).getAsDouble();
        double sz = at == null ? origin.getZ() + 0.5 : at.get(2).getAsDouble();
        // Nudged off the face, into the column in front of it.
        int gx = (int) Math.floor(sx - origin.getX() + face.getStepX() * 0.01);
        int gz = (int) Math.floor(sz - origin.getZ() + face.getStepZ() * 0.01);
        double controllerY = origin.getY();
        double here = sy - controllerY;
        BlockAndTintGetter level = view.previewWorld();
        // Cast straight down from the point.
        double cx = sx - origin.getX() + face.getStepX() * 0.01;
        double cz = sz - origin.getZ() + face.getStepZ() * 0.01;
        double yLocal = sy - controllerY;
        // Used when nothing is found below within 64 blocks.
        double groundWorld = sy - 4;
        int groundBlock = (int) Math.floor(groundWorld - controllerY) - 1;
        // Scans down one block at a time from just below the point, skipping air.
        for (int y = (int) Math.floor(yLocal - 1e-3); y >= (int) yLocal - 64; y--) {
            BlockPos p = new BlockPos(gx, y, gz);
            BlockState s = level.getBlockState(p);
            if (s.isAir()) continue;
            VoxelShape shape = s.getShape(level, p);
            // A non-air block with an empty shape is treated as a full block so the ray still
            // stops on it.
            if (shape.isEmpty()) shape = Shapes.block();
            // The ray starts just above the block, or at the point when that is lower, so the
            // block's top surface is the height found.
            BlockHitResult r = shape.clip(new Vec3(cx, Math.min(yLocal - 1e-3, y + 1.01), cz), new Vec3(cx, y, cz), p);
            if (r != null) {
                groundWorld = r.getLocation().y + controllerY;
                groundBlock = y;
                break;
            }
        }
        // Without a clicked block, the one behind the face.
        BlockPos block = hit;
        if (block == null) {
            // Nudging against the face normal picks the block the point lies on.
            block = new BlockPos((int) Math.floor(sx - origin.getX() - face.getStepX() * 0.01),
                    (int) Math.floor(sy - origin.getY() - face.getStepY() * 0.01),
                    (int) Math.floor(sz - origin.getZ() - face.getStepZ() * 0.01));
        }
        String hitKey = null;
        if (kind.equals("block")) {
            hitKey = keyAt(block);
            // Otherwise any block the point touches.
            for (Direction d : Direction.values()) {
                if (hitKey != null) break;
                hitKey = keyAt(new BlockPos((int) Math.floor(sx - origin.getX() - d.getStepX() * 0.01),
                                            (int) Math.floor(sy - origin.getY() - d.getStepY() * 0.01),
                                            (int) Math.floor(sz - origin.getZ() - d.getStepZ() * 0.01)));
            }
        }
        return switch (kind) {
            case "floor" -> new JsonPrimitive(groundWorld);
            case "landing" -> point(sx, groundWorld, sz);
            case "sky" -> point(sx, sy + 12, sz);
            case "block", "below" -> {
                // "below" is the piece key of the block the ground was found on, and either kind
                // gives no value when there is no piece.
                String key = kind.equals("below") ? keyAt(new BlockPos(gx, groundBlock, gz)) : hitKey;
                yield key == null ? null : new JsonPrimitive(key);
            }
            // The first open block above the point, at most 16 up.
            case "seep_top" -> {
                // Climbs up through non-air blocks from the point's own cell and stops at the
                // first air block, or after 16 steps, returning a world height.
                int py = (int) Math.floor(here + 1e-3);
                int limit = py + 16;
                while (py < limit && !level.getBlockState(new BlockPos(gx, py, gz)).isAir()) py++;
                yield new JsonPrimitive(py + origin.getY());
            }
            default -> null;
        };
    }

    /** Sets or clears a layer's off flag. */
    private static void setOff(JsonObject layer, boolean off) {
        // Removes the key instead of setting it false, so a layer that is on carries no "off"
        // field.
        if (off) layer.addProperty("off", true); else layer.remove("off");
    }

}
