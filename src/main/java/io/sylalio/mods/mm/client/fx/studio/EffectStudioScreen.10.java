/*
 * Handles input for an editor screen that overlays panels on a rendered structure model, checking
 * each press in a fixed order: dropdown, library scrollbar, panel widgets, seep side badges,
 * context menu, arrows, handles, then marquee or widget dispatch. The press position saved in
 * mouseClicked is compared in mouseDragged and mouseReleased against a 4-pixel Manhattan distance,
 * which separates clicks from drags. Flags such as swallowRelease, dragging, arrowLayer,
 * marqueeArmed and dragFromLibrary carry what a press started over to its release. Seep side
 * badges are recorded into sideHits while they are drawn, and the next click hit-tests against
 * that list. Sliders write into a shared value array and record undo state before each change.
 */
package io.sylalio.mods.mm.client.fx.studio;
import com.google.gson.JsonObject;
import io.sylalio.mods.mm.client.gui.util.GuiPos;
import io.sylalio.mods.mm.client.structure.GuiStructureRenderer;
import io.sylalio.mods.mm.structure.StructureModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Editor screen for a structure's effects, drawn over its rendered model.
 */
public class EffectStudioScreen extends Screen {

    /**
     * Shared editor state read and written here: the selected effect index, the effect list, the
     * collapsed flag, the active tab and the open flag, which removed() clears.
     */
    private final EffectStudio.Session session;

    /**
     * Pending placement steps; every path that ends or abandons a placement clears this list.
     */
    private final List<String[]> steps = new ArrayList<>();

    @Nullable private GuiStructureRenderer view;
    @Nullable private StructureModel model;
    /**
     * Starts as a 1x1 box at the origin, so contains() tests match almost nothing until a real
     * size is set.
     */
    private GuiPos viewport = GuiPos.of(0, 0, 1, 1);

    /**
     * Non-null while a placement is under way. Model clicks then go to click(hit), Escape clears
     * it, and a "part/" prefix marks a library part that can be dropped onto the part list.
     */
    @Nullable private String placing;
    /** Press origin — short moves from here count as clicks, longer ones as drags. */
    private double pressX, pressY;
    /**
     * When Enter clears this and no step remains, the placement finishes.
     */
    @Nullable private String held;
    /** When set, clicks in the viewport add points to this anchor set. */
    @Nullable private String adding;
    /** The part library's composite rows, for click-through. */
    private final List<String> spots = new ArrayList<>();
    /**
     * Top edge of the spot rows; the mouse wheel scrolls them only at or below this y.
     */
    private int spotsY;
    /**
     * Kept within 0..spotScrollMax by the wheel handler.
     */
    private int spotScroll;
    private int spotScrollMax;
    /** Set when a press in the library started a placement that may be dragged out. */
    private boolean dragFromLibrary;
    /** Counts placement starts, so a click can tell whether it started one. */
    private int placingStarts;
    private int libScroll;
    private int libScrollMax;
    /**
     * Set by a press on the library scrollbar. Drags then call scrollLibraryTo, and any release
     * clears it, even a swallowed one.
     */
    private boolean libDrag;
    @Nullable private String renaming;
    /**
     * Any click disarms this, copying it into deleteArmed first so widgets handling that click can
     * still see it.
     */
    @Nullable private String confirmDelete;
    private boolean saving;
    @Nullable private EditBox renameBox;
    @Nullable private EditBox presetNameBox;
    /**
     * Cleared at the start of every click. A widget may set it during super's dispatch, and the
     * box gets focus only after that dispatch returns.
     */
    @Nullable private EditBox focusLater;
    private boolean dropdown;
    /**
     * First dropdown row shown; dropRows() clamps it to the effect count.
     */
    private int dropScroll;
    /** Side badges drawn this frame: x, y, side, point index, half width. */
    private final List<Object[]> sideHits = new ArrayList<>();
    /** The delete armed before the current click. */
    @Nullable private String deleteArmed;
    /**
     * Primary selected handle; the group set holds the other members of a multi-selection.
     */
    @Nullable private String handleName;
    private int handleIndex;
    private boolean dragging;
    /**
     * A release rebuilds widgets only when this is true. When it stays false, a release may
     * instead collapse the group.
     */
    private boolean dragMoved;
    @Nullable private Handle menu;
    private int menuX;
    /**
     * Top-left corner of the context menu, taken from the release point; rows are 14 pixels tall.
     */
    private int menuY;
    @Nullable private EditBox coords;
    /**
     * Set when a press is fully handled, so its matching release returns true and nothing else
     * runs.
     */
    private boolean swallowRelease;
    /**
     * -1 means no link start point.
     */
    private int linkFrom = -1;
    @Nullable private String pickingBlocks;
    /** The layer whose arrow is being dragged, or -1. */
    private int arrowLayer = -1;
    /**
     * Reset to false on every arrow press.
     */
    private boolean arrowMoved;
    /** The other members of a multi-selection; empty outside one. */
    private final Set<Pick> group = new LinkedHashSet<>();
    /**
     * Cleared on every new handle grab.
     */
    private final List<Handle> dragStart = new ArrayList<>();
    /**
     * Group member pressed without ctrl; if the release comes without movement, the selection
     * collapses to this member.
     */
    @Nullable private Handle collapseTo;
    /**
     * Armed by a left press on the model. It turns into a real marquee only after 4 pixels of
     * movement, so a short click still counts as a click.
     */
    private boolean marqueeArmed;
    private boolean marquee;
    private double marqueeX;
    private double marqueeY;
    private boolean facePicking;
    private boolean pickingPort;

