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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.sylalio.mods.mm.client.fx.FxInstance;
import io.sylalio.mods.mm.client.fx.FxManager;
import io.sylalio.mods.mm.client.fx.FxRenderer;
import io.sylalio.mods.mm.client.gui.util.GuiPos;
import io.sylalio.mods.mm.client.structure.GuiStructureRenderer;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.attachment.visuals.EffectVisual;
import io.sylalio.mods.mm.structure.attachment.visuals.VisualsStructureAttachment;
import io.sylalio.mods.mm.structure.layout.PositionedLayoutPiece;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/** The effect studio: click structure blocks to place effect spots, with a live preview of the effects over the structure. */
public class EffectStudioScreen extends Screen {

    // Picker palette.
    /**
     * Ten swatches drawn five per row in the look tab; a click stores the chosen string in
     * session.colors for the selected effect.
     * <p>
     * Predefined colour swatches.
     */
    private static final String[] COLORS = {
            "#c01818", "#ff7a1a", "#ffd040", "#3aff7a", "#40e0ff",
            "#3f76e4", "#a040ff", "#ff60c0", "#ffffff", "#808080",
    };
    /**
     * Key groups that rescale maps to slider groups 0 (amount), 1 (size) and 2 (speed); any key
     * outside these sets is never scaled.
     */
    private static final Set<String> AMOUNT = Set.of("rate", "max", "chance");
    private static final Set<String> SIZE = Set.of("size", "radius", "width", "drop_size");
    private static final Set<String> SPEED = Set.of("velocity", "scroll", "speed", "start_speed",
            "pulse_speed", "jitter_rate", "frame_rate");
    // Width of the library and inspector columns.
    private static final int PANEL = 130;

    /**
     * Anchors that are never clicked, only measured in finish through auto.
     * <p>
     * Anchor names that addPart computes through autoAll from the source anchor, instead of
     * copying the source value.
     */
    private static final Set<String> AUTO = Set.of("floor", "landing", "sky", "block",
            "below", "seep_top");

    /**
     * Layer types whose "at" and "from" anchors undersidesOf collects.
     * <p>
     * Layer types that sharedPoint consults when choosing which anchor a missing "drips" default
     * should resolve to.
     * <p>
     * Layer types whose at and from anchors must be clicked on a block's bottom face unless the
     * layer is off.
     */
    private static final Set<String> FALLING = Set.of("drip", "stream", "pool", "seep");

    /** Health problems that are only notes, drawn amber instead of red. */
    private static final Set<String> NOTES = Set.of("drip_working", "hidden_now");

    /**
     * Anchor names that the spot list leaves out.
     * <p>
     * Derived anchors are recomputed from the source anchor in changed() and are left out of
     * handles() unless they are also listed in VERTICAL.
     * <p>
     * Anchor names that arcTarget ignores at either end of a beam; splitSpot handles floor,
     * landing and sky separately.
     * <p>
     * Auto anchors measured per point.
     */
    private static final Set<String> DERIVED = Set.of("floor", "landing", "sky");
    /**
     * Points that only measure a height. The anchors list does not show them as rows.
     */
    private static final Pattern OWN_HEIGHT_PLACEHOLDER_UNUSED = null;
    /**
     * Together with OWN_HEIGHT matches, these names are kept out of spotNames even when they hold
     * arrays.
     * <p>
     * "floor" is in both sets, so it is re-derived from the source yet still yields draggable
     * handles.
     */
    private static final Set<String> VERTICAL = Set.of("floor", "seep_top");

    /**
     * Meant for whole-string matching, so "pipe_spot_floor" and "pipe_spot_2_top" both match,
     * while "pipe_spot_2" (no floor or top suffix) and "spot_floor" (nothing before "_spot") do
     * not.
     * <p>
     * Per-spot height anchors: {@code x_spot_floor}, {@code x_spot_0_floor}, ...
     * <p>
     * Matches per-spot height anchor names such as "a_spot_floor" or "a_spot_2_top". handles()
     * drops the last "_" segment to find the spot itself, so "a_spot_2_floor" maps to "a_spot_2".
     */
    private static final Pattern OWN_HEIGHT = Pattern.compile(".+_spot(_\\d+)?_(floor|top)");

    /**
     * ARGB ints with full 0xFF alpha, unlike the "#rrggbb" strings in COLORS.
     * <p>
     * Cycled by spot position: the seventh spot (i = 6) gets 6 % 6 = 0, the first color again.
     * <p>
     * Packed ARGB colours chosen by spot or step index modulo the length; only the RGB bytes are
     * used, and alpha is always drawn as 1.
     * <p>
     * Cycled colours for the spot-name labels (taken from {@link #COLORS}), so two spots read apart.
     */
    private static final int[] SPOT_COLORS = {
            0xFF40E0FF, 0xFFFFD040, 0xFFFF60C0, 0xFF3AFF7A, 0xFFFF7A1A, 0xFFA040FF
    };

    /**
     * Shared with EffectLayersScreen, which is opened with this same session, so edits made there
     * land in the same effect objects this panel reads.
     * <p>
     * session.tab picks which overlay is active: tab 1 draws the port highlight and tab 2 shows
     * the velocity arrows.
     * <p>
     * Shared studio state read here: the effect list, the selected index, the undo stack and the
     * dirty flag.
     * <p>
     * Shared editing state that this screen both reads and writes: the effects list, the selected
     * index, the edited and original definitions, and the dirty flag.
     * <p>
     * Shared session state read throughout: effects, selected index, tab, collapsed and idle
     * flags.
     * <p>
     * Shared editor state read and written here: the selected effect index, the effect list, the
     * collapsed flag, the active tab and the open flag, which removed() clears.
     */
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

    /** First hit of the effect being placed. */
    @Nullable
    private BlockHitResult firstHit;
    /** Which face each named point was clicked on — seeds the auto anchors. */
    private final Map<String, Direction> faces = new HashMap<>();
    /**
     * Cleared together with placing and held whenever placement of a library key is cancelled.
     * <p>
     * Cleared every time a mode starts or a row is picked plainly.
     * <p>
     * Every anchor the current layers have, in order, as name and kind.
     * <p>
     * Each step holds the anchor name at [0] and its kind at [1], where "area" and "auto" are
     * treated specially when rendering.
     * <p>
     * Each entry is {step name, step kind}; kind "auto" gets no on-screen labels, and the name is
     * matched against held and undersides.
     * <p>
     * Pending placement steps; every path that ends or abandons a placement clears this list.
     */
    private final List<String[]> steps = new ArrayList<>();
    /**
     * The anchors collected for the effect being placed.
     * <p>
     * Values collected during placement, keyed by step[0]; point values are in world coordinates.
     * <p>
     * Points set so far during placement, keyed by step name, read through pointsOf.
     */
    private final JsonObject pending = new JsonObject();

    /**
     * arrowAt returns null while this is null, and the drag code uses it to project points and
     * cast rays.
     * <p>
     * Projects preview-space positions to screen coordinates for box selection.
     * <p>
     * The view and the model are used without null checks in click, selectAt, move, keyAt, faceOf
     * and auto, so those methods may only run once both have been set.
     * <p>
     * Until this is set, render returns right after the base screen draws, so none of the overlays
     * below appear.
     */
    @Nullable
    private GuiStructureRenderer view;
    /**
     * Its layout is what the port methods search for piece ids and pass to
     * VisualsStructureAttachment.
     * <p>
     * This is dereferenced without a null check in renderPort, arrowAt and dragArrow, so it must
     * be set before those paths run.
     * <p>
     * Supplies the controller position that converts between world coordinates and preview
     * coordinates.
     */
    @Nullable
    private StructureModel model;
    /**
     * Each frame the current instance is passed to FxRenderer.preview and replaced by what it
     * returns.
     */
    @Nullable
    private FxInstance preview;
    /**
     * A 1x1 placeholder until init computes the real bounds from the screen size.
     * <p>
     * arrowAt only hits arrows when the cursor is inside this rectangle; it starts as a 1x1
     * placeholder at the origin.
     * <p>
     * A 1x1 placeholder until the real viewport is set; handleAt() ignores every mouse position
     * outside it.
     * <p>
     * Starts as a 1x1 rectangle at the origin; it bounds the hint bar, point labels, block picking
     * and label clamping.
     * <p>
     * Starts as a 1x1 box at the origin, so contains() tests match almost nothing until a real
     * size is set.
     */
    private GuiPos viewport = GuiPos.of(0, 0, 1, 1);
    private float partialTick;

    // Library key of the preset currently being placed.
    /**
     * While this is non-null, arrows() returns no arrows.
     * <p>
     * While either this or adding is non-null, face picking can't be started.
     * <p>
     * Name of the preset being placed, or null when nothing is being placed; finish sets it back
     * to null.
     * <p>
     * Non-null while a preset is being placed; this enables block picking under the cursor and the
     * per-step point labels.
     * <p>
     * Non-null while a placement is under way. Model clicks then go to click(hit), Escape clears
     * it, and a "part/" prefix marks a library part that can be dropped onto the part list.
     */
    @Nullable
    private String placing;

