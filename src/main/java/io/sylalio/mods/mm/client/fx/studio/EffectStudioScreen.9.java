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
 */
package io.sylalio.mods.mm.client.fx.studio;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import io.sylalio.mods.mm.client.fx.FxInstance;
import io.sylalio.mods.mm.client.fx.FxRenderer;
import io.sylalio.mods.mm.client.gui.util.GuiPos;
import io.sylalio.mods.mm.client.structure.GuiStructureRenderer;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.attachment.visuals.EffectVisual;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The effect studio: click structure blocks to place effect spots, with a live preview of the effects over the structure. */
public class EffectStudioScreen extends Screen {

    /** Cycled colours for the spot-name labels (taken from {@link #COLORS}), so two spots read apart. */
    private static final int[] SPOT_COLORS = { 0xFF40E0FF, 0xFFFFD040, 0xFFFF60C0, 0xFF3AFF7A, 0xFFFF7A1A, 0xFFA040FF };
    /** Health problems that are only notes, drawn amber instead of red. */
    private static final java.util.Set<String> NOTES = java.util.Set.of("drip_working", "hidden_now");

    /** Predefined colour swatches. */
    private static final String[] COLORS = { "#c01818", "#ff7a1a", "#ffd040", "#3aff7a", "#40e0ff", "#3f76e4", "#a040ff", "#ff60c0", "#ffffff", "#808080" };

    /**
     * Shared session state read throughout: effects, selected index, tab, collapsed and idle
     * flags.
     */
    private final EffectStudio.Session session;

    /**
     * Until this is set, render returns right after the base screen draws, so none of the overlays
     * below appear.
     */
    @Nullable
    private GuiStructureRenderer view;
    @Nullable
    private StructureModel model;
    /**
     * Each frame the current instance is passed to FxRenderer.preview and replaced by what it
     * returns.
     */
    @Nullable
    private FxInstance preview;
    /**
     * Starts as a 1x1 rectangle at the origin; it bounds the hint bar, point labels, block picking
     * and label clamping.
     */
    private GuiPos viewport = GuiPos.of(0, 0, 1, 1);
    private float partialTick;
    /**
     * Non-null while a preset is being placed; this enables block picking under the cursor and the
     * per-step point labels.
     */
    @Nullable
    private String placing;
    private int colorsY;
    private double pressX;
    private double pressY;
    /**
     * Each entry is {step name, step kind}; kind "auto" gets no on-screen labels, and the name is
     * matched against held and undersides.
     */
    private final List<String[]> steps = new ArrayList<>();
    /**
     * Points set so far during placement, keyed by step name, read through pointsOf.
     */
    private final JsonObject pending = new JsonObject();
    /**
     * Each entry is {x, y, id}: the id goes to problem, and x, y mark a 64x16 hover area whose
     * status marker sits near its right edge.
     */
    private final List<int[]> dots = new ArrayList<>();
    /**
     * Step names whose point must go on a block's downward face; hovering any other face colours
     * the hint as a warning.
     */
    private final Set<String> undersides = new HashSet<>();
    @Nullable
    private BlockHitResult hover;
    @Nullable
    private String held;
    @Nullable
    private String adding;
    private final List<String> spots = new ArrayList<>();
    private boolean dragFromLibrary;
    private int libScroll;
    private int libScrollMax;
    private int libVisible = 1;
    private boolean libDrag;
    private boolean worldReady;
    private boolean dropdown;
    private int dropScroll;
    /**
     * Each entry is {x, y, text, colour}, drawn as a plain string every frame.
     */
    private final List<Object[]> rowLabels = new ArrayList<>();
    @Nullable
    private Handle hovered;
    private boolean dragging;
    @Nullable
    private Handle menu;
    private int menuX;
    private int menuY;
    @Nullable
    private EditBox coords;
    @Nullable
    private Handle linkTarget;
    /**
     * -1 when no link is in progress; a link target with this same index is dropped so a point
     * cannot link to itself.
     */
    private int linkFrom = -1;
    @Nullable
    private String pickingBlocks;
    /**
     * Kept in insertion order; its size is shown next to the selected handle's name.
     */
    private final Set<Pick> group = new LinkedHashSet<>();
    private boolean marquee;
    private double marqueeX;
    private double marqueeY;
    private boolean facePicking;
    private boolean pickingPort;
    private final List<Face> centreFaces = new ArrayList<>();
    @Nullable
    private Button centreButton;
    @Nullable
    private Button facesButton;

    /**
     * An index below zero means a single-point handle, shown by name alone without a number.
     */
    private record Handle(String name, int index, double x, double y, double z, boolean height) {}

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
            gfx.drawString(font, Component.translatable("gui.mm.effect_studio.placed"), width - 130 - 6, 8, 0xFFFFFF);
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
            net.minecraft.core.BlockPos cg = model.layout().getCharGrid().getControllerPos();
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
                    double[] scr = view.project(q[0] - cg.getX(), q[1] - cg.getY(), q[2] - cg.getZ());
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
            net.minecraft.core.BlockPos cg = model.layout().getCharGrid().getControllerPos();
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
                    double[] scr = view.project(q[0] - cg.getX(), q[1] - cg.getY(), q[2] - cg.getZ());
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
            int gx = width - 130 - 6;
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
            int dx = width - 130 - 6;
            // Rows are 16 px high from y = 41, and row i shows effect dropScroll + i; the arrow is
            // drawn only when effects remain below the last visible row.
            int visible = dropRows();
            gfx.fill(dx, 40, dx + 130, 40 + visible * 16 + 2, 0xF0101010);
            for (int i = 0; i < visible; i++) {
                int idx = dropScroll + i;
                int y = 41 + i * 16;
                boolean hov = mx >= dx && mx < dx + 130 && my >= y && my < y + 16;
                if (hov || idx == session.selected) {
                    gfx.fill(dx + 1, y, dx + 130 - 1, y + 16, hov ? 0xFF3A3A3A : 0xFF263040);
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
        net.minecraft.core.BlockPos cg = model.layout().getCharGrid().getControllerPos();
        BlockAndTintGetter world = view.previewWorld();
        // The offsets follow the game's axes: north is -Z, east +X, south +Z, west -X.
        int[][] offs = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
        // A 1e-6 tolerance makes a coordinate just below an integer count as that integer, so a
        // point resting on a block edge is treated as lying on the boundary.
        double lx = anchor[0] - cg.getX(), lz = anchor[2] - cg.getZ();
        int bx0 = (int) Math.floor(lx + 1e-6);
        int bz0 = (int) Math.floor(lz + 1e-6);
        // A coordinate on an integer boundary checks the blocks on both sides of it: lx = 3.0
        // checks blocks 2 and 3, while lx = 3.5 checks only block 3.
        int bxMin = Math.abs(lx - bx0) < 1e-6 ? bx0 - 1 : bx0;
        int bzMin = Math.abs(lz - bz0) < 1e-6 ? bz0 - 1 : bz0;
        // A point is interior only when neither axis is on a boundary; its single block is then
        // tested even if it is air, whereas boundary points skip air blocks.
        boolean interior = bxMin == bx0 && bzMin == bz0;
        int by0 = (int) Math.floor(anchor[1] - cg.getY() + 0.001);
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
}