    /**
     * x, y and z are world coordinates; the controller position is subtracted from them before
     * projecting.
     */
    private record Handle(String name, int index, double x, double y, double z, boolean height) {}
    /** One member of a multi-selection: a handle's name and index. */
    private record Pick(String name, int index) {}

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
                int added = shown != null && !lit ? 1 : sideCount(seep, j, sides[i]);
                var letter = sides[i].substring(0, 1).toUpperCase(Locale.ROOT);
                // A badge with a count after the letter is drawn wider.
                int half = added > 1 ? 9 : 6;
                // The badge is 12 pixels tall; a lit side gets a green fill.
                gfx.fill(screenX - half, screenY - 6, screenX + half, screenY + 6,
                        lit ? 0xC0105010 : 0xC0101010);
                gfx.drawCenteredString(font, added > 1 ? letter + added : letter,
                        screenX, screenY - 4, shown == null ? 0xFFC0C0C0 : (lit ? 0xFF55FF55 : 0xFF808080));
                // Entry layout read back by mouseClicked: [0] and [1] are the screen centre, [2]
                // the side name, [3] the point index and [4] the half width.
                sideHits.add(new Object[]{screenX, screenY, sides[i], j, half});
                // No tooltip while a context menu is open, because the menu would cover it.
                if (menu == null && Math.abs(mouseX - screenX) <= half && Math.abs(mouseY - screenY) <= 6)
                    gfx.renderTooltip(font, font.split(Component.translatable(
                            "gui.mm.effect_studio.seep.badge_tip", added), 180), mouseX, mouseY);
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
            int boxX = width - 130 - 6;
            int row = (int) ((mouseY - 41) / 16);
            if (button == 0 && mouseX >= boxX && mouseX < boxX + 130 && mouseY >= 41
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
                var cluster = model.layout().getCharGrid().getControllerPos();
                double[] tip = view.project(hitArrow[4] - cluster.getX(), hitArrow[5] - cluster.getY(),
                        hitArrow[6] - cluster.getZ());
                double[] dot = view.project(cover.x() - cluster.getX(), cover.y() - cluster.getY(),
                        cover.z() - cluster.getZ());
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
        if (dropdown && mouseX >= width - 130 - 6) {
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
                && mouseX >= width - 130 - 8 && mouseY >= spotsY) {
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
                if (placing.startsWith("part/") && placedId != null && !session.collapsed && mouseX >= width - 130 - 6) {
                    var part = placing.substring("part/".length());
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
        if (keyCode == 87 || keyCode == 65 || keyCode == 83 || keyCode == 68 || keyCode == 32) {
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
            super(x, y, 130, 20, Component.empty(), values[index]);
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
}