    private int colorsY;
    /**
     * pressX and pressY hold the cursor at the press; dragArrow needs at least 3 pixels of
     * combined X and Y travel from them before a drag counts.
     * <p>
     * Press origin — short moves from here count as clicks, longer ones as drags.
     */
    private double pressX;
    private double pressY;
    /**
     * System.nanoTime of the previous move call, where 0 means there was none, so the first frame
     * moves the camera by nothing.
     */
    private long lastFrame;

    /**
     * Cleared at the start of every init.
     * <p>
     * Filled in the layers tab with one entry per layer not marked off. The index counts only
     * visible layers, so for layers on, off, on the entries get indexes 0 and 1 at positions 0 and
     * 2.
     * <p>
     * Each entry is {x, y, id}: the id goes to problem, and x, y mark a 64x16 hover area whose
     * status marker sits near its right edge.
     */
    private final List<int[]> dots = new ArrayList<>(); // x, y, index

    /**
     * Anchors that are only placed on the underside of a block.
     * <p>
     * Names of placement steps whose point must sit on a downward-facing face.
     * <p>
     * Step names whose point must go on a block's downward face; hovering any other face colours
     * the hint as a warning.
     */
    private final Set<String> undersides = new HashSet<>();

    /**
     * The block under the cursor; renderPort outlines it in yellow while pickingPort is set.
     */
    @Nullable
    private BlockHitResult hover;
    @Nullable
    private Vec3 ghostAt;
    /**
     * Floor height relative to the controller for the point cached in ghostAt, so the floor is
     * queried again only when the cursor moves.
     */
    private double ghostFloor;

    /**
     * A step name that currentStep returns ahead of every other step, so that further clicks keep
     * appending points to the same anchor.
     * <p>
     * When Enter clears this and no step remains, the placement finishes.
     */
    @Nullable
    private String held;

    /** When set, clicks in the viewport add points to this anchor set. */
    @Nullable
    private String adding;

    // Anchor names of the selected effect.
    /**
     * Row order and colors follow this list's order.
     * <p>
     * Anchor names of the selected effect that renderSpots draws; a name's position in this list
     * picks its colour.
     * <p>
     * The part library's composite rows, for click-through.
     */
    private final List<String> spots = new ArrayList<>();
    /**
     * Top edge of the spot rows; the mouse wheel scrolls them only at or below this y.
     */
    private int spotsY;
    /**
     * Index of the first visible row, clamped by buildSpotRows to the range 0..spotScrollMax.
     * <p>
     * Kept within 0..spotScrollMax by the wheel handler.
     */
    private int spotScroll;
    private int spotScrollMax;

    // Library key prefixes, so user presets and parts never clash with built-in preset names.
    private static final String MINE = "my/";
    private static final String PART = "part/";

    /** Set when a press in the library started a placement that may be dragged out. */
    private boolean dragFromLibrary;
    /**
     * Counts every call to startPlacing.
     * <p>
     * Counts placement starts, so a click can tell whether it started one.
     */
    private int placingStarts;
    /**
     * Reloaded from EffectStudio after every delete, rename or preset save, so the library rows
     * reflect the stored presets.
     * <p>
     * Preset name to preset JSON; the save button checks it to read "replace" when the typed name
     * already exists.
     */
    private Map<String, JsonObject> mine = EffectStudio.userPresets();
    private String search = "";
    private int libScroll;
    private int libScrollMax;
    /**
     * Kept at least 1 by buildLibrary, even on a very short screen.
     */
    private int libVisible = 1;
    /**
     * Set by a press on the library scrollbar. Drags then call scrollLibraryTo, and any release
     * clears it, even a swallowed one.
     */
    private boolean libDrag;

    private boolean worldReady;

    /**
     * State of a spot being created. newSpotId and newSpotLayer locate the layer, newSpotKey is
     * the field that will name newSpot, and newSpotPrevious holds what that field named before, or
     * null if it was absent.
     */
    @Nullable
    private String newSpot;
    /**
     * -1 while no new-spot layer is recorded.
     * <p>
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

    // Which user preset row is being renamed, or is waiting for a delete confirmation.
    @Nullable
    private String renaming;
    /**
     * Any click disarms this, copying it into deleteArmed first so widgets handling that click can
     * still see it.
     */
    @Nullable
    private String confirmDelete;
    // --- saving the selected effect as a named preset ---
    private boolean saving;

    @Nullable
    private EditBox searchBox;
    @Nullable
    private EditBox renameBox;
    @Nullable
    private EditBox presetNameBox;
    /**
     * Cleared at the start of every click. A widget may set it during super's dispatch, and the
     * box gets focus only after that dispatch returns.
     */
    @Nullable
    private EditBox focusLater;

    // --- the effect dropdown ---
    private boolean dropdown;
    /**
     * Set to the selection minus three, clamped at zero, so selection 10 opens the list at entry 7
     * with the selected effect fourth from the top.
     * <p>
     * First dropdown row shown; dropRows() clamps it to the effect count.
     */
    private int dropScroll;

    // the effect index the preset name box was opened for
    /**
     * -1 while unset; the same sentinel is used by linkFrom and pickingFor.
     */
    private int savingFor = -1;

    /** Side badges drawn this frame: x, y, side, point index, half width. */
    private final List<Object[]> sideHits = new ArrayList<>();
    private String renameText = "";
    /** The delete armed before the current click. */
    @Nullable
    private String deleteArmed;
    /**
     * Each entry is {x, y, text, argb colour} for a library section label; filled by the visible
     * library rows and cleared on every init.
     * <p>
     * The colour is -1 for every row except the port's "holding" line, which uses its own value.
     * <p>
     * Labels for the visible rows, each as x, y, text and color.
     * <p>
     * Each entry is {x, y, text, colour}, drawn as a plain string every frame.
     */
    private final List<Object[]> rowLabels = new ArrayList<>(); // x, y, text, colour
    /**
     * Primary selected point; null means nothing is selected, and handleIndex is then meaningless.
     * <p>
     * Primary selected handle; the group set holds the other members of a multi-selection.
     */
    @Nullable
    private String handleName;
    /**
     * Only read together with handleName; startLinking uses it when handleName names the family
     * being linked.
     */
    private int handleIndex;
    @Nullable
    private Handle hovered;
    private boolean dragging;
    /**
     * A release rebuilds widgets only when this is true. When it stays false, a release may
     * instead collapse the group.
     */
    private boolean dragMoved;
    private double dragY;

    private double lastMouseY;
    @Nullable
    private Handle menu;
    private int menuX;
    /**
     * Top-left corner of the context menu, taken from the release point; rows are 14 pixels tall.
     */
    private int menuY;

    // Text field with the selected handle's coordinates.
    @Nullable
    private EditBox coords;

    @Nullable
    private Button undoButton;
    @Nullable
    private Button redoButton;

    /**
     * Set when a press is fully handled, so its matching release returns true and nothing else
     * runs.
     */
    private boolean swallowRelease;

    @Nullable
    private Handle linkTarget;
    /**
     * Start point index for the next arc; -1 means none, which linking() treats as not linking.
     * <p>
     * Index of the point where a pending link starts within the anchor being added; any negative
     * value means no link is in progress.
     * <p>
     * -1 when no link is in progress; a link target with this same index is dropped so a point
     * cannot link to itself.
     * <p>
     * -1 means no link start point.
     */
    private int linkFrom = -1;

    @Nullable
    private String pickingBlocks;

    private static final double ARROW = 0.6;

    // Dragging an emitter's velocity arrow.
    /** The layer whose arrow is being dragged, or -1. */
    private int arrowLayer = -1;
    /**
     * Stays false until the 3-pixel threshold is crossed; that first move calls remember() once
     * and seeds the two fields below.
     * <p>
     * Reset to false on every arrow press.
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
     * Compared with session.selected in init; block picking survives a rebuild only while the same
     * effect is still selected.
     * <p>
     * Set to session.selected when picking starts; -1 when no pick has begun.
     */
    private int pickingFor = -1;

    // The multi-selection of handles.
    /**
     * Extra selected points besides the primary; insertion order decides which member toggleSelect
     * promotes to primary.
     * <p>
     * Insertion order is kept, and the menu counts the selected handle on top of this set.
     * <p>
     * Kept in insertion order; its size is shown next to the selected handle's name.
     * <p>
     * The other members of a multi-selection; empty outside one.
     */
    private final Set<Pick> group = new LinkedHashSet<>();
    /**
     * Cleared on every new handle grab.
     */
    private final List<Handle> dragStart = new ArrayList<>();
    /**
     * Group member pressed without ctrl; if the release comes without movement, the selection
     * collapses to this member.
     */
    @Nullable
    private Handle collapseTo;

    /**
     * Armed by a left press on the model. It turns into a real marquee only after 4 pixels of
     * movement, so a short click still counts as a click.
     */
    private boolean marqueeArmed;
    private boolean marquee;
    private double marqueeX;
    private double marqueeY;

