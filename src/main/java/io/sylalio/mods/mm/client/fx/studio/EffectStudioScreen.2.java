/*
 * Builds the right-hand inspector panel of an in-game effect editor for a formed machine
 * structure, and handles the per-effect fluid options. A click that changes state updates the
 * fields and then calls rebuildWidgets, which recreates every widget. The fields here (saving,
 * pickingPort, dropdown, the dot and label lists) carry screen state from one rebuild to the next,
 * while the effect JSON lives in the shared EffectStudio.Session. Edits call remember before they
 * change the selected effect's JSON, then mark the session dirty or call rescale, then rebuild. A
 * port is chosen from a block hit through keyAt, a fluid-port check and setPort. previewFluids
 * turns the effect visuals into one fluid per visual and caches the result.
 */
package io.sylalio.mods.mm.client.fx.studio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.attachment.visuals.EffectVisual;
import io.sylalio.mods.mm.structure.attachment.visuals.VisualsStructureAttachment;
import io.sylalio.mods.mm.structure.layout.PositionedLayoutPiece;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public class EffectStudioScreen extends Screen {

    /**
     * Shared with EffectLayersScreen, which is opened with this same session, so edits made there
     * land in the same effect objects this panel reads.
     */
    private final EffectStudio.Session session;
    /**
     * Its layout is what the port methods search for piece ids and pass to
     * VisualsStructureAttachment.
     */
    @Nullable
    private StructureModel model;

    private int colorsY;
    /**
     * Filled in the layers tab with one entry per layer not marked off. The index counts only
     * visible layers, so for layers on, off, on the entries get indexes 0 and 1 at positions 0 and
     * 2.
     */
    private final List<int[]> dots = new ArrayList<>(); // x, y, index
    @Nullable
    private String held;
    private int spotsY;
    /**
     * Ten swatches drawn five per row in the look tab; a click stores the chosen string in
     * session.colors for the selected effect.
     */
    private static final String[] COLORS = {
            "#c01818", "#ff7a1a", "#ffd040", "#3aff7a", "#40e0ff",
            "#3f76e4", "#a040ff", "#ff60c0", "#ffffff", "#808080"
    };
    /**
     * Preset name to preset JSON; the save button checks it to read "replace" when the typed name
     * already exists.
     */
    private Map<String, JsonObject> mine = EffectStudio.userPresets();
    // --- saving the selected effect as a named preset ---
    private boolean saving;
    @Nullable
    private EditBox presetNameBox;
    @Nullable
    private EditBox focusLater;
    // --- the effect dropdown ---
    private boolean dropdown;
    /**
     * Set to the selection minus three, clamped at zero, so selection 10 opens the list at entry 7
     * with the selected effect fourth from the top.
     */
    private int dropScroll;
    // the effect index the preset name box was opened for
    private int savingFor = -1;
    /**
     * The colour is -1 for every row except the port's "holding" line, which uses its own value.
     */
    private final List<Object[]> rowLabels = new ArrayList<>(); // x, y, text, colour
    // --- fluids ---
    private boolean pickingPort;
    /**
     * Last list returned by previewFluids; it is List.of() whenever no visual resolved to a fluid.
     */
    private List<FluidStack> fluidCache = List.of();
    @Nullable
    private List<EffectVisual> fluidFor;
    /**
     * Starts at -1, which the preview cycle in buildFluid never produces, so the first
     * previewFluids call always computes.
     */
    private int fluidMode = -1;
    /**
     * Time in milliseconds of the last recompute, used for the one-second refresh in machine mode.
     */
    private long fluidAt;

    /**
     * Lays the panel out top to bottom: the effect dropdown, the preset row, the three tab
     * buttons, then the body of the active tab.
     */
    private void buildInspector() {
        // The panel is 130 wide with a 6 pixel margin, so a screen 480 wide puts its left edge at
        // 344.
        int px = this.width - 130 - 6;
        ResourceLocation id = selectedId();
        // With nothing selected the button reads "none" for an empty list, or a prompt carrying
        // the effect count.
        String current = id != null
                ? label(session.effects.get(session.selected))
                : Component.translatable(session.effects.isEmpty()
                        ? "gui.mm.effect_studio.dropdown.none"
                        : "gui.mm.effect_studio.dropdown.pick", session.effects.size()).getString();
        addRenderableWidget(Button.builder(Component.literal(
                        font.plainSubstrByWidth(current, 110) + " ▼"), b -> {
                    // Opens only when there are effects; with an empty list a click always leaves
                    // it closed.
                    dropdown = !session.effects.isEmpty() && !dropdown;
                    dropScroll = Math.max(0, session.selected - 3);
                })
                .bounds(px, 20, 130, 18).build());

        // The name box belongs to the effect it was opened for, so a changed selection abandons
        // the save.
        if (saving && savingFor != session.selected) {
            saving = false;
            presetNameBox = null;
        }
        // Without a selection only the dropdown is built; returning here skips the preset row,
        // tabs and body, which all need id.
        if (id == null) {
            presetNameBox = null;
            return;
        }
        if (saving) {
            // Reading the old box before it is replaced keeps the typed text across rebuilds; on
            // first opening the name comes from the effect's label.
            String suggested = presetNameBox != null
                    ? presetNameBox.getValue()
                    : EffectStudio.presetName(label(session.effects.get(session.selected)));
            presetNameBox = new EditBox(font, px, 41, 84, 16, Component.empty());
            presetNameBox.setMaxLength(48);
            presetNameBox.setValue(suggested);
            presetNameBox.setHint(Component.translatable("gui.mm.effect_studio.preset_name")
                    .withStyle(ChatFormatting.DARK_GRAY));
            addRenderableWidget(presetNameBox);
            var saveButton = addRenderableWidget(Button.builder(Component.empty(), b -> savePreset())
                    .bounds(px + 130 - 44, 40, 44, 18).build());
            // the name that will be written decides the action, so say which one it is
            Consumer<String> label = value ->
                    saveButton.setMessage(Component.translatable(
                            mine.containsKey(EffectStudio.presetName(value))
                                    ? "gui.mm.effect_studio.preset_replace"
                                    : "gui.mm.effect_studio.preset_save"));
            // The responder is attached after setValue, so it is called once by hand to label the
            // button for the starting text.
            label.accept(suggested);
            presetNameBox.setResponder(label);
            // Set only when empty, so a rebuild never replaces a focus target that has not been
            // used yet.
            if (focusLater == null) {
                focusLater = presetNameBox;
            }
        } else {
            presetNameBox = null;
            addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.save_preset"),
                            b -> {
                                saving = true;
                                savingFor = session.selected;
                                rebuildWidgets();
                            })
                    .bounds(px, 40, 82, 18).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.duplicate"),
                            b -> duplicate(id))
                    .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.duplicate_tip")))
                    .bounds(px + 130 - 46, 40, 22, 18).build());
            // After the effect is removed the indexes behind it shift, so the selection is cleared
            // instead of left pointing at a different effect.
            addRenderableWidget(Button.builder(Component.literal("✕"), b -> {
                        remember();
                        session.edited.remove(id);
                        session.effects.remove(session.selected);
                        session.selected = -1;
                        session.dirty = true;
                        rebuildWidgets();
                    })
                    .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.remove_tip")))
                    .bounds(px + 130 - 22, 40, 22, 18).build());
        }

        // Three buttons 42 wide with 2 pixel gaps fill exactly the 130 pixel panel width; the
        // active tab is disabled so it reads as selected.
        String[] tabs = {"spots", "layers", "look"};
        int tw = 42;
        for (int t = 0; t < tabs.length; t++) {
            int i = t;
            var tab = addRenderableWidget(Button.builder(Component.translatable(
                                    "gui.mm.effect_studio.tab." + tabs[t]),
                            b -> {
                                session.tab = i;
                                rebuildWidgets();
                            })
                    .bounds(px + t * (tw + 2), 62, tw, 16).build());
            tab.active = session.tab != t;
        }
        int y = 84;
        // Spots tab; spotsY records where its rows begin.
        if (session.tab == 0) {
            spotsY = y;
            buildSpotRows(px, y);
        } else if (session.tab == 1) {
            JsonObject base = base(id);
            if (base != null && base.has("layers")) {
                // each visible layer gets a dot next to its button
                JsonArray layers = base.getAsJsonArray("layers");
                int live = 0;
                // Buttons go in two columns 66 apart and rows 18 apart, so layer 3 sits at px +
                // 66, y + 18.
                for (int i = 0; i < layers.size(); i++) {
                    JsonObject l = layers.get(i).getAsJsonObject();
                    boolean off = l.has("off") && l.get("off").getAsBoolean();
                    if (!off) {
                        dots.add(new int[]{px + (i % 2) * 66, y + (i / 2) * 18, live++});
                    }
                    String name = l.has("name")
                            ? l.get("name").getAsString()
                            : pretty(l.has("type") ? l.get("type").getAsString() : "?");
                    addRenderableWidget(Button.builder(
                                    Component.literal(name).withStyle(off
                                            ? ChatFormatting.DARK_GRAY
                                            : ChatFormatting.GREEN),
                                    b -> {
                                        remember();
                                        // Toggle first, then let rescale judge it; when rescale
                                        // returns false the flag is restored and rescale runs
                                        // again on the restored state.
                                        setOff(l, !off);
                                        if (!rescale(id)) {
                                            setOff(l, off); // rescale refused the change: put it back
                                            rescale(id);
                                        }
                                        rebuildWidgets();
                                    })
                            .bounds(px + (i % 2) * 66, y + (i / 2) * 18, 64, 16).build());
                }
                // Moves past ceil(size / 2) rows plus a 6 pixel gap, so 5 layers take 3 rows and
                // add 60.
                y += ((layers.size() + 1) / 2) * 18 + 6;
            }
            addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.advanced"),
                            b -> {
                                remember();
                                // remember runs first, then the effect's originals, slider values
                                // and colour are dropped from the session before the advanced
                                // screen opens.
                                session.originals.remove(id);
                                session.sliders.remove(id);
                                session.colors.remove(id);
                                minecraft.setScreen(new EffectLayersScreen(session, this, id));
                            })
                    .bounds(px, y, 130, 18).build());
            // The fluid block starts 24 below the advanced button; its returned end position is
            // not needed here.
            buildFluid(px, y + 24, id);
        } else {
            // Look tab: mode buttons, sliders, reroll, swatches, then the seep controls.
            double[] v = sliderValues(id);
            String[] modes = {"both", "idle", "working"};
            int tw2 = 42;
            for (int m = 0; m < modes.length; m++) {
                int mode = m;
                var btn = addRenderableWidget(Button.builder(Component.translatable(
                                        "gui.mm.effect_studio.mode." + modes[m]),
                                b -> {
                                    session.sliderMode = mode;
                                    rebuildWidgets();
                                })
                        .tooltip(Tooltip.create(Component.translatable(
                                "gui.mm.effect_studio.mode." + modes[m] + "_tip")))
                        .bounds(px + m * (tw2 + 2), y, tw2, 14).build());
                btn.active = session.sliderMode != m;
            }
            y += 18;
            String[] keys = {"amount", "size", "speed"};
            // the idle and working modes show no speed slider; the gap keeps the rows below in place
            int shown = session.sliderMode == 0 ? 3 : 2;
            for (int s = 0; s < shown; s++) {
                // The slider index is mode times three plus the row, so idle size reads slot 4 of
                // v.
                addRenderableWidget(new Slider(px, y, keys[s], id, v, session.sliderMode * 3 + s));
                y += 22;
            }
            if (shown == 2) {
                y += 22;
            }
            addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.reroll"),
                            b -> reroll(id))
                    .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.reroll_tip")))
                    .bounds(px, y, 130, 18).build());
            y += 22;
            // Records where the swatch grid starts.
            colorsY = y;
            // Five swatches per row, 26 apart; swatch 7 lands in column 2 of the second row.
            for (int i = 0; i < COLORS.length; i++) {
                String color = COLORS[i];
                addRenderableWidget(Button.builder(Component.empty(), b -> {
                            remember();
                            // A swatch click calls rescale but does not rebuild the panel.
                            session.colors.put(id, color);
                            rescale(id);
                        })
                        .bounds(px + (i % 5) * 26, y + (i / 5) * 18, 24, 16).build());
            }
            // The seep controls appear only when the effect has a seep layer.
            JsonObject seep = firstSeep(base(id));
            if (seep != null) {
                // Leaves room for the two swatch rows (2 × 18) plus a 6 pixel gap.
                int sy = y + 42;
                rowLabels.add(new Object[]{px, sy, Component.translatable(
                        "gui.mm.effect_studio.seep.sides").getString(), -1});
                sy += 11;
                Set<String> faces = seepFaces(seep);
                String[] sides = {"north", "east", "south", "west"};
                for (int s = 0; s < sides.length; s++) {
                    String side = sides[s];
                    // With faces null no side is lit, and the "Any" button's enabled state shows
                    // that no restriction is set.
                    boolean on = faces != null && faces.contains(side);
                    // Locale.ROOT keeps the upper-casing of the letter independent of the player's
                    // locale.
                    smallButtonTip(px + s * 22, sy, 20, Component.literal(side.substring(0, 1).toUpperCase(Locale.ROOT))
                                    .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                            "seep." + side, () -> toggleSeepFace(id, side, -1));
                }
                var any = addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.seep.any"),
                                b -> setSeepFaces(id, null))
                        .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.seep.any_tip")))
                        .bounds(px + 90, sy, 40, 14).build());
                // "Any" is enabled only when there is something to clear: a face set or a
                // point_faces entry.
                any.active = faces != null || seep.has("point_faces");
                sy += 18;
                // line counts per side
                rowLabels.add(new Object[]{px, sy + 3, Component.translatable(
                        "gui.mm.effect_studio.seep.lines").getString(), -1});
                sy += 14;
                Set<String> openSides = openSides(seep);
                for (String side : sides) {
                    // && binds tighter than ||, so a side is skipped when a face set excludes it
                    // or when an open-side set excludes it; a null set excludes nothing.
                    if (faces != null && !faces.contains(side) || openSides != null && !openSides.contains(side)) {
                        continue;
                    }
                    // The + and - handlers write count plus or minus one from the count read at
                    // this build.
                    int count = sideCount(seep, -1, side);
                    rowLabels.add(new Object[]{px, sy + 3, Component.translatable(
                            "gui.mm.effect_studio.seep.side_lines", pretty(side), count).getString(), -1});
                    var plus = addRenderableWidget(Button.builder(Component.literal("+"),
                                    b -> {
                                        setSideStreams(id, side, count + 1);
                                        setFocused(null);
                                    })
                            .bounds(px + 130 - 30, sy, 14, 14).build());
                    // Together with the minus check below, the buttons keep each side between 1
                    // and 4 lines.
                    plus.active = count < 4;
                    var minus = addRenderableWidget(Button.builder(Component.literal("-"),
                                    b -> {
                                        setSideStreams(id, side, count - 1);
                                        setFocused(null);
                                    })
                            .bounds(px + 130 - 14, sy, 14, 14).build());
                    minus.active = count > 1;
                    sy += 16;
                }
            }
        }
    }

    /**
     * Builds the fluid section and returns the y just below its last row.
     */
    private int buildFluid(int px, int y, ResourceLocation id) {
        rowLabels.add(new Object[]{px, y, Component.translatable("gui.mm.effect_studio.fluid.title").getString(), -1});
        y += 12;
        String port = effectPort();
        // The port row has three states: while picking, a click cancels; with no port, a click
        // starts picking; with a port, its label restarts picking and the ✕ clears it.
        if (pickingPort) {
            addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.fluid.picking"),
                            b -> {
                                pickingPort = false;
                                rebuildWidgets();
                            })
                    .bounds(px, y, 130, 16).build());
        } else if (port == null) {
            addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.fluid.pick"),
                            b -> {
                                pickingPort = true;
                                rebuildWidgets();
                            })
                    .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.fluid.pick_tip")))
                    .bounds(px, y, 130, 16).build());
        } else {
            // The label is cut to 102 pixels so it fits the 108 wide button next to the ✕.
            addRenderableWidget(Button.builder(Component.literal(font.plainSubstrByWidth(portLabel(port), 102)),
                            b -> {
                                pickingPort = true;
                                rebuildWidgets();
                            })
                    .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.fluid.change_tip")))
                    .bounds(px, y, 108, 16).build());
            addRenderableWidget(Button.builder(Component.literal("✕"), b -> setPort(null))
                    .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.fluid.clear_tip")))
                    .bounds(px + 130 - 20, y, 20, 16).build());
        }
        y += 18;
        if (port != null) {
            // show what the port currently holds
            FluidStack held = heldFluid(port);
            rowLabels.add(new Object[]{px, y, held.isEmpty()
                    ? Component.translatable("gui.mm.effect_studio.fluid.holding_none").getString()
                    : Component.translatable("gui.mm.effect_studio.fluid.holding",
                    held.getHoverName().getString()).getString(), -6250336});
            y += 12;
        }
        String[] keys = {"port_color", "port_texture"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // With state -1 the text reads "off", but the button is then disabled below.
            int state = liquidState(id, key); // 0 none, 1 some, 2 all, -1 no matching layers
            String what = key.equals("port_color") ? "colour" : "look";
            String how = state == 2 ? "on" : state == 1 ? "some" : "off";
            var btn = addRenderableWidget(Button.builder(Component.translatable(
                                    "gui.mm.effect_studio.fluid." + what, Component.translatable("gui.mm.effect_studio.fluid." + how)),
                            b -> setLiquid(id, key, state != 2))
                    .tooltip(Tooltip.create(Component.translatable(port == null
                            ? "gui.mm.effect_studio.fluid.need_port"
                            : "gui.mm.effect_studio.fluid." + what + "_tip")))
                    .bounds(px + i * 66, y, 64, 16).build());
            // Usable only when a port is set and the effect has layers of the matching types.
            btn.active = port != null && state >= 0;
        }
        y += 18;
        // Cycles machine, water, lava; the modulo also keeps an out-of-range previewFluid from
        // indexing past the array.
        String[] previews = {"machine", "water", "lava"};
        var prev = addRenderableWidget(Button.builder(Component.translatable(
                                "gui.mm.effect_studio.fluid.preview", Component.translatable(
                                        "gui.mm.effect_studio.fluid.preview_" + previews[session.previewFluid % previews.length])),
                        b -> {
                            session.previewFluid = (session.previewFluid + 1) % previews.length;
                            rebuildWidgets();
                        })
                .tooltip(Tooltip.create(Component.translatable(port == null
                        ? "gui.mm.effect_studio.fluid.need_port"
                        : "gui.mm.effect_studio.fluid.preview_tip")))
                .bounds(px, y, 130, 16).build());
        // Previewing is only enabled when the effect has a port.
        prev.active = port != null;
        return y + 18;
    }

    @Nullable
    private String effectPort() {
        // Out-of-range or -1 selection means there is no effect to read.
        if (session.selected < 0 || session.selected >= session.effects.size()) {
            return null;
        }
        JsonObject fx = session.effects.get(session.selected);
        // Only a primitive counts as a port; an object or array under "port" is treated as none.
        return fx.has("port") && fx.get("port").isJsonPrimitive() ? fx.get("port").getAsString() : null;
    }

    private String portLabel(String key) {
        // Linear scan: the first piece whose valueId matches and which yields any block labels the
        // port as "key: block name"; otherwise the bare key is shown.
        for (PositionedLayoutPiece p : model.layout().getPositionedPieces()) {
            if (key.equals(p.piece().valueId())) {
                List<Block> blocks = p.piece().piece().createBlocksSupplier().get();
                if (!blocks.isEmpty()) {
                    return key + ": " + blocks.get(0).getName().getString();
                }
            }
        }
        return key;
    }

    private FluidStack heldFluid(String port) {
        MachineControllerBlockEntity be = EffectStudio.machine(session);
        // Without a machine, a level or a formed rotation there is nothing to look up, so the port
        // reads as holding nothing.
        if (be == null || be.getLevel() == null || be.getFormedRotation() == null) {
            return FluidStack.EMPTY;
        }
        return VisualsStructureAttachment.firstFluid(be.getLevel(), be.getBlockPos(), model.layout(),
                be.getFormedRotation(), port);
    }

    private void setPort(@Nullable String port) {
        // Does nothing without a valid selection, so no remember entry is made.
        if (session.selected < 0 || session.selected >= session.effects.size()) {
            return;
        }
        remember();
        JsonObject fx = session.effects.get(session.selected);
        // Clearing removes the key entirely; effectPort then reads it as no port.
        if (port == null) {
            fx.remove("port");
        } else {
            fx.addProperty("port", port);
        }
        session.dirty = true;
        // Picking ends whether the port was set or cleared.
        pickingPort = false;
        rebuildWidgets();
    }

    private void choosePort(BlockHitResult hit) {
        // The key must name a layout piece and the machine must be formed with that piece as a
        // fluid port; any failure shows a message on the action bar and leaves the port unchanged.
        String key = keyAt(hit.getBlockPos());
        MachineControllerBlockEntity be = EffectStudio.machine(session);
        if (key == null || be == null || be.getFormedRotation() == null
                || !VisualsStructureAttachment.isFluidPort(be.getLevel(), be.getBlockPos(), model.layout(),
                        be.getFormedRotation(), key)) {
            minecraft.player.displayClientMessage(Component.translatable(
                    "gui.mm.effect_studio.fluid.not_port"), true);
            return;
        }
        setPort(key);
    }

    // which layer types take the liquid colour, and which the liquid look
    private static final Set<String> LIQUID_COLOUR = Set.of(
            "stream", "drip", "drops", "pool", "ripple", "seep", "emitter", "beam", "glow");
    /**
     * The look set is a subset of the colour set; emitter, beam and glow take only the colour.
     */
    private static final Set<String> LIQUID_LOOK = Set.of(
            "stream", "drip", "drops", "pool", "ripple", "seep");

    // -1 no layer of the matching types; 0 none set, 1 some, 2 all
    private int liquidState(ResourceLocation id, String key) {
        // Example: three matching layers with the flag set on one gives 1; on all three gives 2. A
        // flag counts only when it is a primitive true, and a layer without a type compares as "",
        // which is in neither set.
        JsonObject fx = base(id);
        if (fx == null || !fx.has("layers")) {
            return -1;
        }
        Set<String> types = key.equals("port_color") ? LIQUID_COLOUR : LIQUID_LOOK;
        int any = 0, mine = 0;
        for (JsonElement l : fx.getAsJsonArray("layers")) {
            JsonObject layer = l.getAsJsonObject();
            if (!types.contains(layer.has("type") ? layer.get("type").getAsString() : "")) {
                continue;
            }
            any++;
            if (layer.has(key) && layer.get(key).isJsonPrimitive() && layer.get(key).getAsBoolean()) {
                mine++;
            }
        }
        return any == 0 ? -1 : mine == 0 ? 0 : mine == any ? 2 : 1;
    }

    // sets or clears the flag on every layer of the matching types
    private void setLiquid(ResourceLocation id, String key, boolean on) {
        // Turning off removes the key instead of writing false; liquidState reads a missing key as
        // off.
        JsonObject fx = base(id);
        if (fx == null || !fx.has("layers")) {
            return;
        }
        remember();
        Set<String> types = key.equals("port_color") ? LIQUID_COLOUR : LIQUID_LOOK;
        for (JsonElement l : fx.getAsJsonArray("layers")) {
            JsonObject layer = l.getAsJsonObject();
            if (!types.contains(layer.has("type") ? layer.get("type").getAsString() : "")) {
                continue;
            }
            if (on) {
                layer.addProperty(key, true);
            } else {
                layer.remove(key);
            }
        }
        // rescale runs after the flags change, then the panel is rebuilt to show the new state.
        rescale(id);
        rebuildWidgets();
    }

    // the fluids are cached per visual list and preview mode; the machine's own
    // fluids are looked up again at most once a second
    private List<FluidStack> previewFluids(
            List<EffectVisual> vs, MachineControllerBlockEntity be) {
        // Recomputes when the visual list instance changes or the preview mode changes, and in
        // machine mode also once 1000 ms have passed; water and lava modes never read the world.
        long now = System.currentTimeMillis();
        int mode = session.previewFluid;
        if (vs != fluidFor || mode != fluidMode || mode == 0 && now - fluidAt >= 1000) {
            fluidFor = vs;
            fluidMode = mode;
            fluidAt = now;
            ArrayList<FluidStack> next = new ArrayList<>(vs.size());
            boolean any = false;
            for (EffectVisual v : vs) {
                FluidStack f = FluidStack.EMPTY;
                // Visuals without a port get EMPTY, so the list stays index-aligned with vs.
                if (v.getPort() != null) {
                    if (mode == 1) {
                        f = new FluidStack(Fluids.WATER, 1);
                    } else if (mode == 2) {
                        f = new FluidStack(Fluids.LAVA, 1);
                    } else {
                        // An unformed machine or missing level yields no fluid rather than a
                        // lookup.
                        f = be.getLevel() == null || be.getFormedRotation() == null
                                ? FluidStack.EMPTY
                                : VisualsStructureAttachment.firstFluid(be.getLevel(), be.getBlockPos(),
                                model.layout(), be.getFormedRotation(), v.getPort());
                    }
                    // Every found fluid is set to an amount of 1, so a change in tank level alone
                    // does not look like a new fluid.
                    f = f.isEmpty() ? FluidStack.EMPTY : f.copyWithAmount(1);
                }
                any |= !f.isEmpty();
                next.add(f);
            }
            // When no visual has a fluid the result collapses to an empty list.
            List<FluidStack> result = any ? next : List.of();
            // keep the old list while the contents are the same
            if (!VisualsStructureAttachment.sameFluids(result, fluidCache)) {
                fluidCache = result;
            }
        }
        return fluidCache;
    }

}
