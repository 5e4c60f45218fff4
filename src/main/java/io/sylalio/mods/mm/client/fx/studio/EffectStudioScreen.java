/*
 * Lets the user edit the visual effects of a formed machine structure, shown in a 3D preview with
 * a preset and part library on the left and an inspector on the right. init resolves the machine
 * controller from the session and builds a GuiStructureRenderer of its structure. That renderer is
 * reused across widget rebuilds and draws effects through an overlay callback. Lasting choices
 * live in the session (selection, edits, tab, collapsed, idle), while the many fields hold
 * transient modes. Each rebuildWidgets call re-runs init, which drops selections and pick modes
 * whose targets are gone before it rebuilds the inspector. Library keys carry a prefix that
 * preset() resolves to a part, a user preset or a built-in preset.
 */
package io.sylalio.mods.mm.client.fx.studio;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.sylalio.mods.mm.client.fx.FxInstance;
import io.sylalio.mods.mm.client.fx.FxManager;
import io.sylalio.mods.mm.client.gui.util.GuiPos;
import io.sylalio.mods.mm.client.structure.GuiStructureRenderer;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.attachment.visuals.EffectVisual;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public class EffectStudioScreen extends Screen {

    // Picker palette.
    private static final String[] COLORS = {
            "#c01818", "#ff7a1a", "#ffd040", "#3aff7a", "#40e0ff",
            "#3f76e4", "#a040ff", "#ff60c0", "#ffffff", "#808080",
    };
    private static final Set<String> AMOUNT = Set.of("rate", "max", "chance");
    private static final Set<String> SIZE = Set.of("size", "radius", "width", "drop_size");
    private static final Set<String> SPEED = Set.of("velocity", "scroll", "speed", "start_speed",
            "pulse_speed", "jitter_rate", "frame_rate");
    // Width of the library and inspector columns.
    private static final int PANEL = 130;

    private static final Set<String> AUTO = Set.of("floor", "landing", "sky", "block",
            "below", "seep_top");

    private static final Set<String> FALLING = Set.of("drip", "stream", "pool", "seep");

    private static final Set<String> NOTES = Set.of("drip_working", "hidden_now");

    private static final Set<String> DERIVED = Set.of("floor", "landing", "sky");
    private static final Set<String> VERTICAL = Set.of("floor", "seep_top");

    /**
     * Meant for whole-string matching, so "pipe_spot_floor" and "pipe_spot_2_top" both match,
     * while "pipe_spot_2" (no floor or top suffix) and "spot_floor" (nothing before "_spot") do
     * not.
     */
    private static final Pattern OWN_HEIGHT = Pattern.compile(".+_spot(_\\d+)?_(floor|top)");

    /**
     * ARGB ints with full 0xFF alpha, unlike the "#rrggbb" strings in COLORS.
     */
    private static final int[] SPOT_COLORS = {
            0xFF40E0FF, 0xFFFFD040, 0xFFFF60C0, 0xFF3AFF7A, 0xFFFF7A1A, 0xFFA040FF
    };

    private final EffectStudio.Session session;

    /**
     * Both libraries are loaded once when the screen is constructed, not on each rebuild.
     */
    private final Map<String, JsonObject> presets = EffectStudio.library("mm_fx_presets");
    private final Map<String, JsonObject> parts = EffectStudio.library("mm_fx_parts");
    /**
     * A snapshot of the part key order, which buildLibrary iterates so the part rows keep a stable
     * order.
     */
    private final List<String> partNames = new ArrayList<>(parts.keySet());

    @Nullable
    private BlockHitResult firstHit;
    private final Map<String, Direction> faces = new HashMap<>();
    /**
     * Cleared together with placing and held whenever placement of a library key is cancelled.
     */
    private final List<String[]> steps = new ArrayList<>();
    private final JsonObject pending = new JsonObject();

    @Nullable
    private GuiStructureRenderer view;
    @Nullable
    private StructureModel model;
    @Nullable
    private FxInstance preview;
    /**
     * A 1x1 placeholder until init computes the real bounds from the screen size.
     */
    private GuiPos viewport = GuiPos.of(0, 0, 1, 1);
    private float partialTick;

    // Library key of the preset currently being placed.
    @Nullable
    private String placing;

    private int colorsY;
    private double pressX;
    private double pressY;
    private long lastFrame;

    /**
     * Cleared at the start of every init.
     */
    private final List<int[]> dots = new ArrayList<>();

    private final Set<String> undersides = new HashSet<>();

    @Nullable
    private BlockHitResult hover;
    @Nullable
    private Vec3 ghostAt;
    private double ghostFloor;

    @Nullable
    private String held;

    @Nullable
    private String adding;

    // Anchor names of the selected effect.
    private final List<String> spots = new ArrayList<>();
    private int spotsY;
    private int spotScroll;
    private int spotScrollMax;

    // Library key prefixes, so user presets and parts never clash with built-in preset names.
    private static final String MINE = "my/";
    private static final String PART = "part/";

    private boolean dragFromLibrary;
    private int placingStarts;
    /**
     * Reloaded from EffectStudio after every delete, rename or preset save, so the library rows
     * reflect the stored presets.
     */
    private Map<String, JsonObject> mine = EffectStudio.userPresets();
    private String search = "";
    private int libScroll;
    private int libScrollMax;
    /**
     * Kept at least 1 by buildLibrary, even on a very short screen.
     */
    private int libVisible = 1;
    private boolean libDrag;

    private boolean worldReady;

    @Nullable
    private String newSpot;
    /**
     * -1 while no new-spot layer is recorded.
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

    // Which user preset row is being renamed, or is waiting for a delete confirmation.
    @Nullable
    private String renaming;
    @Nullable
    private String confirmDelete;
    private boolean saving;

    @Nullable
    private EditBox searchBox;
    @Nullable
    private EditBox renameBox;
    @Nullable
    private EditBox presetNameBox;
    @Nullable
    private EditBox focusLater;

    private boolean dropdown;
    private int dropScroll;

    /**
     * -1 while unset; the same sentinel is used by linkFrom and pickingFor.
     */
    private int savingFor = -1;

    private final List<Object[]> sideHits = new ArrayList<>();
    private String renameText = "";
    @Nullable
    private String deleteArmed;
    /**
     * Each entry is {x, y, text, argb colour} for a library section label; filled by the visible
     * library rows and cleared on every init.
     */
    private final List<Object[]> rowLabels = new ArrayList<>();
    @Nullable
    private String handleName;
    private int handleIndex;
    @Nullable
    private Handle hovered;
    private boolean dragging;
    private boolean dragMoved;
    private double dragY;

    private double lastMouseY;
    @Nullable
    private Handle menu;
    private int menuX;
    private int menuY;

    // Text field with the selected handle's coordinates.
    @Nullable
    private EditBox coords;

    @Nullable
    private Button undoButton;
    @Nullable
    private Button redoButton;

    private boolean swallowRelease;

    @Nullable
    private Handle linkTarget;
    private int linkFrom = -1;

    @Nullable
    private String pickingBlocks;

    private static final double ARROW = 0.6;

    private int arrowLayer = -1;
    private boolean arrowMoved;

    private double arrowTipY;
    private double arrowLastMouseY;

    /**
     * Compared with session.selected in init; block picking survives a rebuild only while the same
     * effect is still selected.
     */
    private int pickingFor = -1;

    // The multi-selection of handles.
    private final Set<Pick> group = new LinkedHashSet<>();
    private final List<Handle> dragStart = new ArrayList<>();
    @Nullable
    private Handle collapseTo;

    private boolean marqueeArmed;
    private boolean marquee;
    private double marqueeX;
    private double marqueeY;

    private boolean facePicking;
    private boolean pickingPort;
    private List<FluidStack> fluidCache = List.of();
    @Nullable
    private List<EffectVisual> fluidFor;
    private int fluidMode = -1;
    private long fluidAt;
    private final List<Face> centreFaces = new ArrayList<>();

    @Nullable
    private Button centreButton;
    @Nullable
    private Button facesButton;

    /**
     * Only stores the session; all widgets and the preview are created later in init.
     */
    public EffectStudioScreen(EffectStudio.Session session) {
        super(Component.translatable("gui.mm.effect_studio.title"));
        this.session = session;
    }

    @Override
    protected void init() {
        // A controller is required; if it cannot be resolved the screen closes before any state is
        // touched.
        MachineControllerBlockEntity be = EffectStudio.machine(session);
        if (be == null) {
            onClose();
            return;
        }
        session.open = true;
        dots.clear();
        spots.clear();
        rowLabels.clear();
        focusLater = null;
        coords = null;
        menu = null;
        // The renderer is rebuilt only the first time or when the controller's structure object
        // changes, and worldReady is reset only then.
        if (view == null || model != be.getStructure()) {
            model = be.getStructure();
            view = GuiStructureRenderer.ofFormed(model, be.getLevel(), be.getBlockPos(), be.getFormedRotation());
            worldReady = false;
            view.setOverlay(this::renderEffects);
            view.setStudio(true);
        }
        // For example, with width 480 the expanded viewport starts at x 142 and is 480 - 260 - 24
        // = 196 wide, while collapsed it starts at x 6 and is 468 wide. Subtracting 52 from the
        // height leaves room for the title strip above and the button row at height - 26.
        viewport = session.collapsed
                ? GuiPos.of(6, 20, width - 12, height - 52)
                : GuiPos.of(PANEL + 12, 20, width - PANEL * 2 - 24, height - 52);
        if (!session.collapsed) {
            buildLibrary();
        }
        if (selectedId() != null) {
            // spots must be refilled before the next check, because that check needs the current
            // anchor names to decide whether adding still names a real spot.
            spots.addAll(spotNames(selectedAnchors()));
            // Adding stays active only for an existing spot or for the spot just being created.
            if (adding != null && !spots.contains(adding) && !adding.equals(newSpot)) {
                adding = null;
            }
            // Once adding has moved off the new spot, that spot is finished: it is kept if it got
            // points and reverted otherwise, and newSpot is cleared either way.
            if (newSpot != null && !newSpot.equals(adding)) {
                // A new spot that received no points is reverted.
                if (!hasNewSpotPoints()) {
                    swapNewSpot(false);
                }
                newSpot = null;
            }
            // Drop selections whose handles no longer exist.
            if (handle() == null) {
                deselect();
            } else {
                group.removeIf(pick -> findHandle(pick.name(), pick.index()) == null);
            }
        }
        // Cancel pick modes that no longer apply.
        if (facePicking) {
            // Face picking needs exactly one selected, non-height handle and no other active mode;
            // a group selection also cancels it.
            if (placing != null || adding != null || pickingBlocks != null
                    || selectedId() == null || handle() == null || handle().height()
                    || !group.isEmpty()) {
                facePicking = false;
                centreFaces.clear();
            }
        }
        if (pickingPort) {
            // Port picking is valid only on inspector tab 1, with an effect selected and no other
            // pick or placement mode running.
            if (placing != null || adding != null || pickingBlocks != null
                    || facePicking || selectedId() == null || session.tab != 1) {
                pickingPort = false;
            }
        }
        if (pickingBlocks != null) {
            // The block-picking anchor must still be a glow anchor of the same selected effect;
            // otherwise block picking is dropped.
            var keep = selectedId() != null && session.selected == pickingFor
                    && glowAnchors(base(selectedId())).contains(pickingBlocks);
            if (!keep) {
                pickingBlocks = null;
            }
        }
        if (!session.collapsed) {
            // The inspector is built after all pruning, so it only ever sees selections and modes
            // that are still valid.
            buildInspector();
        }
        int by = height - 26;
        addRenderableWidget(Button.builder(Component.translatable(session.idle
                ? "gui.mm.effect_studio.idle" : "gui.mm.effect_studio.working"), b -> {
            // Flips the preview state and relabels the button in place, with no widget rebuild.
            session.idle = !session.idle;
            b.setMessage(Component.translatable(session.idle
                    ? "gui.mm.effect_studio.idle" : "gui.mm.effect_studio.working"));
        }).bounds(viewport.x(), by, 90, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.save"), b -> {
            boolean ok = EffectStudio.save(session);
            // The result appears in the action bar (the overlay flag is true), not in chat.
            minecraft.player.displayClientMessage(Component.translatable(ok
                    ? "gui.mm.effect_studio.saved" : "gui.mm.effect_studio.save_failed"), true);
        }).bounds(viewport.x() + 94, by, 60, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.close"), b -> onClose())
                .bounds(viewport.x() + 158, by, 60, 20).build());
        undoButton = addRenderableWidget(Button.builder(Component.literal("\u21b6"), b -> undo())
                .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.undo")))
                .bounds(viewport.x() + 222, by, 20, 20).build());
        redoButton = addRenderableWidget(Button.builder(Component.literal("\u21b7"), b -> redo())
                .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.redo")))
                .bounds(viewport.x() + 244, by, 20, 20).build());
        updateHistoryButtons();
        addRenderableWidget(Button
                .builder(Component.literal(session.collapsed ? "\u21d4" : "\u21d5"), b -> togglePanels())
                .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.hide_panels")))
                .bounds(viewport.x() + 268, by, 20, 20).build());
        // Added as widgets only, not renderables.
        centreButton = addWidget(Button.builder(Component.translatable("gui.mm.effect_studio.centre"),
                b -> centreSelected())
                .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.centre_tip")))
                .bounds(viewport.x() + 158, viewport.y() + viewport.h() - 21, 54, 18).build());
        facesButton = addWidget(Button.builder(Component.empty(), b -> facesPressed())
                .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.faces_tip")))
                .bounds(viewport.x() + 216, viewport.y() + viewport.h() - 21, 84, 18).build());
        updateCentreButtons();
        var sel = handle();
        // The coordinates field exists only while a single handle is selected and is rebuilt with
        // fresh values on each init.
        if (sel != null) {
            // Height handles show only their y value.
            coords = new EditBox(font, viewport.x() + 4, viewport.y() + viewport.h() - 20, 150, 16, Component.empty());
            coords.setMaxLength(64);
            coords.setValue(sel.height()
                    ? format(sel.y())
                    : format(sel.x()) + ", " + format(sel.y()) + ", " + format(sel.z()));
            addWidget(coords);
        }
    }

    // Resolves a library key to a part, a user preset or a built-in preset.
    @Nullable
    private JsonObject preset(String key) {
        // The part prefix is checked before the user prefix. For example, "part/glow" reads
        // parts["glow"], "my/glow" reads mine["glow"], and a bare "glow" reads the built-in
        // presets.
        if (key.startsWith(PART)) {
            return parts.get(key.substring(PART.length()));
        }
        return key.startsWith(MINE) ? mine.get(key.substring(MINE.length())) : presets.get(key);
    }

    /**
     * Strips the same prefixes as preset(), so "my/smoke" and "part/smoke" both yield "smoke".
     */
    private static String presetName(String key) {
        return key.startsWith(PART) ? key.substring(PART.length()) : key.startsWith(MINE) ? key.substring(MINE.length()) : key;
    }

    private static String presetLabel(String key) {
        return pretty(presetName(key));
    }

    // True when any layer is bound to an anchor via "at", "from" or "to".
    private static boolean anchored(@Nullable JsonObject fx) {
        // A missing effect or one without a "layers" array counts as unanchored. Each layer
        // element must be a JSON object, or getAsJsonObject throws.
        if (fx == null || !fx.has("layers")) {
            return false;
        }
        for (var e : fx.getAsJsonArray("layers")) {
            var l = e.getAsJsonObject();
            if (l.has("at") || l.has("from") || l.has("to")) {
                return true;
            }
        }
        return false;
    }

    private void togglePanels() {
        session.collapsed = !session.collapsed;
        // The dropdown is closed because its position depends on the layout that the rebuild
        // replaces.
        dropdown = false;
        rebuildWidgets();
        // Focus is cleared so the rebuilt widgets do not keep a stale focused widget.
        setFocused(null);
    }

    private boolean matches(String name) {
        var q = search.trim().toLowerCase(Locale.ROOT);
        // Only the name's underscores become spaces. For example, the query " Fire " becomes
        // "fire" and matches "blue_fire_ring", while the query "fire_ring" does not match it. An
        // empty or blank query matches every name.
        return q.isEmpty() || name.replace('_', ' ').toLowerCase(Locale.ROOT).contains(q);
    }

    private void buildLibrary() {
        int px = 6, bw = 130;
        searchBox = new EditBox(font, px, 20, bw, 16, Component.empty());
        searchBox.setMaxLength(40);
        searchBox.setValue(search);
        searchBox.setHint(Component.translatable("gui.mm.effect_studio.library.search").withStyle(ChatFormatting.DARK_GRAY));
        // After the rebuild, the field now holds the new search box, so focus moves to the
        // replacement and typing can continue.
        searchBox.setResponder(value -> {
            search = value;
            libScroll = 0;
            rebuildWidgets();
            setFocused(searchBox);
        });
        addRenderableWidget(searchBox);
        int top = 42;
        // Each row builds itself at the y it is given, so only the visible rows create widgets.
        var rows = new ArrayList<IntConsumer>();
        rows.add(ry -> rowLabels.add(new Object[]{px, ry + 3, Component.translatable("gui.mm.effect_studio.library.builtin").getString(), 0xFFA0A0A0}));
        for (var name : presets.keySet()) {
            if (matches(name)) {
                rows.add(ry -> smallButton(px, ry, bw, Component.literal(font.plainSubstrByWidth(pretty(name), bw - 8)),
                        null, () -> startPlacing(name)));
            }
        }
        rows.add(ry -> rowLabels.add(new Object[]{px, ry + 3, Component.translatable("gui.mm.effect_studio.library.mine").getString(), 0xFFA0A0A0}));
        // If no user preset row is added after this point, a single "none" label row stands in for
        // the section.
        int before = rows.size();
        for (var name : mine.keySet()) {
            if (matches(name)) {
                rows.add(ry -> {
                    // A row in rename mode becomes an edit box and a tick button. Its text is kept
                    // in renameText, so the draft survives rebuilds caused by scrolling.
                    if (name.equals(renaming)) {
                        renameBox = new EditBox(font, px, ry, bw - 16, 14, Component.empty());
                        renameBox.setMaxLength(48);
                        renameBox.setValue(renameText);
                        renameBox.setResponder(value -> renameText = value);
                        addRenderableWidget(renameBox);
                        smallButton(px + bw - 14, ry, 14, Component.literal("\u2713"), null, this::applyRename);
                        // setInitialFocus is left empty, so the rename box is recorded here rather
                        // than focused by the default initial-focus behaviour.
                        focusLater = renameBox;
                        return;
                    }
                    smallButton(px, ry, bw - 32, Component.literal(font.plainSubstrByWidth(pretty(name), bw - 40)), null,
                            () -> startPlacing(MINE + name));
                    smallButtonTip(px + bw - 30, ry, 14, Component.literal("✎"), "library.rename",
                            () -> { renaming = name; renameText = pretty(name); rebuildWidgets(); });
                    boolean confirm = name.equals(confirmDelete);
                    smallButtonTip(px + bw - 14, ry, 14, Component.literal(confirm ? "?" : "x")
                                    .withStyle(confirm ? net.minecraft.ChatFormatting.RED : net.minecraft.ChatFormatting.WHITE),
                            confirm ? "library.confirm" : "library.delete", () -> {
                                // Deletion happens only when this row's name equals deleteArmed.
                                // Otherwise the click marks the row as confirmDelete, which
                                // redraws the button as a red "?".
                                if (name.equals(deleteArmed)) {
                                    EffectStudio.deleteUserPreset(name);
                                    mine = EffectStudio.userPresets();
                                    // If the deleted preset was being placed, placement stops
                                    // rather than keep using a preset that is gone.
                                    cancelPlacing(MINE + name);
                                    confirmDelete = null;
                                } else {
                                    confirmDelete = name;
                                }
                                rebuildWidgets();
                            });
                });
            }
        }
        if (rows.size() == before) {
            rows.add(ry -> rowLabels.add(new Object[]{px + 4, ry + 3, Component.translatable("gui.mm.effect_studio.library.none").getString(), 0xFF707070}));
        }
        rows.add(ry -> rowLabels.add(new Object[]{px, ry + 3, Component.translatable("gui.mm.effect_studio.library.parts").getString(), 0xFFA0A0A0}));
        for (var name : partNames) {
            if (matches(name)) {
                // Parts without anchored layers can only be added to the selected effect, not placed.
                var fx = parts.get(name);
                // Computed once per part while the rows are collected, not each time a visible row
                // is built.
                boolean standalone = anchored(fx);
                rows.add(ry -> {
                    boolean hasTarget = selectedId() != null;
                    if (standalone) {
                        smallButton(px, ry, hasTarget ? bw - 16 : bw,
                                Component.literal(font.plainSubstrByWidth(pretty(name), bw - 24)), null,
                                () -> startPlacing(PART + name));
                        if (hasTarget) {
                            smallButtonTip(px + bw - 14, ry, 14, Component.literal("+"), "library.add_part",
                                    () -> addPart(selectedId(), name));
                        }
                    } else {
                        var b = addRenderableWidget(Button .builder(Component.literal(font.plainSubstrByWidth(pretty(name), bw - 8)), btn -> {
                            if (selectedId() != null) {
                                addPart(selectedId(), name);
                            }
                            setFocused(null);
                        }).tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.library.add_only")))
                                .bounds(px, ry, bw, 14).build());
                        // With no selected effect, the add-only button is shown but disabled.
                        b.active = hasTarget;
                    }
                });
            }
        }
        int step = 16;
        // For example, a screen 250 high gives (250 - 8 - 42) / 16 = 12 visible rows; with 30 rows
        // libScrollMax is 18, and libScroll is clamped into 0..18.
        int visible = Math.max(1, (height - 8 - top) / step);
        libVisible = visible;
        libScrollMax = Math.max(0, rows.size() - visible);
        libScroll = Math.max(0, Math.min(libScroll, libScrollMax));
        // Only rows in the scroll window are realized, so off-screen presets create no widgets or
        // labels.
        for (int r = libScroll; r < rows.size() && r < libScroll + visible; r++) {
            rows.get(r).accept(top + (r - libScroll) * step);
        }
    }

    // Stops placing the given library key if it is the one being placed.
    private void cancelPlacing(String key) {
        // Placement of any other key is left untouched.
        if (key.equals(placing)) {
            placing = null;
            held = null;
            steps.clear();
        }
    }

    @Override
    protected void setInitialFocus() {
    }

    private void applyRename() {
        if (renaming != null && renameBox != null) {
            // The typed text is normalized first; an empty result or the unchanged name skips the
            // rename silently.
            var name = EffectStudio.presetName(renameBox.getValue());
            if (!name.isEmpty() && !name.equals(renaming)) {
                // A name already used by another user preset is refused before storage is touched,
                // and a failed rename in storage reports the same message.
                if (mine.containsKey(name) || !EffectStudio.renameUserPreset(renaming, name)) {
                    minecraft.player.displayClientMessage(
                            Component.translatable("gui.mm.effect_studio.preset_failed"), true);
                } else {
                    // Placement of the old key is cancelled, because the preset now lives under a
                    // new key.
                    cancelPlacing(MINE + renaming);
                    mine = EffectStudio.userPresets();
                }
            }
            // Rename mode always ends, whether the rename succeeded, failed or was skipped.
            renaming = null;
            rebuildWidgets();
            setFocused(null);
        }
    }

    private void savePreset() {
        var id = selectedId();
        if (id == null || presetNameBox == null) {
            return;
        }
        var name = EffectStudio.presetName(presetNameBox.getValue());
        // Prefers the session's unsaved edit of the effect and falls back to its source
        // definition.
        var fx = session.edited.getOrDefault(id, FxManager.source(id));
        if (name.isEmpty() || fx == null) {
            return;
        }
        // The preset gets a deep copy, so adding the "name" property never changes the session's
        // edited effect.
        var copy = fx.deepCopy();
        copy.addProperty("name", name);
        if (EffectStudio.saveUserPreset(name, copy)) {
            // A running placement of a preset with this name is cancelled, since its stored
            // content has just been replaced.
            cancelPlacing(MINE + name);
            mine = EffectStudio.userPresets();
            minecraft.player.displayClientMessage(Component
                    .translatable("gui.mm.effect_studio.preset_saved", pretty(name)), true);
        } else {
            minecraft.player.displayClientMessage(
                    Component.translatable("gui.mm.effect_studio.preset_failed"), true);
        }
        // Reached only after the early returns, so an empty name or a missing effect leaves the
        // save form open.
        saving = false;
        rebuildWidgets();
        setFocused(null);
    }

    /**
     * A handle is one point of a named anchor at a list index. When height is true only y is
     * meaningful: the coordinates field shows just y and face picking is refused.
     */
    private record Handle(String name, int index, double x, double y, double z, boolean height) {
    }

    /**
     * Identifies a handle by anchor name and index only, so a pick stays equal to itself after its
     * handle moves.
     */
    private record Pick(String name, int index) {
    }

    /**
     * A block position paired with one of its sides.
     */
    private record Face(BlockPos pos, Direction dir) {
    }
}