    /**
     * facePicking and pickingPort each hide the velocity arrows while set.
     */
    private boolean facePicking;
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
     * Faces picked so far, in click order; toggleFace keeps each face in the list at most once.
     */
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
        int px = 6, bw = PANEL;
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

    /**
     * Lays the panel out top to bottom: the effect dropdown, the preset row, the three tab
     * buttons, then the body of the active tab.
     */
    private void buildInspector() {
        // The panel is 130 wide with a 6 pixel margin, so a screen 480 wide puts its left edge at
        // 344.
        int px = this.width - PANEL - 6;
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
                .bounds(px, 20, PANEL, 18).build());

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
                    .bounds(px + PANEL - 44, 40, 44, 18).build());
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
                    .bounds(px + PANEL - 46, 40, 22, 18).build());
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
                    .bounds(px + PANEL - 22, 40, 22, 18).build());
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
                    .bounds(px, y, PANEL, 18).build());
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
                    .bounds(px, y, PANEL, 18).build());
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
                            .bounds(px + PANEL - 30, sy, 14, 14).build());
                    // Together with the minus check below, the buttons keep each side between 1
                    // and 4 lines.
                    plus.active = count < 4;
                    var minus = addRenderableWidget(Button.builder(Component.literal("-"),
                                    b -> {
                                        setSideStreams(id, side, count - 1);
                                        setFocused(null);
                                    })
                            .bounds(px + PANEL - 14, sy, 14, 14).build());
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
                    .bounds(px, y, PANEL, 16).build());
        } else if (port == null) {
            addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.fluid.pick"),
                            b -> {
                                pickingPort = true;
                                rebuildWidgets();
                            })
                    .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.fluid.pick_tip")))
                    .bounds(px, y, PANEL, 16).build());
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
                    .bounds(px + PANEL - 20, y, 20, 16).build());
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
                .bounds(px, y, PANEL, 16).build());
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
                    return key + ": " + new ItemStack(blocks.get(0)).getHoverName().getString();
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
     *
     * Holds the session, the view and model it draws over, and the interaction state shared by the
     * port overlay, the seep-face editors and the velocity-arrow drag.
     */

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
                    : new double[] { p[0] + v[0] * ARROW, p[1] + v[1] * ARROW, p[2] + v[2] * ARROW };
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
        v.add(Math.round(dx / ARROW * 100.0) / 100.0);
        v.add(Math.round(dy / ARROW * 100.0) / 100.0);
        v.add(Math.round(dz / ARROW * 100.0) / 100.0);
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
        int right = px + PANEL;
        for (int i = 0; i < spots.size(); i++) {
            String spot = spots.get(i);
            int color = SPOT_COLORS[i % SPOT_COLORS.length];
            boolean arcs = linked.contains(spot);
            List<double[]> points = pointsOf(anchors.get(spot));
            // Arcs are read only for arc families; other spots get an empty list, so their point
            // rows show no arrow.
            List<int[]> links = arcs ? linksOf(fx, spot) : List.of();
            int headerIndex = rows.size();
            rows.add(new Runnable[]{() -> {
                int ry = rowY(headerIndex, top);
                rowLabels.add(new Object[]{px, ry + 3, font.plainSubstrByWidth(pretty(spot), 110), color});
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
                    int width = PANEL - (arcs ? 32 : 16);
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
                        rowLabels.add(new Object[]{px + 8, ry + 3, a + 1 + " — " + (b + 1), color});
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
                        font.plainSubstrByWidth(picking ? status : pretty(glow) + ": " + status, PANEL - (picking ? 78 : 40)),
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

    /*
     * Edits the anchor points of visual effects placed on a structure preview. handles() turns the
     * selected effect's anchors JSON into draggable points in world space; handleAt() finds the
     * nearest one under the mouse; drag(), moveSelection() and writeHandle() write new positions back;
     * changed() then re-derives the anchors that follow the moved one. Every edit first calls
     * remember(), which pushes a deep-copied snapshot of the shared session onto the undo list. undo()
     * and redo() trade snapshots through restore(), which also puts the definitions back on the live
     * preview through FxManager.
     */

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
            anchors.addProperty(h.name(), Math.round(y * 16.0) / 16.0);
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

    /** The anchor a layer uses for a given field, falling back to the schema default (a glow's is "glow"). */
    @Nullable
    private static String anchorName(JsonObject layer, String key) {
        // An explicit value wins even on a glow; an unknown type or a key that is no anchor field
        // gives null.
        if (layer.has(key)) return layer.get(key).getAsString();
        String type = layer.has("type") ? layer.get("type").getAsString() : "";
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

    /*
     * Runs an in-game editor screen where effects are placed by clicking on a structure preview and
     * picked again by clicking near where they are drawn. startPlacing turns a preset's layers into an
     * ordered list of steps, each an anchor name with the kind point, area or auto. click fills the
     * current step into pending, and once no clickable step is left, finish measures the auto anchors
     * from the first clicked point, builds and previews the definition, and appends a reference to the
     * session. Anchor coordinates are stored with the controller's position added and are shifted back
     * to preview-local positions whenever they are measured or projected.
     */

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

    /** The definition as it was first seen, kept from the first call on (a copy's is only there). */
    @Nullable private JsonObject base(ResourceLocation id) {
        JsonObject cached = session.edited.getOrDefault(id, FxManager.source(id));
        if (cached == null) return session.originals.get(id);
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
        List<double[]> points = pointsOf(at);
        // With no points, the anchor is measured from the centre of the controller's column.
        if (points.isEmpty()) return auto(kind, null, face == null ? Direction.DOWN : face, hit);
        // Only these kinds get one value per point; every other kind is measured once, from the
        // first point.
        boolean perPoint = DERIVED.contains(kind) || kind.equals("seep_top");
        if (points.size() == 1 || !perPoint) {
            double[] p = points.get(0);
            return auto(kind, point(p[0], p[1], p[2]), face == null ? faceOf(p) : face, hit);
        }
        JsonArray out = new JsonArray();
        Double uniform = null;
        boolean varies = false;
        for (double[] p : points) {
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
        if (preview == null || session.selected < 0) return null;
        // The preview holds only the entries that parse, so broken ones before the selected one don't count.
        int visual = 0;
        for (int i = 0; i <= session.selected; i++) {
            try {
                EffectVisual.parse(session.effects.get(i));
                visual++;
            } catch (Exception e) {
                if (i == session.selected) return null;
            }
        }
        return preview.problem(visual - 1, layer);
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

    /*
     * Draws the effect studio: a structure preview inside a viewport, world-space markers and a live
     * effect preview over it, and the 2D panels around it (hint bar, point labels, health dots, colour
     * swatches, effects dropdown and context menu). Each frame, render first refreshes the
     * cursor-driven state (hovered block, hovered handle, link target). It then draws the viewport and
     * layers the 2D overlays on top in a fixed order; the world-space drawing goes through
     * renderEffects. The mode fields (placing, adding, pickingBlocks, facePicking, pickingPort) decide
     * both whether blocks are picked under the cursor and which hint is shown. sideOpen and openSides
     * test the preview world around anchor points, and the library scroll helpers map between the
     * scroll offset and the scrollbar geometry.
     *
     * The effect studio: click structure blocks to place effect spots, with a live preview of the effects over the structure.
     */

    /** Draws the studio overlays, then the live effect preview over the structure. */
    private void renderEffects(PoseStack pose, MultiBufferSource buffers, Matrix4f modelView) {
        // The studio overlays are drawn before the effects check, so they still appear when there
        // is no machine or no effects.
        renderGhost(pose, buffers);
        renderArrows(pose, buffers);
        renderPickedBlocks(pose, buffers);
        renderSpots(pose, buffers);
        renderPending(pose, buffers);
        renderFaces(pose, buffers);
        renderPort(pose, buffers);
        MachineControllerBlockEntity be = EffectStudio.machine(session);
        List<EffectVisual> effects = be == null ? null : EffectStudio.effects(be);
        if (effects == null || model == null) {
            // Nothing parses: no preview, so no stale problems either.
            preview = null;
            return;
        }
        preview = FxRenderer.preview(preview, model, be.getBlockPos(), effects);
        // Camera basis from the inverse model-view matrix.
        Matrix4f inv = new Matrix4f(modelView).invert();
        org.joml.Vector3f camPos = inv.transformPosition(new org.joml.Vector3f());
        org.joml.Vector3f viewDir = inv.transformDirection(new org.joml.Vector3f(0, 0, -1)).normalize();
        org.joml.Vector3f left = inv.transformDirection(new org.joml.Vector3f(-1, 0, 0)).normalize();
        org.joml.Vector3f up = inv.transformDirection(new org.joml.Vector3f(0, 1, 0)).normalize();
        // The previous null checks on effects and model make it safe to use be here.
        FxRenderer.renderPreview(preview, view.previewWorld(), pose, buffers, camPos, left, up, viewDir, !session.idle, previewFluids(effects, be), partialTick);
    }

    @Override
    public void render(GuiGraphics gfx, int mx, int my, float partialTick) {
        // The base screen draws its widgets first, so everything after this paints over them.
        super.render(gfx, mx, my, partialTick);
        if (view == null) {
            return;
        }
        // Stored for renderEffects, which takes no tick argument.
        this.partialTick = partialTick;
        move();
        // Block under the cursor, only while something is being placed or picked.
        hover = placing != null || adding != null || facePicking || pickingPort
                ? viewport.contains(mx, my) ? view.pick(mx, my) : null : null;
        // While dragging, the selected handle stays hovered even if the cursor leaves it; an open
        // context menu suppresses handle hover entirely.
        hovered = dragging ? handle() : menu == null ? handleAt(mx, my) : null;
        linkTarget = linking() ? handleAt(mx, my, adding) : null;
        if (linkTarget != null && linkTarget.index() == linkFrom) {
            linkTarget = null;
        }
        // Viewport shade sits below the structure view.
        gfx.fill(viewport.x(), viewport.y(), viewport.x() + viewport.w(), viewport.y() + viewport.h(), 0x66000000);
        // With an identity pose the structure view draws in its own coordinates; popping
        // afterwards restores the GUI pose for the overlays.
        gfx.pose().pushPose();
        gfx.pose().setIdentity();
        view.setViewport(viewport);
        view.init();
        view.render(gfx, mx, my, viewport.contains(mx, my));
        gfx.pose().popPose();
        // rebuildWidgets runs exactly once, on the first frame that gets this far with a view
        // present.
        if (!worldReady) {
            worldReady = true;
            rebuildWidgets();
        }
        if (!session.collapsed) {
            gfx.drawString(font, Component.translatable("gui.mm.effect_studio.add_effect"), 6, 8, 0xFFFFFF);
            gfx.drawString(font, Component.translatable("gui.mm.effect_studio.placed"), width - PANEL - 6, 8, 0xFFFFFF);
        }
        // The step the next click fills while placing, and whether it (or the spot being added) needs an underside.
        String[] cursorStep = placing == null ? null : currentStep();
        // While placing, the current step's name decides the underside rule; while adding a spot,
        // the selected effect's underside set decides it for the name being added.
        boolean cursorUnderside = cursorStep != null
                ? undersides.contains(cursorStep[0])
                : adding != null && selectedId() != null && undersidesOf(base(selectedId())).contains(adding);
        Component hint;
        if (cursorStep != null) {
            // The hint key suffix is "held" for the held step, "underside" when a downward face is
            // needed, and otherwise the step's own kind, so a kind of "auto" reads the key
            // gui.mm.effect_studio.click.auto.
            String kind = cursorStep[0].equals(held) ? "held" : cursorUnderside ? "underside" : cursorStep[1];
            hint = Component.translatable("gui.mm.effect_studio.click." + kind, presetLabel(placing), cursorStep[0]);
        } else if (pickingBlocks != null) {
            hint = Component.translatable("gui.mm.effect_studio.click.pick", pretty(pickingBlocks));
        } else if (facePicking) {
            hint = Component.translatable("gui.mm.effect_studio.click.faces", centreFaces.size());
        } else if (pickingPort) {
            hint = Component.translatable("gui.mm.effect_studio.click.port");
        } else if (adding != null && linking()) {
            hint = Component.translatable("gui.mm.effect_studio.click.link", linkFrom + 1);
        } else if (adding != null) {
            hint = Component.translatable(cursorUnderside ? "gui.mm.effect_studio.click.add_underside" : "gui.mm.effect_studio.click.add", adding);
        } else if (session.tab == 2 && !arrows().isEmpty()) {
            hint = Component.translatable("gui.mm.effect_studio.arrow_hint");
        } else if (selectedId() != null && !spots.isEmpty()) {
            hint = Component.translatable("gui.mm.effect_studio.drag_hint");
        } else {
            hint = Component.translatable("gui.mm.effect_studio.controls");
        }
        // A warning is raised only when an underside is required and the hovered face is not DOWN;
        // without a hovered block there is no warning.
        boolean wrongFace = cursorUnderside && hover != null && hover.getDirection() != Direction.DOWN;
        int hintColor = wrongFace ? 0xFF5555 : cursorStep != null || adding != null || pickingBlocks != null || facePicking || pickingPort ? 0xFFFF55 : 0xA0A0A0;
        // Hint wrapped over the viewport top, up to 4 lines.
        List<net.minecraft.util.FormattedCharSequence> hintLines = font.split(hint, viewport.w() - 12);
        // Height is 4 px top padding, 10 px per line and 2 px bottom, capped at four lines: three
        // lines give 4 + 30 + 2 = 36 px, and the maximum is 46 px.
        int hintH = 4 + Math.min(4, hintLines.size()) * 10 + 2;
        gfx.fill(viewport.x(), viewport.y(), viewport.x() + viewport.w(), viewport.y() + hintH, 0x66000000);
        for (int i = 0; i < Math.min(4, hintLines.size()); i++) {
            gfx.drawCenteredString(font, hintLines.get(i), viewport.x() + viewport.w() / 2, viewport.y() + 4 + i * 10, hintColor);
        }
        // Marquee rectangle between the press point and the cursor.
        if (marquee) {
            // Taking min and max lets the marquee be dragged in any direction and still give a
            // non-negative width and height.
            int rx0 = (int) Math.min(pressX, marqueeX), ry0 = (int) Math.min(pressY, marqueeY);
            int rx1 = (int) Math.max(pressX, marqueeX), ry1 = (int) Math.max(pressY, marqueeY);
            gfx.fill(rx0, ry0, rx1, ry1, 0x3340C0FF);
            gfx.renderOutline(rx0, ry0, rx1 - rx0, ry1 - ry0, 0xFF40C0FF);
        }
        // Number the points of every multi-point spot of the selected effect.
        if (!spots.isEmpty() && view != null) {
            net.minecraft.core.BlockPos origin = model.layout().getCharGrid().getControllerPos();
            JsonObject anchors = selectedAnchors();
            for (int sp = 0; sp < spots.size(); sp++) {
                String an = spots.get(sp);
                List<double[]> pts = pointsOf(anchors.get(an));
                // Single-point spots get no numbers; only spots with two or more points are
                // numbered, from 1.
                if (pts.size() < 2) {
                    continue;
                }
                for (int i = 0; i < pts.size(); i++) {
                    double[] q = pts.get(i);
                    double[] scr = view.project(q[0] - origin.getX(), q[1] - origin.getY(), q[2] - origin.getZ());
                    if (scr != null && viewport.contains((int) scr[0], (int) scr[1])) {
                        // Colours cycle by spot index, so the seventh spot (index 6) reuses the
                        // first colour.
                        gfx.drawString(font, String.valueOf(i + 1), insideX((int) scr[0] + 5, String.valueOf(i + 1)), (int) scr[1] - 10, SPOT_COLORS[sp % SPOT_COLORS.length]);
                    }
                }
            }
        }
        // While placing, label the points already set for each non-auto step.
        if (placing != null && view != null) {
            net.minecraft.core.BlockPos origin = model.layout().getCharGrid().getControllerPos();
            // colIdx advances only for labelled steps, so skipped "auto" steps do not leave gaps
            // in the colour cycle.
            int colIdx = 0;
            for (String[] st : steps) {
                if (st[1].equals("auto")) {
                    continue;
                }
                int colour = SPOT_COLORS[colIdx++ % SPOT_COLORS.length];
                List<double[]> pts = pointsOf(pending.get(st[0]));
                for (int i = 0; i < pts.size(); i++) {
                    double[] q = pts.get(i);
                    double[] scr = view.project(q[0] - origin.getX(), q[1] - origin.getY(), q[2] - origin.getZ());
                    if (scr != null && viewport.contains((int) scr[0], (int) scr[1])) {
                        // When a step has several points, the 1-based point number is added after
                        // its name, for example "Name 2".
                        String label = pts.size() > 1 ? pretty(st[0]) + " " + (i + 1) : pretty(st[0]);
                        gfx.drawString(font, label, insideX((int) scr[0] + 5, label), (int) scr[1] - 10, colour);
                    }
                }
            }
        }
        for (Object[] r : rowLabels) {
            gfx.drawString(font, (String) r[2], (int) r[0], (int) r[1], (int) r[3]);
        }
        drawSeepSides(gfx, mx, my);
        drawLibraryScroll(gfx);
        // The drag label appears only once the cursor has moved at least 4 px from the press
        // point, counted as |dx| + |dy|, so 3 right and 1 down is enough.
        if (dragFromLibrary && placing != null && Math.abs(mx - pressX) + Math.abs(my - pressY) >= 4) {
            String label = presetLabel(placing);
            int lw = font.width(label);
            gfx.fill(mx + 8, my + 6, mx + 14 + lw, my + 19, 0xE0101010);
            gfx.drawString(font, label, mx + 11, my + 9, 0xFFFF55);
        }
        // If several hovered dots have a problem, the last one in the list supplies the tooltip.
        String dotHealth = null;
        for (int[] dot : dots) {
            String h = problem(dot[2]);
            // No problem gives the healthy colour, a problem listed in NOTES gives the note
            // colour, and any other problem gives the error colour.
            int c = h == null ? 0xFF40E040 : NOTES.contains(h) ? 0xFFE0C040 : 0xFFE04040;
            // A 5x5 dark frame is drawn first, with a 3x3 status fill on top inside it.
            gfx.fill(dot[0] + 57, dot[1] + 2, dot[0] + 62, dot[1] + 7, 0xFF000000);
            gfx.fill(dot[0] + 58, dot[1] + 3, dot[0] + 61, dot[1] + 6, c);
            if (h != null && mx >= dot[0] && mx < dot[0] + 64 && my >= dot[1] && my < dot[1] + 16) {
                dotHealth = h;
            }
        }
        if (dotHealth != null) {
            gfx.renderTooltip(font, font.split(Component.translatable("gui.mm.effect_studio.health." + dotHealth), 180), mx, my);
        }
        // Colour swatches on the selected effect's third tab.
        if (selectedId() != null && session.tab == 2 && !session.collapsed) {
            int gx = width - PANEL - 6;
            for (int i = 0; i < COLORS.length; i++) {
                // Swatches run five per row, 26 px apart across and 18 px down: index 7 lands at
                // column 2, row 1, which is gx + 55 and colorsY + 21.
                int sx = gx + (i % 5) * 26 + 3;
                int sy = colorsY + (i / 5) * 18 + 3;
                // The hex after the leading # is parsed, and the top byte is forced on so the
                // swatch is fully opaque.
                gfx.fill(sx, sy, sx + 18, sy + 10, 0xFF000000 | Integer.parseInt(COLORS[i].substring(1), 16));
            }
        }
        // Selected handle's name above its coordinate box.
        Handle sel = handle();
        if (coords != null && sel != null) {
            // Point indices are stored from 0 but displayed from 1.
            String name = sel.index() < 0 ? pretty(sel.name()) : pretty(sel.name()) + " #" + (sel.index() + 1);
            if (!group.isEmpty()) {
                name += "  " + Component.translatable("gui.mm.effect_studio.selected_more", group.size()).getString();
            }
            gfx.drawString(font, name, coords.getX(), coords.getY() - 10, 0xFFFFFF);
            coords.render(gfx, mx, my, partialTick);
        }
        if (centreButton != null) {
            centreButton.render(gfx, mx, my, partialTick);
        }
        if (facesButton != null) {
            facesButton.render(gfx, mx, my, partialTick);
        }
        // Effects dropdown: a bounded scrolling list over the selector.
        if (dropdown) {
            int dx = width - PANEL - 6;
            // Rows are 16 px high from y = 41, and row i shows effect dropScroll + i; the arrow is
            // drawn only when effects remain below the last visible row.
            int visible = dropRows();
            gfx.fill(dx, 40, dx + PANEL, 40 + visible * 16 + 2, 0xF0101010);
            for (int i = 0; i < visible; i++) {
                int idx = dropScroll + i;
                int y = 41 + i * 16;
                boolean hov = mx >= dx && mx < dx + PANEL && my >= y && my < y + 16;
                if (hov || idx == session.selected) {
                    gfx.fill(dx + 1, y, dx + PANEL - 1, y + 16, hov ? 0xFF3A3A3A : 0xFF263040);
                }
                // Labels are trimmed to 122 px so they fit inside the 130 px wide panel.
                gfx.drawString(font, font.plainSubstrByWidth((idx + 1) + ". " + label(session.effects.get(idx)), 122), dx + 4, y + 4, 0xFFFFFF);
            }
            if (dropScroll + visible < session.effects.size()) {
                gfx.drawCenteredString(font, "▼", dx + 65, 40 + visible * 16 - 6, 0xFF808080);
            }
        }
        // Right-click context menu.
        if (menu != null) {
            String[] entries = menuEntries(menu);
            int w = menuWidth(entries, menu);
            // The menu is entries × 14 px tall plus 2 px, with each entry's hover band offset by 1
            // px.
            gfx.fill(menuX, menuY, menuX + w, menuY + entries.length * 14 + 2, 0xEE101010);
            for (int i = 0; i < entries.length; i++) {
                int ey = menuY + 1 + i * 14;
                boolean hov = mx >= menuX && mx < menuX + w && my >= ey && my < ey + 14;
                if (hov) {
                    gfx.fill(menuX + 1, ey, menuX + w - 1, ey + 14, 0xFF3A3A3A);
                }
                gfx.drawString(font, menuLabel(entries[i], menu), menuX + 4, ey + 3, 0xFFFFFF);
            }
        }
    }

    /** True when a block at the point has air (or a collision-less block) beside it on the given horizontal side: 0=N 1=E 2=S 3=W. A point inside a block checks that block; a point on a
     * block boundary checks the non-air blocks on each side of it. */
    private boolean sideOpen(double[] anchor, int side) {
        net.minecraft.core.BlockPos origin = model.layout().getCharGrid().getControllerPos();
        BlockAndTintGetter world = view.previewWorld();
        // The offsets follow the game's axes: north is -Z, east +X, south +Z, west -X.
        int[][] offs = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
        // A 1e-6 tolerance makes a coordinate just below an integer count as that integer, so a
        // point resting on a block edge is treated as lying on the boundary.
        double lx = anchor[0] - origin.getX(), lz = anchor[2] - origin.getZ();
        int bx0 = (int) Math.floor(lx + 1e-6);
        int bz0 = (int) Math.floor(lz + 1e-6);
        // A coordinate on an integer boundary checks the blocks on both sides of it: lx = 3.0
        // checks blocks 2 and 3, while lx = 3.5 checks only block 3.
        int bxMin = Math.abs(lx - bx0) < 1e-6 ? bx0 - 1 : bx0;
        int bzMin = Math.abs(lz - bz0) < 1e-6 ? bz0 - 1 : bz0;
        // A point is interior only when neither axis is on a boundary; its single block is then
        // tested even if it is air, whereas boundary points skip air blocks.
        boolean interior = bxMin == bx0 && bzMin == bz0;
        int by0 = (int) Math.floor(anchor[1] - origin.getY() + 0.001);
        for (int bx = bxMin; bx <= bx0; bx++) {
            for (int bz = bzMin; bz <= bz0; bz++) {
                if (interior || !world.getBlockState(new BlockPos(bx, by0, bz)).isAir()) {
                    BlockPos beside = new BlockPos(bx + offs[side][0], by0, bz + offs[side][1]);
                    BlockState neighbour = world.getBlockState(beside);
                    // A neighbour with no collision shape counts as open just like air; the method
                    // returns true on the first open side it finds.
                    if (neighbour.isAir() || neighbour.getCollisionShape(world, beside).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Open horizontal sides around the selected effect's anchor points for a seep; {@code null} when there is no view, model or point to check. */
    @Nullable
    private Set<String> openSides(JsonObject seep) {
        if (view == null || model == null) {
            return null;
        }
        List<double[]> pts = pointsOf(selectedAnchors().get(seepAt(seep)));
        if (pts.isEmpty()) {
            return null;
        }
        String[] names = { "north", "east", "south", "west" };
        Set<String> open = new HashSet<>();
        // Sides are unioned across all points, so one open point opens that side; an empty set
        // means every side is blocked, which differs from a null result.
        for (double[] q : pts) {
            for (int s = 0; s < 4; s++) {
                if (sideOpen(q, s)) {
                    open.add(names[s]);
                }
            }
        }
        return open;
    }

    /** X clamped so a label of the given text stays inside the viewport. */
    private int insideX(int x, String text) {
        // If the label is wider than the viewport, the lower bound wins and the label starts at
        // the viewport's left edge plus 2.
        return Math.max(viewport.x() + 2, Math.min(x, viewport.x() + viewport.w() - font.width(text) - 2));
    }

    /** Library scrollbar: a track and thumb, shown only while the list overflows its area. */
    private void drawLibraryScroll(GuiGraphics gfx) {
        // The early return when libScrollMax is not positive also keeps the division below from
        // ever dividing by zero.
        if (session.collapsed || libScrollMax <= 0) {
            return;
        }
        int x = 136 + 2, top = 42, h = libVisible * 16;
        // The thumb's share of the track matches the visible rows' share of the total, with a 12
        // px minimum; with 5 visible rows and a max of 5, h = 80, thumb = 40, and libScroll 2 puts
        // it at y = 42 + 40 × 2 / 5 = 58.
        int thumb = Math.max(12, h * libVisible / (libVisible + libScrollMax));
        int ty = top + (h - thumb) * libScroll / libScrollMax;
        gfx.fill(x, top, x + 3, top + h, 0x40FFFFFF);
        gfx.fill(x, ty, x + 3, ty + thumb, libDrag ? 0xFFFFFFFF : 0xC0FFFFFF);
    }

    private boolean overLibraryScroll(double mx, double my) {
        // The hit area is 6 px wide, from x = 136, which is wider than the 3 px track drawn at x =
        // 138, making it easier to grab.
        return !session.collapsed && libScrollMax > 0 && mx >= 136 && mx < 142 && my >= 42 && my < 42 + libVisible * 16;
    }

    private void scrollLibraryTo(double my) {
        int h = libVisible * 16;
        int thumb = Math.max(12, h * libVisible / (libVisible + libScrollMax));
        // Centres the thumb on the cursor; with h = 80 and thumb = 40, my = 82 gives frac = 0.5,
        // and Math.round(2.5) gives 3 when the max is 5. The Math.max(1, …) covers a thumb that
        // fills the whole track.
        double frac = (my - 42 - thumb / 2.0) / Math.max(1, h - thumb);
        int next = Math.max(0, Math.min(libScrollMax, (int) Math.round(frac * libScrollMax)));
        // Widgets are rebuilt only when the offset actually changes, not on every drag event.
        if (next != libScroll) {
            libScroll = next;
            rebuildWidgets();
        }
    }

    /*
     * Handles input for an editor screen that overlays panels on a rendered structure model, checking
     * each press in a fixed order: dropdown, library scrollbar, panel widgets, seep side badges,
     * context menu, arrows, handles, then marquee or widget dispatch. The press position saved in
     * mouseClicked is compared in mouseDragged and mouseReleased against a 4-pixel Manhattan distance,
     * which separates clicks from drags. Flags such as swallowRelease, dragging, arrowLayer,
     * marqueeArmed and dragFromLibrary carry what a press started over to its release. Seep side
     * badges are recorded into sideHits while they are drawn, and the next click hit-tests against
     * that list. Sliders write into a shared value array and record undo state before each change.
     *
     * Editor screen for a structure's effects, drawn over its rendered model.
     */

    /**
     * Draws N/E/S/W badges around the selected seep point and records each one in sideHits for
     * mouseClicked. Badges are hidden while placing, adding, face picking or port picking.
     */
    private void drawSeepSides(GuiGraphics gfx, int mouseX, int mouseY) {
        sideHits.clear();
        var id = selectedId();
        JsonObject seep = id == null || view == null || placing != null || adding != null
                || facePicking || pickingPort ? null : firstSeep(base(id));
        if (seep == null) return;
        // The anchor set is named by "at", which defaults to "drips" when it is missing or not a
        // primitive.
        var at = seep.has("at") && seep.get("at").isJsonPrimitive() ? seep.get("at").getAsString() : "drips";
        var points = pointsOf(selectedAnchors().get(at));
        if (points.isEmpty()) return;
        // View coordinates are relative to the controller, so it is subtracted from every point.
        BlockPos origin = model.layout().getCharGrid().getControllerPos();
        var layerFaces = seepFaces(seep);
        String[] sides = {"north", "east", "south", "west"};
        // Badges are only drawn around the selected point.
        for (int j = 0; j < points.size(); j++) {
            if (!at.equals(handleName) || j != handleIndex) continue;
            var p = points.get(j);
            double bx = p[0] - origin.getX(), bz = p[2] - origin.getZ();
            // A coordinate within 1e-6 of an integer counts as lying on a block boundary. For
            // example, bx = 3.0 gives cx = 3, while bx = 3.4 gives cx = 3.5.
            boolean wallX = Math.abs(bx - Math.rint(bx)) < 1e-6, wallZ = Math.abs(bz - Math.rint(bz)) < 1e-6;
            // A coordinate on a block boundary sits on that boundary; otherwise
            // it is centred in its cell.
            double cx = wallX ? Math.rint(bx) : Math.floor(bx) + 0.5;
            // Adding 0.001 keeps values just under an integer in the upper cell: 1.9995 becomes
            // 2.0005, floors to 2, and gives cy = 2.5.
            double cy = Math.floor(p[1] - origin.getY() + 0.001) + 0.5;
            double cz = wallZ ? Math.rint(bz) : Math.floor(bz) + 0.5;
            // Badge offsets from the centre are indexed in the order of sides. North is -z, east
            // +x, south +z and west -x. On a boundary the badge sits 1.12 out so it clears the
            // wall; otherwise it sits 0.62 out.
            double off = 0.62, wall = 1.12;
            double[][] s = {{0, wallZ ? -wall : -off}, {wallX ? wall : off, 0}, {0, wallZ ? wall : off}, {wallX ? -wall : -off, 0}};
            // The point's own face set, falling back to the layer's.
            var own = pointFaces(seep, j);
            var shown = own != null ? own : layerFaces;
            for (int i = 0; i < 4; i++) {
                if (!sideOpen(p, i)) continue;
                var sp = view.project(cx + s[i][0], cy, cz + s[i][1]);
                // Badges that fail to project or fall outside the viewport are neither drawn nor
                // made clickable.
                if (sp == null || !viewport.contains((int) sp[0], (int) sp[1])) continue;
                boolean lit = shown != null && shown.contains(sides[i]);
                int screenX = (int) sp[0], screenY = (int) sp[1];
                // An unchosen side reads as one; otherwise the badge counts
                // the side's streams.
                int streams = shown != null && !lit ? 1 : sideCount(seep, j, sides[i]);
                var letter = sides[i].substring(0, 1).toUpperCase(Locale.ROOT);
                // A badge with a count after the letter is drawn wider.
                int half = streams > 1 ? 9 : 6;
                // The badge is 12 pixels tall; a lit side gets a green fill.
                gfx.fill(screenX - half, screenY - 6, screenX + half, screenY + 6,
                        lit ? 0xC0105010 : 0xC0101010);
                gfx.drawCenteredString(font, streams > 1 ? letter + streams : letter,
                        screenX, screenY - 4, shown == null ? 0xFFC0C0C0 : (lit ? 0xFF55FF55 : 0xFF808080));
                // Entry layout read back by mouseClicked: [0] and [1] are the screen centre, [2]
                // the side name, [3] the point index and [4] the half width.
                sideHits.add(new Object[]{screenX, screenY, sides[i], j, half});
                // No tooltip while a context menu is open, because the menu would cover it.
                if (menu == null && Math.abs(mouseX - screenX) <= half && Math.abs(mouseY - screenY) <= 6)
                    gfx.renderTooltip(font, font.split(Component.translatable(
                            "gui.mm.effect_studio.seep.badge_tip", streams), 180), mouseX, mouseY);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The press origin is kept for the 4-pixel click-or-drag tests in mouseDragged and
        // mouseReleased.
        pressX = mouseX;
        pressY = mouseY;
        marqueeArmed = false;
        marquee = false;
        // The armed delete stays readable while this click is handled.
        deleteArmed = confirmDelete;
        // Rebuilding widgets removes the delete confirmation from the panel.
        if (confirmDelete != null) {
            confirmDelete = null;
            rebuildWidgets();
        }
        focusLater = null;
        // Clicking outside a focused box releases it, so the viewport's keys work again.
        if (getFocused() instanceof EditBox box && !box.isMouseOver(mouseX, mouseY)) {
            setFocused(null);
        }
        // An open dropdown consumes the next click; a click on a row selects that effect.
        if (dropdown) {
            dropdown = false;
            swallowRelease = true;
            // The dropdown is 130 wide, 6 from the right edge, with 16-pixel rows starting at y =
            // 41. For example, mouseY = 73 gives row 2, which selects effect dropScroll + 2.
            int boxX = width - PANEL - 6;
            int row = (int) ((mouseY - 41) / 16);
            if (button == 0 && mouseX >= boxX && mouseX < boxX + PANEL && mouseY >= 41
                    && row >= 0 && row < dropRows()) {
                session.selected = dropScroll + row;
                // Switching effects drops linking, the selection, save mode and the spot scroll,
                // since these belonged to the old effect.
                adding = null; linkFrom = -1; deselect();
                saving = false; spotScroll = 0; rebuildWidgets();
            }
            // Any click while the dropdown is open closes it and is consumed, even outside the
            // list.
            return true;
        }
        if (button == 0 && menu == null && overLibraryScroll(mouseX, mouseY)) {
            libDrag = true;
            swallowRelease = true;
            scrollLibraryTo(mouseY);
            return true;
        }
        // Clicks on the panels go to their widgets.
        if (menu == null && overOverlay(mouseX, mouseY)) {
            var absorbed = super.mouseClicked(mouseX, mouseY, button);
            // A pressed button does not keep focus.
            if (getFocused() instanceof Button) setFocused(null);
            return absorbed;
        }
        // Left click toggles a side badge, right click cycles its streams;
        // the nearest badge under the cursor wins.
        if ((button == 0 || button == 1) && menu == null && selectedId() != null && handleAt(mouseX, mouseY) == null) {
            Object[] hit = null;
            double bestDist = Double.MAX_VALUE;
            for (var cand : sideHits) {
                // A badge matches when |dx| <= its half width and |dy| <= 6. Among overlapping
                // matches, the smallest squared distance to a centre wins.
                double dx = mouseX - (int) cand[0], dy = mouseY - (int) cand[1];
                if (Math.abs(dx) > (int) cand[4] || Math.abs(dy) > 6) continue;
                if (dx * dx + dy * dy < bestDist) { bestDist = dx * dx + dy * dy; hit = cand; }
            }
            if (hit != null) {
                if (button == 0) toggleSeepFace(selectedId(), (String) hit[2], (int) hit[3]);
                else cycleSideStreams(selectedId(), (String) hit[2], (int) hit[3]);
                swallowRelease = true;
                return true;
            }
        }
        if (menu != null) {
            swallowRelease = true; // consume the matching release too
            var target = menu;
            var items = menuEntries(target);
            // The menu is closed before its action runs, so the action sees no open menu.
            menu = null;
            // Clicking an option acts on the handle the menu was opened for;
            // clicking outside just dismisses.
            int row = (int) ((mouseY - menuY - 1) / 14.0);
            if (button == 0 && mouseX >= menuX && mouseX < menuX + menuWidth(items, target) && mouseY >= menuY && row >= 0 && row < items.length) {
                // A "layer:N" item passes N and the target's point index to toggleSkip. Any item
                // not named in the switch falls to the default, centreSelected.
                if (items[row].startsWith("layer:")) toggleSkip(Integer.parseInt(items[row].substring(6)), target.index());
                else switch (items[row]) {
                    case "split" -> splitSpot(target);
                    case "faces" -> facesPressed();
                    default -> centreSelected();
                    case "add_to" -> { var arc = arcTargetAt(target);
                        if (arc != null) { adding = arc; linkFrom = -1; deselect(); placing = null; steps.clear(); rebuildWidgets(); } }
                    case "link" -> { selectOnly(target.name(), target.index()); startLinking(target.name()); }
                    case "unlink" -> unlink(target);
                    case "delete" -> deleteSelected();
                }
            }
            return true;
        }
        // A press on an arrow drags it, unless a handle under the cursor is
        // nearer than the arrow's head.
        double[] hitArrow = button != 0 || view == null ? null : arrowAt(mouseX, mouseY);
        if (hitArrow != null) {
            var cover = handleAt(mouseX, mouseY);
            if (cover != null) {
                var origin = model.layout().getCharGrid().getControllerPos();
                double[] tip = view.project(hitArrow[4] - origin.getX(), hitArrow[5] - origin.getY(),
                        hitArrow[6] - origin.getZ());
                double[] dot = view.project(cover.x() - origin.getX(), cover.y() - origin.getY(),
                        cover.z() - origin.getZ());
                // Screen-space squared distances are compared: if the handle's dot is nearer the
                // cursor than the arrow tip, the press goes to the handle.
                if (tip != null && dot != null
                        && (dot[0] - mouseX) * (dot[0] - mouseX) + (dot[1] - mouseY) * (dot[1] - mouseY)
                                < (tip[0] - mouseX) * (tip[0] - mouseX) + (tip[1] - mouseY) * (tip[1] - mouseY)) {
                    hitArrow = null;
                }
            }
        }
        if (hitArrow != null) {
            setFocused(null);
            {
                // dragArrow follows this layer until a release resets it to -1.
                arrowLayer = (int) hitArrow[0];
                arrowMoved = false; return true;
            }
        }
        if (button == 0 && view != null) {
            var grabbed = handleAt(mouseX, mouseY);
            if (grabbed != null) {
                // Grabbing a handle drops text focus.
                setFocused(null);
                // Ctrl-click only toggles membership and never starts a drag; its release is
                // swallowed.
                if (hasControlDown()) { toggleSelect(grabbed); rebuildWidgets(); swallowRelease = true; return true; }
                collapseTo = null;
                if (!isSelected(grabbed.name(), grabbed.index())) {
                    selectOnly(grabbed.name(), grabbed.index());
                    rebuildWidgets();
                } else if (!group.isEmpty()) {
                    // Pressing a group member keeps the group and makes the
                    // pressed member the grip; a plain click collapses the
                    // group to it on release.
                    collapseTo = grabbed;
                    // Makes the pressed member the primary handle: it leaves the group, and the
                    // old primary joins the group in its place.
                    if (!grabbed.name().equals(handleName) || grabbed.index() != handleIndex) {
                        group.remove(new Pick(grabbed.name(), grabbed.index()));
                        group.add(new Pick(handleName, handleIndex));
                        handleName = grabbed.name();
                        handleIndex = grabbed.index();
                        rebuildWidgets();
                    }
                }
                // From here mouseDragged routes left drags to drag(), and the release ends the
                // grab.
                dragging = true;
                dragMoved = false;
                dragStart.clear();
                return true;
            }
        }
        // A press on the model arms a marquee; it only starts once the
        // pointer moves far enough, so a click still clicks.
        marqueeArmed = button == 0 && view != null && viewport.contains((int) mouseX, (int) mouseY)
                && selectedId() != null
                && menu == null && placing == null && adding == null && pickingBlocks == null
                && !facePicking && !pickingPort
                && !handles().isEmpty();
        // Comparing the counter before and after super's dispatch shows whether this click started
        // a placement.
        int was = placingStarts;
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        // Armed only by a click that started a placement — mouseReleased
        // checks the distance travelled.
        dragFromLibrary = button == 0 && !session.collapsed && mouseX < 138 && placing != null && placingStarts != was;
        deleteArmed = null;
        // An EditBox that asked for focus during super's dispatch gets it now;
        // otherwise a pressed button does not keep focus.
        if (focusLater != null) {
            setFocused(focusLater);
            focusLater = null;
        } else if (handled && getFocused() instanceof Button) {
            setFocused(null);
        }
        return handled;
    }

    /** Rows the dropdown shows — the rest scroll. Shared by the clicker and
     *  the scroller so the option that opens on screen is the one clicked. */
    private int dropRows() {
        // Example: height 240 gives 12 rows. With 20 effects, dropScroll is clamped to at most 8.
        // With fewer effects than rows, it becomes 0 and every effect is shown; with none, this
        // returns 0.
        int rows = Math.max(1, (height - 48) / 16);
        dropScroll = Math.max(0, Math.min(dropScroll, session.effects.size() - rows));
        return Math.min(rows, session.effects.size() - dropScroll);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (dropdown && mouseX >= width - PANEL - 6) {
            // Each wheel event moves one row by the sign of scrollY, so -2.5 moves down one. The
            // upper bound is applied the next time dropRows() runs.
            dropScroll = Math.max(0, dropScroll - (int) Math.signum(scrollY));
            return true;
        }
        // The library panel is x < 138 and y >= 42. Widgets are rebuilt only when the clamped
        // offset actually changes.
        if (!session.collapsed && mouseX < 138 && mouseY >= 42) {
            int next = Math.max(0, Math.min(libScrollMax, libScroll - (int) Math.signum(scrollY)));
            if (next != libScroll) {
                libScroll = next;
                rebuildWidgets();
            }
            return true;
        }
        // The spot list scrolls only on the first tab, in the right-hand column at or below
        // spotsY.
        if (!session.collapsed && session.tab == 0 && !spots.isEmpty()
                && mouseX >= width - PANEL - 8 && mouseY >= spotsY) {
            int next = Math.max(0, Math.min(spotScrollMax, spotScroll - (int) Math.signum(scrollY)));
            if (next != spotScroll) {
                spotScroll = next;
                rebuildWidgets();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Order matters: a library scroll, then an arrow, then a handle drag take the drag before
        // the marquee does.
        if (libDrag && button == 0) {
            scrollLibraryTo(mouseY);
            return true;
        } else if (arrowLayer >= 0 && button == 0) {
            dragArrow(mouseX, mouseY);
            return true;
        } else if (dragging && button == 0) {
            drag(mouseX, mouseY);
            return true;
        } else if (marqueeArmed && button == 0) {
            marqueeX = mouseX;
            marqueeY = mouseY;
            // For example, moving 3 right and 1 down totals 4 and starts the marquee. Before that,
            // drags still reach the widgets.
            if (!marquee && Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) >= 4) marquee = true;
            if (marquee) return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared before the swallow check so a library drag always ends on release.
        if (libDrag) {
            libDrag = false;
        }
        if (swallowRelease) {
            swallowRelease = false;
            return true;
        }
        // A real drag out of the library drops the part where it is released:
        // onto the effect's part list or onto the model.
        if (dragFromLibrary && button == 0) {
            dragFromLibrary = false;
            // A release within 4 pixels counts as a click and falls through to the normal click
            // handling below.
            boolean dragged = Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) >= 4;
            if (dragged && placing != null && view != null) {
                var placedId = selectedId();
                // A part dropped over the right-hand panel (x >= width - 136) is added to the
                // effect's part list without the "part/" prefix, and the placement ends.
                if (placing.startsWith(PART) && placedId != null && !session.collapsed && mouseX >= width - PANEL - 6) {
                    var part = placing.substring(PART.length());
                    placing = null; held = null; steps.clear();
                    addPart(placedId, part);
                    return true;
                } else if (viewport.contains((int) mouseX, (int) mouseY)) {
                    var hit = view.pick(mouseX, mouseY);
                    if (hit != null) click(hit);
                    return true;
                }
            }
        }
        if (marquee && button == 0) {
            marquee = false;
            marqueeArmed = false;
            // The ctrl state is passed along so the box can extend the selection rather than
            // replace it.
            selectBox(pressX, pressY, mouseX, mouseY, hasControlDown());
            return true;
        }
        // A release over the panels only ends a grab; it never reaches the viewport.
        if (overOverlay(mouseX, mouseY)) {
            arrowLayer = -1;
            marqueeArmed = false;
            collapseTo = null;
            if (dragging) {
                dragging = false;
                if (dragMoved) rebuildWidgets();
            }
            return super.mouseReleased(mouseX, mouseY, button);
        }
        if (arrowLayer >= 0 && button == 0) {
            arrowLayer = -1;
            return true;
        }
        marqueeArmed = false;
        if (dragging && button == 0) {
            dragging = false;
            if (dragMoved) rebuildWidgets();
            else if (collapseTo != null && isSelected(collapseTo.name(), collapseTo.index())) {
                // A plain click on a member collapses the group to it.
                selectOnly(collapseTo.name(), collapseTo.index());
                rebuildWidgets();
            }
            collapseTo = null;
            return true;
        }
        // Right-clicking a handle selects it and opens its menu — but only
        // when there is something in it to act on.
        if (button == 1 && view != null && Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) < 4) {
            var grabbed = handleAt(mouseX, mouseY);
            if (grabbed != null && menuEntries(grabbed).length > 0) {
                if (!isSelected(grabbed.name(), grabbed.index())) selectOnly(grabbed.name(), grabbed.index());
                rebuildWidgets();
                menu = grabbed;
                menuX = (int) mouseX;
                menuY = (int) mouseY;
                return true;
            }
        }
        // A plain click in the viewport deselects; a ctrl-click keeps the selection.
        if (button == 0 && view != null && placing == null && adding == null
                && viewport.contains((int) mouseX, (int) mouseY) && !facePicking && !pickingPort
                && !hasControlDown() && Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) < 4) {
            // A plain click first clears the selection, so selectAt below starts from an empty
            // one.
            if (handleName != null) {
                deselect();
                rebuildWidgets();
            }
        }
        // For a short left click in the viewport, the first active mode wins: placing, block
        // picking, face picking, port picking, adding, and finally selection. A ctrl-click outside
        // any mode does nothing here.
        if (button == 0 && view != null
                && viewport.contains((int) mouseX, (int) mouseY)
                && Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) < 4) {
            BlockHitResult hit = view.pick(mouseX, mouseY);
            if (placing != null) {
                if (hit != null) click(hit);
            } else if (pickingBlocks != null) {
                if (hit != null) toggleBlock(hit.getBlockPos());
            } else if (facePicking) {
                if (hit != null) toggleFace(hit);
            } else if (pickingPort) {
                if (hit != null) choosePort(hit);
            } else if (adding != null) {
                // While linking, a click on a handle of the same set connects
                // to it; otherwise the clicked block gets a new point.
                var near = linking() ? handleAt(mouseX, mouseY, adding) : null;
                if (near != null) connect(near);
                else if (hit != null) addPoint(hit);
            } else if (!hasControlDown()) {
                selectAt(mouseX, mouseY, hit);
            }
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void removed() {
        session.open = false;
        GuiStructureRenderer.clearHovered();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key codes are GLFW's: 257/335 Enter, 256 Escape, 90 Z, 89 Y, 261 Delete, 259 Backspace,
        // 258 Tab.
        var focused = getFocused() instanceof EditBox;
        // Enter commits the focused field.
        if (focused && (keyCode == 257 || keyCode == 335)) {
            // Each box commits its own way: coords apply, the preset box saves and the rename box
            // renames. Any other box is just unfocused.
            if (getFocused() == coords) applyCoords();
            else {
                if (getFocused() == presetNameBox) savePreset();
                else if (getFocused() == renameBox) applyRename();
                else setFocused(null);
            }
            return true;
        }
        // Escape from a field leaves the field and abandons a save or rename.
        if (focused && keyCode == 256) {
            setFocused(null);
            if (saving || renaming != null) {
                saving = false; renaming = null; rebuildWidgets();
                setFocused(null);
            }
            return true;
        }
        // Escape closes overlays before anything else.
        if (dropdown && keyCode == 256) {
            dropdown = false;
            return true;
        }
        if (menu != null && keyCode == 256) {
            menu = null;
            return true;
        }
        // Ctrl+Z / Ctrl+Y / Ctrl+Shift+Z, only while no field is typing.
        if (!focused && hasControlDown() && keyCode == 90) {
            if (hasShiftDown()) redo(); else undo();
            return true;
        }
        if (!focused && hasControlDown() && keyCode == 89) {
            redo();
            return true;
        }
        // Delete or Backspace removes the selection.
        if (!focused && !facePicking && !pickingPort && (keyCode == 261 || keyCode == 259) && handle() != null) {
            deleteSelected();
            return true;
        }
        // While typing, the field gets every other key.
        if (focused) return super.keyPressed(keyCode, scanCode, modifiers);
        if (keyCode == 258) { // Tab toggles the panels
            togglePanels();
            return true;
        }
        if (pickingPort && keyCode == 256) {
            pickingPort = false;
            rebuildWidgets();
            return true;
        }
        if (facePicking && keyCode == 256) {
            cancelFaces();
            return true;
        }
        if (facePicking && (keyCode == 257 || keyCode == 335)) {
            applyFaces();
            return true;
        }
        if ((keyCode == 256 || keyCode == 257 || keyCode == 335) && pickingBlocks != null) {
            // Escape or Enter ends block picking.
            pickingBlocks = null;
            rebuildWidgets();
            return true;
        }
        // Esc backs out of placing or linking; Enter finishes them.
        if (keyCode == 256 && (placing != null || adding != null)) {
            placing = null;
            adding = null;
            linkFrom = -1;
            held = null; steps.clear();
            return true;
        }
        if ((keyCode == 257 || keyCode == 335) && (held != null || adding != null)) {
            adding = null;
            if (held != null) {
                held = null;
                // Nothing left to place means the placement is done.
                if (placing != null && currentStep() == null) finish();
            }
            return true;
        }
        // W, A, S, D and Space are consumed here so they never reach the
        // default key handling.
        if (keyCode == GLFW.GLFW_KEY_W || keyCode == GLFW.GLFW_KEY_A || keyCode == GLFW.GLFW_KEY_S || keyCode == GLFW.GLFW_KEY_D || keyCode == GLFW.GLFW_KEY_SPACE) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Each slider edits one entry of a shared values array. Indices 0-2 use the plain label keys,
     * 3-5 the "idle_" keys and 6 and up the "working_" keys, so index 7 reads
     * "gui.mm.effect_studio.working_" + name.
     */
    private final class Slider extends AbstractSliderButton {
        private final String name;
        private final ResourceLocation id;
        private final double[] values;
        private final int index;

        Slider(int x, int y, String name, ResourceLocation id, double[] values, int index) {
            // A fixed 130x20 widget that starts at the stored value.
            super(x, y, PANEL, 20, Component.empty(), values[index]);
            this.name = name;
            this.id = id;
            this.values = values;
            this.index = index;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            String prefix = index >= 6 ? "gui.mm.effect_studio.working_"
                    : index >= 3 ? "gui.mm.effect_studio.idle_" : "gui.mm.effect_studio.";
            setMessage(Component.translatable(prefix + name,
                    String.format("%.2fx", factor(value))));
        }

        // A click or an arrow key starts a change, so the state before it is
        // recorded for undo.
        @Override
        public void onClick(double mouseX, double mouseY) {
            // remember() runs before super.onClick, so the value before the click is what undo
            // restores.
            remember();
            super.onClick(mouseX, mouseY);
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // GLFW 263 and 262 are the left and right arrow keys, which step the slider.
            if (keyCode == 263 || keyCode == 262) remember();
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        @Override
        protected void applyValue() {
            // The value is written back into the shared array before rescale(id) runs, so rescale
            // sees the new value.
            values[index] = value;
            rescale(id);
        }
    }

    /**
     * A handle is one point of a named anchor at a list index. When height is true only y is
     * meaningful: the coordinates field shows just y and face picking is refused.
     * <p>
     * Index -1 marks a single-number height anchor. The height flag means a drag changes only y.
     * <p>
     * A point of an anchor in world coordinates; index is its place in a multi-point anchor, and
     * height marks a handle that edits only a y value, which selection and splitting exclude.
     * <p>
     * Holds world coordinates, which renderers convert by subtracting the controller position;
     * height marks handles that are drawn as flat squares.
     * <p>
     * An index below zero means a single-point handle, shown by name alone without a number.
     * <p>
     * x, y and z are world coordinates; the controller position is subtracted from them before
     * projecting.
     */
    private record Handle(String name, int index, double x, double y, double z, boolean height) {
    }

    /**
     * Identifies a handle by anchor name and index only, so a pick stays equal to itself after its
     * handle moves.
     * <p>
     * Identifies a point by anchor name and index only, so a pick still matches its point after
     * the point moves.
     * <p>
     * One member of a multi-selection: a handle's name and index.
     */
    private record Pick(String name, int index) {
    }

    /**
     * A block position paired with one of its sides.
     * <p>
     * A block side chosen while face picking; record equality lets toggleFace remove a face that
     * is clicked again.
     */
    private record Face(BlockPos pos, Direction dir) {
    }
}
