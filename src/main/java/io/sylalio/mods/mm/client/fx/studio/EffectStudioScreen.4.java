/*
 * Edits the anchor JSON of the selected effect: spot point lists, index-based arcs between the
 * points of one family, and block lists for glow layers. buildSpotRows turns the anchors and
 * layers into scrollable rows of labels and buttons, and each button handler changes the JSON in
 * place, sets session.dirty and calls rebuildWidgets so the rows are rebuilt from the new data.
 * The interaction modes are held in separate fields: adding/linkFrom for linking,
 * pickingBlocks/pickingFor for block picking, placing, and the newSpot fields for a fresh spot.
 * Each entry point clears the other modes before setting its own, so at most one is active. Arcs
 * name points by index in the anchor's point list, so a point removal has to renumber them through
 * dropPoint.
 */
package io.sylalio.mods.mm.client.fx.studio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.layout.PositionedLayoutPiece;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class EffectStudioScreen extends Screen {

    private final EffectStudio.Session session;

    /**
     * Cleared every time a mode starts or a row is picked plainly.
     */
    private final List<String[]> steps = new ArrayList<>();

    @Nullable
    private StructureModel model;
    @Nullable
    private String placing;

    @Nullable
    private String held;
    /**
     * Layer types whose "at" and "from" anchors undersidesOf collects.
     */
    private static final Set<String> FALLING = Set.of("drip", "stream", "pool", "seep");
    /**
     * Anchor names that the spot list leaves out.
     */
    private static final Set<String> DERIVED = Set.of("floor", "landing", "sky");
    /**
     * Points that only measure a height. The anchors list does not show them as rows.
     */
    private static final Pattern OWN_HEIGHT_PLACEHOLDER_UNUSED = null;
    /**
     * Together with OWN_HEIGHT matches, these names are kept out of spotNames even when they hold
     * arrays.
     */
    private static final Set<String> VERTICAL = Set.of("floor", "seep_top");
    /**
     * Per-spot height anchors: {@code x_spot_floor}, {@code x_spot_0_floor}, ...
     */
    private static final Pattern OWN_HEIGHT = Pattern.compile(".+_spot(_\\d+)?_(floor|top)");
    /**
     * Cycled by spot position: the seventh spot (i = 6) gets 6 % 6 = 0, the first color again.
     */
    private static final int[] SPOT_COLORS = {-12525313, -12224, -40768, -12910726, -34278, -6274817};
    @Nullable
    private String adding;
    /**
     * Row order and colors follow this list's order.
     */
    private final List<String> spots = new ArrayList<>();
    /**
     * Index of the first visible row, clamped by buildSpotRows to the range 0..spotScrollMax.
     */
    private int spotScroll;

    private int spotScrollMax;
    @Nullable
    private String newSpot;
    /**
     * -1 until startNewSpot records a layer.
     */
    private int newSpotLayer = -1;
    @Nullable
    private String newSpotKey;
    @Nullable
    private JsonElement newSpotPrevious;

    @Nullable
    private JsonObject newSpotEffect;

    @Nullable
    private ResourceLocation newSpotId;
    /**
     * Labels for the visible rows, each as x, y, text and color.
     */
    private final List<Object[]> rowLabels = new ArrayList<>();
    @Nullable
    private String handleName;
    /**
     * Only read together with handleName; startLinking uses it when handleName names the family
     * being linked.
     */
    private int handleIndex;

    /**
     * Start point index for the next arc; -1 means none, which linking() treats as not linking.
     */
    private int linkFrom = -1;

    @Nullable
    private String pickingBlocks;
    /**
     * Set to session.selected when picking starts; -1 when no pick has begun.
     */
    private int pickingFor = -1;

    private record Handle(String name, int index, double x, double y, double z, boolean height) {
    }

    /**
     * Every row is first built as a Runnable so the total count is known for scrolling; afterwards
     * only the rows inside the window run and create widgets. The order is: per spot a header, one
     * row per point, then an arcs header and one row per link when it is an arc family with links;
     * glow block rows come last.
     */
    private void buildSpotRows(int px, int top) {
        JsonObject anchors = selectedAnchors();
        JsonObject fx = base(selectedId());
        // Only a beam that writes to the same name it reads from is an arc family.
        Set<String> linked = linkedOf(fx);
        ArrayList<Runnable[]> rows = new ArrayList<>();
        int right = px + 130;
        for (int i = 0; i < spots.size(); i++) {
            String spot = spots.get(i);
            int color = SPOT_COLORS[i % SPOT_COLORS.length];
            boolean arcs = linked.contains(spot);
            List<double[]> points = pointsOf(anchors.get(spot));
            // Arcs are read only for arc families; other spots get an empty list, so their point
            // rows show no arrow.
            List<int[]> links = arcs ? linksOf(fx, spot) : List.of();
            int headerIndex = rows.size();
            int rowColor = color;
            rows.add(new Runnable[]{() -> {
                int ry = rowY(headerIndex, top);
                rowLabels.add(new Object[]{px, ry + 3, font.plainSubstrByWidth(pretty(spot), 110), rowColor});
                // Only ordinary spots get a header "+"; arc families add points through each
                // point's link button. Pressing "+" again on the same spot sets adding back to
                // null.
                if (!arcs) {
                    smallButton(right - 14, ry, 14, Component.literal("+"), "add", () -> {
                        adding = adding != null && adding.equals(spot) ? null : spot;
                        pickingBlocks = null;
                        linkFrom = -1;
                        deselect();
                        placing = null;
                        steps.clear();
                        rebuildWidgets();
                    });
                }
            }});
            // One row per point, with link and remove buttons.
            for (int j = 0; j < points.size(); j++) {
                int index = j;
                int rowIndex = rows.size();
                rows.add(new Runnable[]{() -> {
                    int ry = rowY(rowIndex, top);
                    StringBuilder neighbours = new StringBuilder();
                    for (int[] l : links) {
                        // Only arcs that start at this point are listed. With links [[0,2]], point
                        // 1 shows "→ 3" and point 3 shows "→ -".
                        int other = l[0] == index ? l[1] : -1;
                        if (other >= 0) {
                            neighbours.append(neighbours.isEmpty() ? "" : ", ").append(other + 1);
                        }
                    }
                    boolean selected = isSelected(spot, index);
                    boolean from = spot.equals(adding) && index == linkFrom;
                    String text = (selected ? "> " : "")
                            + Component.translatable("gui.mm.effect_studio.point", index + 1).getString()
                            + (arcs ? " → " + (neighbours.isEmpty() ? "-" : neighbours) : "");
                    // Arc rows reserve 32 px for the link and remove buttons; other rows reserve
                    // 16 px for remove alone.
                    int width = 130 - (arcs ? 32 : 16);
                    smallButton(px, ry, width,
                            Component.literal(font.plainSubstrByWidth(text, width - 6))
                                    .withStyle(from ? ChatFormatting.YELLOW : ChatFormatting.WHITE), null,
                            () -> pickRow(spot, index));
                    if (arcs) {
                        smallButton(right - 30, ry, 14, Component.literal("+"), "link", () -> {
                            selectOnly(spot, index);
                            startLinking(spot);
                            rebuildWidgets();
                        });
                    }
                    // No remove button on a lone point, so this row never empties a spot.
                    if (points.size() > 1) {
                        smallButton(right - 14, ry, 14, Component.literal("-"), "remove", () -> {
                            Handle h = findHandle(spot, index);
                            if (h != null) {
                                deleteHandle(h);
                            }
                        });
                    }
                }});
            }
            if (arcs && !links.isEmpty()) {
                int arcsHeader = rows.size();
                rows.add(new Runnable[]{() -> rowLabels.add(new Object[]{px + 4, rowY(arcsHeader, top) + 3,
                        Component.translatable("gui.mm.effect_studio.arcs").getString(), 0xFFA0A0A0})});
                for (int[] l : links) {
                    int a = l[0];
                    int b = l[1];
                    int rowIndex = rows.size();
                    rows.add(new Runnable[]{() -> {
                        int ry = rowY(rowIndex, top);
                        // Stored indices are 0-based; the label adds 1 to each.
                        rowLabels.add(new Object[]{px + 8, ry + 3, a + 1 + " — " + (b + 1), rowColor});
                        smallButton(right - 14, ry, 14, Component.literal("x"), "unlink_one",
                                () -> removeLink(spot, a, b));
                    }});
                }
            }
        }
        // Glow anchors that name a block key or hold a block list get a row for picking blocks.
        for (String glow : glowAnchors(fx)) {
            JsonElement anchorValue = anchors.get(glow);
            // A string value is a block key and an object with "blocks" is a block list; any other
            // shape gets no row.
            boolean keyed = anchorValue != null && anchorValue.isJsonPrimitive() && anchorValue.getAsJsonPrimitive().isString();
            boolean listed = anchorValue != null && anchorValue.isJsonObject() && anchorValue.getAsJsonObject().has("blocks");
            if (!keyed && !listed) {
                continue;
            }
            int rowIndex = rows.size();
            rows.add(new Runnable[]{() -> {
                int ry = rowY(rowIndex, top);
                JsonElement value = anchors.get(glow);
                String status = value.isJsonPrimitive()
                        ? Component.translatable("gui.mm.effect_studio.blocks.all", value.getAsString()).getString()
                        : Component.translatable("gui.mm.effect_studio.blocks.count", blockList(value).size()).getString();
                boolean picking = glow.equals(pickingBlocks);
                rowLabels.add(new Object[]{px, ry + 3,
                        font.plainSubstrByWidth(picking ? status : pretty(glow) + ": " + status, 130 - (picking ? 78 : 40)),
                        0xFFFFE080});
                if (picking) {
                    smallButtonTip(right - 74, ry, 36, Component.translatable("gui.mm.effect_studio.blocks.clear"),
                            "blocks.clear_tip", () -> {
                                if (blockList(anchors.get(glow)).isEmpty()) {
                                    return; // Clearing an empty list is nothing worth remembering.
                                }
                                remember();
                                anchors.add(glow, blockJson(List.of()));
                                session.dirty = true;
                                rebuildWidgets();
                            });
                }
                smallButtonTip(right - 36, ry, 36,
                        Component.translatable(picking ? "gui.mm.effect_studio.blocks.done" : "gui.mm.effect_studio.blocks.pick"),
                        "blocks.pick_tip", () -> {
                            if (picking) {
                                // Ending the pick leaves the list as it is.
                                pickingBlocks = null; // what is already gathered is kept
                            } else {
                                startPickingBlocks(glow);
                            }
                            rebuildWidgets();
                        });
            }});
        }
        // Rows are 16 px tall. For example, height 240 and top 40 give (240 - 8 - 40) / 16 = 12
        // rows, and 20 rows then allow a scroll of up to 8; there is always at least 1 row.
        int visible = Math.max(1, (height - 8 - top) / 16);
        spotScrollMax = Math.max(0, rows.size() - visible);
        // Clamps again because the row count may have shrunk since the last scroll.
        spotScroll = Math.max(0, Math.min(spotScroll, spotScrollMax));
        for (int r = spotScroll; r < rows.size() && r < spotScroll + visible; r++) {
            rows.get(r)[0].run();
        }
    }

    /**
     * Anchors of the enabled glow layers that are not halos.
     */
    private static Set<String> glowAnchors(@Nullable JsonObject fx) {
        // Keeps layer order and merges duplicate names. A glow layer without "at" reads the "glow"
        // anchor, and one with "off" true is left out.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (fx == null || !fx.has("layers")) {
            return result;
        }
        for (JsonElement element : fx.getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject();
            boolean halo = layer.has("mode") && "halo".equals(layer.get("mode").getAsString());
            if ("glow".equals(layer.has("type") ? layer.get("type").getAsString() : "") && !halo
                    && (!layer.has("off") || !layer.get("off").getAsBoolean())) {
                result.add(layer.has("at") ? layer.get("at").getAsString() : "glow");
            }
        }
        return result;
    }

    /**
     * Block positions stored in an anchor, as {@code [x, y, z]} triples.
     */
    private static List<int[]> blockList(@Nullable JsonElement value) {
        // Gives an empty list for null, string keys and objects without "blocks". Each entry must
        // be an array of at least three integers.
        ArrayList<int[]> result = new ArrayList<>();
        if (value == null || !value.isJsonObject() || !value.getAsJsonObject().has("blocks")) {
            return result;
        }
        for (JsonElement entry : value.getAsJsonObject().getAsJsonArray("blocks")) {
            JsonArray b = entry.getAsJsonArray();
            result.add(new int[]{b.get(0).getAsInt(), b.get(1).getAsInt(), b.get(2).getAsInt()});
        }
        return result;
    }

    /**
     * Inverse of blockList. An empty list still gives {"blocks": []}, which counts as a listed
     * anchor and keeps its row.
     */
    private static JsonObject blockJson(List<int[]> blocks) {
        JsonArray list = new JsonArray();
        for (int[] b : blocks) {
            JsonArray array = new JsonArray();
            array.add(b[0]);
            array.add(b[1]);
            array.add(b[2]);
            list.add(array);
        }
        JsonObject holder = new JsonObject();
        holder.add("blocks", list);
        return holder;
    }

    /**
     * Starts picking blocks for an anchor, first turning a block key into the list of blocks that match it.
     */
    private void startPickingBlocks(String name) {
        JsonObject anchors = selectedAnchors();
        JsonElement value = anchors.get(name);
        // Only a string key is expanded. An existing block list is picked from as it is.
        if (value != null && value.isJsonPrimitive()) {
            remember();
            // Pre-fill with the blocks that match the key.
            BlockPos origin = model.layout().getCharGrid().getControllerPos();
            ArrayList<int[]> blocks = new ArrayList<>();
            for (PositionedLayoutPiece piece : model.layout().getPositionedPieces()) {
                if (value.getAsString().equals(piece.piece().valueId())) {
                    blocks.add(new int[]{
                            piece.pos().getX() + origin.getX(),
                            piece.pos().getY() + origin.getY(),
                            piece.pos().getZ() + origin.getZ()});
                }
            }
            anchors.add(name, blockJson(blocks));
            session.dirty = true;
        }
        pickingBlocks = name;
        pickingFor = session.selected;
        placing = null;
        adding = null;
        linkFrom = -1;
        deselect();
        steps.clear();
    }

    /**
     * Adds or removes one block from the anchor being picked.
     */
    private void toggleBlock(BlockPos pos) {
        // Any mismatched state ends picking instead of editing the wrong data.
        if (pickingBlocks == null || selectedId() == null) {
            pickingBlocks = null;
            return;
        }
        JsonObject anchors = selectedAnchors();
        // A key that has not been expanded into a list also ends picking.
        if (!anchors.has(pickingBlocks) || !anchors.get(pickingBlocks).isJsonObject()) {
            pickingBlocks = null;
            return;
        }
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        int[] cell = {pos.getX() + origin.getX(), pos.getY() + origin.getY(), pos.getZ() + origin.getZ()};
        List<int[]> blocks = blockList(anchors.get(pickingBlocks));
        remember();
        // Toggles: a present cell is removed, otherwise it is added. Duplicate entries of the cell
        // are all removed at once.
        if (!blocks.removeIf(b -> b[0] == cell[0] && b[1] == cell[1] && b[2] == cell[2])) {
            blocks.add(cell);
        }
        anchors.add(pickingBlocks, blockJson(blocks));
        session.dirty = true;
        rebuildWidgets();
    }

    private int rowY(int row, int top) {
        // Row 5 with scroll 2 and top 40 gives 40 + 3 * 16 = 88. Rows above the scroll would land
        // above top, but those rows are never run.
        return top + (row - spotScroll) * 16;
    }

    @Nullable
    private Handle findHandle(String name, int index) {
        for (Handle h : handles()) {
            if (h.name().equals(name) && h.index() == index) {
                return h;
            }
        }
        return null;
    }

    /**
     * Links to a point while linking, extends the selection with ctrl, or else selects the point alone.
     */
    private void pickRow(String name, int index) {
        // While linking, a click on another point of the family adds an arc; a click on the start
        // point does nothing. Either way the selection stays unchanged.
        if (name.equals(adding) && linking()) {
            Handle target = findHandle(name, index);
            if (target != null && index != linkFrom) {
                connect(target);
            }
            return;
        }
        // Extend the selection. Only once something is already selected, so a first ctrl-modded
        // click still does something sensible instead of doing nothing.
        Handle row = findHandle(name, index);
        // Ctrl-extend only applies when no mode is active.
        if (Screen.hasControlDown() && handleName != null && row != null && adding == null && placing == null && pickingBlocks == null) {
            toggleSelect(row);
            rebuildWidgets();
            return;
        }
        // A plain click leaves every mode and selects just this point.
        adding = null;
        linkFrom = -1;
        pickingBlocks = null;
        placing = null;
        held = null;
        steps.clear();
        selectOnly(name, index);
        rebuildWidgets();
    }

    // --- anchors -------------------------------------------------------

    private void removeLink(String name, int a, int b) {
        remember();
        // Matches the stored direction only; each row passes the pair exactly as read.
        editLinks(name, links -> links.removeIf(l -> l[0] == a && l[1] == b));
        rebuildWidgets();
    }

    private JsonObject selectedAnchors() {
        // A missing or non-object "anchors" value is replaced with an empty object, so callers can
        // always write into the result. session.selected must be a valid index.
        JsonObject effect = session.effects.get(session.selected);
        if (!effect.has("anchors") || !effect.get("anchors").isJsonObject()) {
            effect.add("anchors", new JsonObject());
        }
        return effect.getAsJsonObject("anchors");
    }

    private static boolean vertical(String name) {
        return VERTICAL.contains(name) || OWN_HEIGHT.matcher(name).matches();
    }

    private static List<String> spotNames(JsonObject anchors) {
        ArrayList<String> names = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : anchors.entrySet()) {
            // Only array values count; order follows the object's entry order.
            if (entry.getValue().isJsonArray() && !DERIVED.contains(entry.getKey()) && !vertical(entry.getKey())) {
                names.add(entry.getKey());
            }
        }
        return names;
    }

    private static List<double[]> pointsOf(@Nullable JsonElement element) {
        ArrayList<double[]> result = new ArrayList<>();
        if (element == null || !element.isJsonArray()) {
            return result;
        }
        JsonArray list = element.getAsJsonArray();
        // [x,y,z] or [[x,y,z], [x,y,z]]
        if (list.size() == 3 && list.get(0).isJsonPrimitive()) {
            result.add(new double[]{list.get(0).getAsDouble(), list.get(1).getAsDouble(), list.get(2).getAsDouble()});
            return result;
        }
        for (JsonElement e : list) {
            // Entries that are not three-element arrays are skipped, and they are dropped when the
            // list is written back.
            if (e.isJsonArray() && e.getAsJsonArray().size() == 3) {
                JsonArray a = e.getAsJsonArray();
                result.add(new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()});
            }
        }
        return result;
    }

    private static JsonElement pointsJson(List<double[]> points) {
        // Writes one point flat, matching pointsOf; zero points give an empty array.
        if (points.size() == 1) {
            return point(points.get(0)[0], points.get(0)[1], points.get(0)[2]);
        }
        JsonArray list = new JsonArray();
        for (double[] p : points) {
            list.add(point(p[0], p[1], p[2]));
        }
        return list;
    }

    private static void appendPoint(JsonObject anchors, String name, JsonArray point) {
        List<double[]> points = pointsOf(anchors.get(name));
        double[] next = {point.get(0).getAsDouble(), point.get(1).getAsDouble(), point.get(2).getAsDouble()};
        // A point within 0.001 of an existing one is not added, but the anchor is still rewritten.
        if (!contains(points, next)) {
            points.add(next);
        }
        anchors.add(name, pointsJson(points));
    }

    private static boolean contains(List<double[]> points, double[] p) {
        for (double[] q : points) {
            // For example, [1, 2, 3.0005] counts as [1, 2, 3], while [1, 2, 3.002] does not.
            if (Math.abs(q[0] - p[0]) < 0.001 && Math.abs(q[1] - p[1]) < 0.001 && Math.abs(q[2] - p[2]) < 0.001) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static String sourceName(JsonObject anchors) {
        // Prefers the anchor named "spot" when it holds an array; otherwise takes the first spot
        // name, or null if there is none.
        if (anchors.has("spot") && anchors.get("spot").isJsonArray()) {
            return "spot";
        }
        List<String> names = spotNames(anchors);
        return names.isEmpty() ? null : names.get(0);
    }

    /**
     * Anchors read by the enabled falling layers.
     */
    private Set<String> undersidesOf(JsonObject fx) {
        HashSet<String> result = new HashSet<>();
        if (fx == null || !fx.has("layers")) {
            return result;
        }
        for (JsonElement element : fx.getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject();
            String type = layer.has("type") ? layer.get("type").getAsString() : "";
            // A layer without "type" reads as "", which is never in FALLING.
            if (FALLING.contains(type) && (!layer.has("off") || !layer.get("off").getAsBoolean())) {
                for (String key : new String[]{"at", "from"}) {
                    if (layer.has(key)) {
                        result.add(layer.get(key).getAsString());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Anchors that a beam with links both reads from and writes to.
     */
    private static Set<String> linkedOf(@Nullable JsonObject fx) {
        java.util.HashSet<String> result = new java.util.HashSet<>();
        if (fx == null || !fx.has("layers")) {
            return result;
        }
        for (JsonElement element : fx.getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject();
            // Only a beam layer with links whose "from" and "to" name the same anchor counts.
            if ("beam".equals(layer.has("type") ? layer.get("type").getAsString() : "") && layer.has("links")
                    && layer.has("from") && layer.has("to")
                    && layer.get("from").getAsString().equals(layer.get("to").getAsString())) {
                result.add(layer.get("from").getAsString());
            }
        }
        return result;
    }

    /**
     * The arcs of one family, as [a, b] pairs, read from the first layer with links that names the
     * family; both flat and paired lists are read.
     */
    private static List<int[]> linksOf(@Nullable JsonObject fx, String name) {
        ArrayList<int[]> result = new ArrayList<>();
        if (fx == null || !fx.has("layers")) {
            return result;
        }
        for (JsonElement element : fx.getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject();
            if (!layer.has("links") || !layer.has("from") || !name.equals(layer.get("from").getAsString())
                    || !layer.has("to") || !name.equals(layer.get("to").getAsString())) {
                continue;
            }
            JsonArray list = layer.getAsJsonArray("links");
            // A flat list is read two values at a time: [0,1,1,2] gives [0,1] and [1,2], and an
            // odd tail is ignored, so [0,1,2] gives only [0,1]. An empty list yields nothing.
            boolean flat = !list.isEmpty() && list.get(0).isJsonPrimitive();
            for (int i = 0; i < list.size(); i++) {
                if (flat) {
                    if (i + 1 < list.size()) {
                        result.add(new int[]{list.get(i).getAsInt(), list.get(i + 1).getAsInt()});
                    }
                    i++;
                } else {
                    JsonArray pair = list.get(i).getAsJsonArray();
                    if (pair.size() == 2) {
                        result.add(new int[]{pair.get(0).getAsInt(), pair.get(1).getAsInt()});
                    }
                }
            }
            // Only the first matching layer is read. Unlike linkedOf, the layer type is not
            // checked here.
            return result;
        }
        return result;
    }

    private static void setLinks(JsonObject fx, String name, List<int[]> links) {
        // Rewrites every matching layer, always as pairs, so a flat list turns into pairs on its
        // first edit.
        for (JsonElement element : fx.getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject();
            if (!layer.has("links") || !layer.has("from") || !name.equals(layer.get("from").getAsString())
                    || !layer.has("to") || !name.equals(layer.get("to").getAsString())) {
                continue;
            }
            JsonArray list = new JsonArray();
            for (int[] link : links) {
                JsonArray pair = new JsonArray();
                pair.add(link[0]);
                pair.add(link[1]);
                list.add(pair);
            }
            layer.add("links", list);
        }
    }

    private void editLinks(String name, Consumer<List<int[]>> change) {
        ResourceLocation id = selectedId();
        JsonObject fx = id == null ? null : base(id);
        // A no-op unless the name is a linked family, so link, dropPoint and unlink do nothing for
        // ordinary spots.
        if (fx == null || !linkedOf(fx).contains(name)) {
            return;
        }
        List<int[]> links = linksOf(fx, name);
        change.accept(links);
        setLinks(fx, name, links);
        rescale(id);
    }

    private void link(String name, int from, int to) {
        editLinks(name, links -> {
            // Self-links and negative indices are ignored, and a pair already present in either
            // direction is not added again.
            if (from == to || from < 0 || to < 0) {
                return;
            }
            for (int[] l : links) {
                if (l[0] == from && l[1] == to || l[0] == to && l[1] == from) {
                    return;
                }
            }
            links.add(new int[]{from, to});
        });
    }

    private void dropPoint(String name, int index) {
        editLinks(name, links -> {
            // Keeps arcs aligned with point indices after a removal. Dropping 2 from
            // [[0,2],[2,3],[1,3]] removes the first two and then shifts [1,3] to [1,2].
            links.removeIf(l -> l[0] == index || l[1] == index);
            for (int[] l : links) {
                if (l[0] > index) {
                    l[0]--;
                }
                if (l[1] > index) {
                    l[1]--;
                }
            }
        });
    }

    private void unlink(Handle h) {
        remember();
        // Removes every arc touching the point but renumbers nothing, unlike dropPoint.
        editLinks(h.name(), links -> links.removeIf(l -> l[0] == h.index() || l[1] == h.index()));
    }

    private void startLinking(String name) {
        pickingBlocks = null;
        int count = pointsOf(selectedAnchors().get(name)).size();
        adding = name;
        // The selected point leads when it belongs to this family; otherwise the last point does.
        linkFrom = name.equals(handleName) && handleIndex < count ? handleIndex : count - 1;
        deselect();
        placing = null;
        steps.clear();
    }

    /**
     * Whether a linked family is being linked from a point that still exists.
     */
    private boolean linking() {
        ResourceLocation id = selectedId();
        // Also checks that linkFrom is still below the point count, since points can be deleted
        // while linking.
        return adding != null && linkFrom >= 0 && id != null && linkedOf(base(id)).contains(adding)
                && linkFrom < pointsOf(selectedAnchors().get(adding)).size();
    }

    private void connect(Handle target) {
        // Guards against a direct call with no family or with the start point itself.
        if (adding == null || target.index() == linkFrom) {
            return;
        }
        remember();
        link(adding, linkFrom, target.index());
        // Chain onwards by holding ctrl: the point just reached becomes the next start.
        if (Screen.hasControlDown()) {
            linkFrom = target.index();
        } else {
            adding = null;
        }
        rebuildWidgets();
    }

    // --- effect entries ------------------------------------------------

    /**
     * Starts placing points for a new spot and remembers the layer, key, previous value and effect
     * it belongs to.
     */
    void startNewSpot(String name, int layer, String key, @Nullable JsonElement previous) {
        session.unsaved = true;
        session.dirty = true;
        newSpotLayer = layer;
        newSpotKey = key;
        newSpotPrevious = previous;
        newSpotId = selectedId();
        // Null when the selection is out of range, so hasNewSpotPoints then gives false.
        newSpotEffect = session.selected >= 0 && session.selected < session.effects.size()
                ? session.effects.get(session.selected) : null;
        newSpot = name;
        adding = name;
        pickingBlocks = null;
        linkFrom = -1;
        deselect();
        placing = null;
        steps.clear();
    }

    /**
     * Whether the current spot has had any points placed since {@link #startNewSpot} created it.
     */
    private boolean hasNewSpotPoints() {
        // Looks at the effect captured at start, not the current selection. The check is true once
        // an anchor under the new spot's name exists there.
        return newSpotEffect != null
                && newSpotEffect.has("anchors") && newSpotEffect.get("anchors").isJsonObject()
                && newSpotEffect.getAsJsonObject("anchors").has(newSpot);
    }
}
