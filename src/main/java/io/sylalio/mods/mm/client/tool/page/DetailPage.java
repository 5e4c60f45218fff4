/*
 * Shows one selected structure as a 3D preview with rotate, reset, spin and layer-slider controls
 * on the left, and a sidebar of sub-pages on the right for materials, generated-machine settings,
 * port tier picks and variant picks. The owner must call setBounds before render or any mouse
 * handler, since every coordinate is derived from the stored bounds. Each render first compares
 * the current selection with the last one, resetting view-local state when it changes. Edits never
 * touch data directly: they go out through the ParamSink, VariantSink, setTier, onStep and onBack
 * callbacks, and the next frame reads the results back through the suppliers and ToolData.
 */
package io.sylalio.mods.mm.client.tool.page;

import io.sylalio.mods.mm.builder.TierPrefs;
import io.sylalio.mods.mm.builder.structure.BuildableStructureRegistry;
import io.sylalio.mods.mm.builder.structure.generated.GeneratedStructures;
import io.sylalio.mods.mm.builder.structure.generated.Param;
import io.sylalio.mods.mm.builder.structure.generated.TurbineGenerator;
import io.sylalio.mods.mm.builder.structure.variant.VariantApply;
import io.sylalio.mods.mm.builder.structure.variant.VariantDistribution;
import io.sylalio.mods.mm.builder.structure.variant.VariantRule;
import io.sylalio.mods.mm.builder.structure.variant.VariantRules;
import io.sylalio.mods.mm.client.builder.StructureTierRows;
import io.sylalio.mods.mm.client.gui.util.GuiPos;
import io.sylalio.mods.mm.client.structure.GuiStructureRenderer;
import io.sylalio.mods.mm.client.tool.ToolMaterialsTab;
import io.sylalio.mods.mm.client.tool.ToolSettingsTab;
import io.sylalio.mods.mm.client.util.TextRenderUtil;
import io.sylalio.mods.mm.networklink.NetworkLink;
import io.sylalio.mods.mm.structure.HelperSlotOverrides;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.layout.StructureKeyChar;
import io.sylalio.mods.mm.structure.layout.StructureLayout;
import io.sylalio.mods.mm.tool.ToolData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Drill-down: the selected structure's preview on the left, a tabbed sidebar on the
 * right: Materials always, Settings / Ports / Variants when the structure has them.
 */
public class DetailPage implements ToolPage {

    /**
     * Layout sizes in GUI pixels; HEADER is the header strip height, BUTTON the square button
     * size, SLIDER the layer track width, HINT the height kept for one text line.
     */
    private static final int GAP = 4;
    private static final int HEADER = 14;
    private static final int BUTTON = 12;
    private static final int SLIDER = 8;
    private static final int HINT = 11;
    private static final int PORT_ROW = 14;
    /**
     * Rotation passed to the renderer per arrow click, in whatever unit rotate() takes.
     */
    private static final double ROTATE_STEP = 45;
    /**
     * Spin rate; drawPreview scales it by elapsed milliseconds, so 50 ms between frames rotates by
     * 30 * 50 / 1000 = 1.5.
     */
    private static final double SPIN_PER_SECOND = 30;

    /** Detail sub-pages; Materials is always offered, the rest only when they apply. */
    private enum SubTab { MATERIALS, SETTINGS, PORTS, VARIANTS, HELPERS }

    /** Sets one generated machine's parameter. */
    public interface ParamSink {
        /**
         * Called with the parameter key and the new value; a TOGGLE gets 0 or 1, and other kinds
         * get whatever Param.step returns.
         */
        void set(String key, int value);
    }

    /** Sets one built structure's variant pick. */
    public interface VariantSink {
        /**
         * block is null when the category is set to empty; count is -1 for auto or a slot count
         * from 1 up to the number of slots.
         */
        void set(String key, @Nullable ResourceLocation block, int count);
    }

    /** An operator's edit of the open structure's helper slot overrides; value is SET_MAX's limit. */
    public interface HelperSink {
        void edit(HelperSlotOverrides.Action action, char key, int value);
    }

    /**
     * Static, so the chosen sub-tab survives when the page is rebuilt; activeTab falls back to
     * MATERIALS whenever the remembered tab isn't offered for the current selection.
     */
    private static SubTab subTab = SubTab.MATERIALS;
    /**
     * Height of one variant row; tall enough for an item icon drawn at rowY + 2.
     */
    private static final int VARIANT_ROW = 20;
    /**
     * Width of the variant count button at the right edge of each variant row.
     */
    private static final int COUNT_WIDTH = 30;

    private final Font font;
    /**
     * Read afresh on every render and input event; null means nothing is open, and render then
     * leaves the page.
     */
    private final Supplier<@Nullable Selection> selection;
    /**
     * May be null, in which case the preview, layer count and view buttons do nothing.
     */
    private final Supplier<@Nullable GuiStructureRenderer> renderer;
    private final StructureFamilies families;
    /**
     * Receives the neighbouring family entry when a tier arrow in the header is clicked.
     */
    private final Consumer<GalleryModel.Entry> onStep;
    private final Runnable onBack;
    private final ToolMaterialsTab materials;
    private final TierPrefs prefs;
    /**
     * Told the port key and the newly cycled tier after prefs has been updated locally.
     */
    private final ObjIntConsumer<String> setTier;
    private final Supplier<ItemStack> tool;
    private final VariantSink onVariant;
    private final ParamSink onParam;
    /** Null for a non-operator, who gets no Helpers tab. */
    private final @Nullable HelperSink onHelper;

    /**
     * The selection seen on the previous render; syncSelection compares entries against it to
     * detect a change.
     */
    private @Nullable Selection last;
    /**
     * Port rows for the current model; rebuilt only in syncSelection, so it always matches the
     * last selection.
     */
    private StructureTierRows tierRows = new StructureTierRows(null);
    /** -1 = whole structure; otherwise the y layer shown alone. */
    private int layer = -1;
    /**
     * Auto-rotation on or off; cleared on selection change and on reset.
     */
    private boolean spinning;
    /**
     * Time of the last drawn frame in milliseconds; 0 until the first preview frame, so the first
     * spin step has no huge delta.
     */
    private long lastFrame;
    /**
     * Set by a press on the slider track and cleared on release, so drags keep moving the slider
     * even when the cursor leaves the track.
     */
    private boolean draggingSlider;
    /**
     * Pixel offset of the port list; may leave its range after a scroll and is clamped back on the
     * next drawPorts.
     */
    private int portScroll;

    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Width of the preview panel, about 64% of the space left after the gap.
     */
    private int previewWidth;
    /**
     * Left edge of the sidebar panel.
     */
    private int sideX;

    public DetailPage(Font font, Supplier<@Nullable Selection> selection, Supplier<@Nullable GuiStructureRenderer> renderer,
                      StructureFamilies families, Consumer<GalleryModel.Entry> onStep, Runnable onBack,
                      ToolMaterialsTab materials, TierPrefs prefs, ObjIntConsumer<String> setTier,
                      Supplier<ItemStack> tool, VariantSink onVariant, ParamSink onParam, @Nullable HelperSink onHelper) {
        this.font = font;
        this.selection = selection;
        this.renderer = renderer;
        this.families = families;
        this.onStep = onStep;
        this.onBack = onBack;
        this.materials = materials;
        this.prefs = prefs;
        this.setTier = setTier;
        this.tool = tool;
        this.onVariant = onVariant;
        this.onParam = onParam;
        this.onHelper = onHelper;
        // The detail page draws its own tab row above the materials list, so the list's own title
        // is turned off.
        materials.setTitled(false);
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        // Example: width 300 gives (300 - 4) * 64 / 100 = 189 in integer division, so the sidebar
        // starts at x + 193.
        previewWidth = (width - GAP) * 64 / 100;
        sideX = x + previewWidth + GAP;
        // The materials list fills the sidebar below the tab row and the optional ME status line,
        // down to two pixels above the panel bottom.
        materials.setBounds(sideX + 2, listTop(), x + width - sideX - GAP, (y + height - 2) - listTop());
    }

    @Override
    public ToolMaterialsTab materials() {
        // Returns the materials tab only while it is the visible sub-page (or nothing is
        // selected), so the owner sees null when another tab is open.
        var now = selection.get();
        return now == null || activeTab(now) == SubTab.MATERIALS ? materials : null;
    }

    /**
     * The body starts below the header strip with a two-pixel gap.
     */
    private int bodyY() { return y + HEADER + 2; }
    private int bodyHeight() { return y + height - bodyY(); }

    private GuiPos viewport() {
        // The 3D viewport is the preview panel inset by 2 pixels, minus the slider column on the
        // right and the hint line at the bottom.
        return GuiPos.of(x + 2, bodyY() + 2, previewWidth - 4 - SLIDER - 2, bodyHeight() - 4 - HINT);
    }

    private int sliderX() { return x + previewWidth - 2 - SLIDER; }
    private int sliderTop() { return bodyY() + 4; }
    /**
     * The track ends above the hint line with 10 pixels left for the layer readout drawn under it.
     */
    private int sliderBottom() { return bodyY() + bodyHeight() - 2 - HINT - 10; }

    private int subTabWidth() {
        var now = selection.get();
        int count = now == null ? 1 : tabs(now).size();
        // Tabs split the sidebar width evenly; integer division can leave a few unused pixels at
        // the right.
        return (x + width - sideX - GAP) / count;
    }

    private List<SubTab> tabs(Selection now) {
        // Tab order is fixed, MATERIALS, SETTINGS, PORTS, VARIANTS, and click handling maps the
        // column index through this same list.
        var tabs = new ArrayList<SubTab>();
        tabs.add(SubTab.MATERIALS);
        // Settings only exist for structures registered as generated machines.
        if (GeneratedStructures.get(now.entry().id()) != null) tabs.add(SubTab.SETTINGS);
        // Ports need a structure model for the tier rows.
        if (now.model() != null) tabs.add(SubTab.PORTS);
        if (variantRule(now) != null) tabs.add(SubTab.VARIANTS);
        // Helper overrides apply to data-pack structures and are an operator's edit.
        if (onHelper != null && now.model() != null) tabs.add(SubTab.HELPERS);
        return tabs;
    }

    private SubTab activeTab(Selection now) {
        // A tab that doesn't apply to this selection is never shown as active, but subTab keeps it
        // for the next structure that offers it.
        return tabs(now).contains(subTab) ? subTab : SubTab.MATERIALS;
    }

    /** Only built structures have slots to decide. */
    private @Nullable VariantRule variantRule(Selection now) {
        VariantRule rule = VariantRules.CLIENT.ruleFor(now.entry().id());
        var file = BuildableStructureRegistry.CLIENT.get(now.entry().id());
        // Null unless both a rule and a buildable file exist and the rule matches at least one
        // slot in that file.
        return rule == null || file == null || VariantApply.slotCount(file, rule) == 0 ? null : rule;
    }

    /**
     * First row below the sidebar tab buttons.
     */
    private int meY() { return bodyY() + 2 + BUTTON + 2; }

    /** The ME status row only exists when the network link is available. */
    private int listTop() { return meY() + (NetworkLink.AVAILABLE ? HINT : 0); }

    private static String tierText(StructureFamilies.Position position) {
        // Formats the tier as the entry's index within the family's size for the header.
        return Component.translatable("gui.mm.tool.detail.tier", position.index(), position.size()).getString();
    }

    /**
     * Back button width is its label width plus 10 pixels of padding; mouseClicked uses the same
     * value for its hit box.
     */
    private int backWidth() { return font.width(Component.translatable("gui.mm.tool.detail.back")) + 10; }

    /** Resets everything view-local whenever the opened structure changes. */
    private void syncSelection(@Nullable Selection now) {
        // Returns early when both are null or both hold an equal entry, so view state survives
        // ordinary frames and is reset only on a real change.
        if ((now == null) ? last == null : (last != null && now.entry().equals(last.entry()))) return;

        last = now;
        layer = -1;
        spinning = false;
        portScroll = 0;
        // With no model the rows come from null, which drawPorts shows as the fixed-ports message.
        tierRows = new StructureTierRows(now == null ? null : now.model());
    }

    /** Number of y layers in the previewed structure; 0 without a renderer. */
    private int layerCount() {
        var view = renderer.get();
        if (view == null) return 0;
        // init is called before reading the size so the bounds exist even before the first preview
        // frame.
        view.init();

        // The y size plus one is taken as the number of slider layers; a size of 4 gives 5 layers.
        return view.getStructureSize().y + 1;
    }

    private int blockCount(Selection now) {
        // A built structure reports its own count; otherwise the model's positioned pieces plus
        // one are counted, and no model counts as zero.
        if (now.builder() != null) return now.builder().blockCount();
        return now.model() == null ? 0 : now.model().layout().getPositionedPieces().size() + 1;
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        var now = selection.get();
        // Must run before anything else so stale layer and scroll values from a previous structure
        // are never used.
        syncSelection(now);
        if (now == null) {
            // Nothing selected: leave the page.
            onBack.run();
            return;
        }

        drawHeader(gfx, now, mouseX, mouseY);

        // Panels are drawn before their contents so the preview and sidebar paint on top.
        ToolGui.drawPanel(gfx, x, bodyY(), previewWidth, bodyHeight());
        drawPreview(gfx, now, mouseX, mouseY);

        ToolGui.drawPanel(gfx, sideX, bodyY(), x + width - sideX, bodyHeight());
        drawSide(gfx, now, mouseX, mouseY);
    }

    /** Back, the name, and tier stepping across the whole family (shown only when it has one). */
    private void drawHeader(GuiGraphics gfx, Selection now, int mouseX, int mouseY) {
        int back = backWidth();
        boolean backHovered = ToolGui.inside(mouseX, mouseY, x, y, back, BUTTON);
        ToolGui.drawButton(gfx, font, x, y, back, Component.translatable("gui.mm.tool.detail.back"), backHovered, false);

        // The name is clipped to nameRight, which shrinks to leave room for the tier controls when
        // the entry belongs to a family.
        int nameRight = x + width;
        var position = families.position(now.entry());
        if (position != null) {
            String tier = tierText(position);
            int tierWidth = font.width(tier);
            // The ▶ button sits flush right; ◀ sits before the tier text with 4 pixels of padding
            // on each side. With 20-pixel text, prev = next - 20 - 8 - 12 = next - 40.
            // mouseClicked repeats this arithmetic and must stay in step.
            int next = x + width - BUTTON;
            int prev = next - tierWidth - 8 - BUTTON;
            ToolGui.drawButton(gfx, font, prev, y, BUTTON, Component.literal("◀"), ToolGui.inside(mouseX, mouseY, prev, y, BUTTON, BUTTON), false);
            gfx.drawString(font, tier, prev + BUTTON + 4, y + 2, ToolGui.ACCENT, false);
            ToolGui.drawButton(gfx, font, next, y, BUTTON, Component.literal("▶"), ToolGui.inside(mouseX, mouseY, next, y, BUTTON, BUTTON), false);
            // Six pixels of space separate the name from the ◀ button.
            nameRight = prev - 6;
        }

        TextRenderUtil.drawClipped(gfx, font, now.name(), x + back + 6, y + 2, nameRight - x - back - 6, ToolGui.TEXT);
    }

    /** The structure preview with its view buttons, block count, layer slider and hint line. */
    private void drawPreview(GuiGraphics gfx, Selection now, int mouseX, int mouseY) {
        var view = viewport();
        var structureRenderer = renderer.get();
        if (structureRenderer != null) {
            // lastFrame is updated on every frame, spinning or not, so turning spin on doesn't
            // apply the whole time it was off as one jump.
            long frame = Util.getMillis();
            if (spinning && lastFrame > 0) structureRenderer.rotate(SPIN_PER_SECOND * (frame - lastFrame) / 1000);
            lastFrame = frame;

            // The pose stack is pushed before the renderer draws and popped afterwards, so its
            // transforms can't leak into the sidebar drawn next.
            gfx.pose().pushPose();
            gfx.pose().setIdentity();

            structureRenderer.setViewport(view);
            structureRenderer.init();
            // The slice is enabled only for a chosen layer, at the structure's minimum y plus the
            // layer index; with layer -1 the y value is ignored.
            structureRenderer.setYSlice(layer >= 0, structureRenderer.getMinBound().y() + layer);
            // The last argument tells the renderer whether the cursor is over the free part of the
            // view, so hovering the button strip doesn't count.
            structureRenderer.render(gfx, mouseX, mouseY, isOnView(mouseX, mouseY));

            gfx.pose().popPose();
        }
        drawViewButtons(gfx, mouseX, mouseY);

        String blocks = Component.translatable("gui.mm.tool.detail.blocks", blockCount(now)).getString();
        // The block count is right-aligned in the top corner of the viewport.
        gfx.drawString(font, blocks, view.x() + view.w() - font.width(blocks) - 3, view.y() + 3, ToolGui.LABEL, false);
        drawSlider(gfx, mouseX, mouseY);

        int hintY = bodyY() + bodyHeight() - 2 - HINT + 2;
        // An unbuildable builder replaces the usage hint with a yellow warning naming the block
        // that blocks it.
        if (now.builder() != null && !now.builder().buildable()) {
            TextRenderUtil.drawClipped(gfx, font, Component.translatable("gui.mm.tool.unbuildable", now.builder().unbuildableBlock().getName()),
                    x + 4, hintY, previewWidth - 8, 0xFFD84D);
        } else {
            TextRenderUtil.drawClipped(gfx, font, Component.translatable("gui.mm.tool.detail.hint"), x + 4, hintY, previewWidth - 8, ToolGui.LABEL);
        }
    }

    /** The four view buttons: two rotate arrows, reset, spin. */
    private void drawViewButtons(GuiGraphics gfx, int mouseX, int mouseY) {
        // All four buttons share one row just inside the viewport's top edge.
        int by = viewport().y() + 2;
        for (int i = 0; i < 4; i++) {
            int bx = viewButtonX(i);
            int bw = viewButtonWidth(i);
            ToolGui.drawButton(gfx, font, bx, by, bw, viewButtonLabel(i),
                    ToolGui.inside(mouseX, mouseY, bx, by, bw, BUTTON), i == 3 && spinning);
            // The 7-pixel icon is centred in the 15-pixel arrow button; button 1 draws it
            // unmirrored, button 0 mirrored.
            if (i < 2) drawRotateIcon(gfx, bx + (bw - 7) / 2, by + 2, i == 1);
        }
    }

    /** An arrow bitmap shared by both directions — the counter-clockwise one mirrors it. */
    private static final String[] ROTATE_ICON = {
            "..XXXX.",
            ".X..XX.",
            "X...X.X",
            "X......",
            "X.....X",
            "X.....X",
            ".X...X.",
            "..XXX..",
    };

    /**
     * Draws one pixel per 'X'; a counter-clockwise call mirrors each column, so on a 7-wide row
     * column 0 is drawn at offset 6.
     */
    private static void drawRotateIcon(GuiGraphics gfx, int ix, int iy, boolean clockwise) {
        for (int row = 0; row < ROTATE_ICON.length; row++) {
            var line = ROTATE_ICON[row];
            for (int col = 0; col < line.length(); col++) {
                if (line.charAt(col) != 'X') continue;

                int px = ix + (clockwise ? col : line.length() - 1 - col);
                gfx.fill(px, iy + row, px + 1, iy + row + 1, 0xFFE0E0E0);
            }
        }
    }

    private Component viewButtonLabel(int index) {
        return switch (index) {
            // The arrow buttons have no text; their icons are drawn separately by drawRotateIcon.
            case 0, 1 -> Component.empty();
            case 2 -> Component.translatable("gui.mm.tool.detail.reset");
            default -> Component.translatable("gui.mm.tool.detail.spin");
        };
    }

    private int viewButtonWidth(int index) {
        // Arrow buttons are a fixed BUTTON + 3 wide; text buttons fit their label plus 10 pixels.
        return index < 2 ? BUTTON + 3 : font.width(viewButtonLabel(index)) + 10;
    }

    private int viewButtonX(int index) {
        int bx = viewport().x() + 2;
        // Positions add up from the left with 2-pixel gaps: two 15-pixel arrows put button 2 at
        // viewport x + 2 + 17 + 17.
        for (int i = 0; i < index; i++) bx += viewButtonWidth(i) + 2;
        return bx;
    }

    /**
     * Returns the index of the view button under the cursor, or -1; drawing and clicking both use
     * viewButtonX and viewButtonWidth, so hit boxes match what is drawn.
     */
    private int viewButtonAt(double mouseX, double mouseY) {
        int by = viewport().y() + 2;
        for (int i = 0; i < 4; i++) {
            if (ToolGui.inside(mouseX, mouseY, viewButtonX(i), by, viewButtonWidth(i), BUTTON)) return i;
        }
        return -1;
    }

    /** The 3D view owns the cursor over its body, except over the button strip. */
    private boolean isOnView(double mouseX, double mouseY) {
        var bounds = viewport();
        return ToolGui.inside(mouseX, mouseY, bounds.x(), bounds.y(), bounds.w(), bounds.h()) && viewButtonAt(mouseX, mouseY) < 0;
    }

    /** Layer → slider stop: the top layer sits at the top, the whole structure at the bottom. */
    private int stop() {
        int count = layerCount();
        // Example with 5 layers: the whole structure (layer -1) is stop 5 at the bottom, layer 4
        // is stop 0 at the top, and layer 0 is stop 4.
        return layer < 0 ? count : count - 1 - layer;
    }

    private void setStop(int stop) {
        int count = layerCount();
        // Stops outside 0..count are clamped, so scrolling past either end stays at the last stop.
        int clamped = Mth.clamp(stop, 0, count);
        // Stop count means the whole structure; the inverse of stop(), so stop 1 of 5 gives layer
        // 3.
        layer = clamped == count ? -1 : count - 1 - clamped;
    }

    private void drawSlider(GuiGraphics gfx, int mouseX, int mouseY) {
        int count = layerCount();
        // A single layer needs no slider, and the same check of at least 2 gates clicks, scrolling
        // and the tooltip.
        if (count < 2) return;

        int sx = sliderX();
        int top = sliderTop();
        int bottom = sliderBottom();
        gfx.fill(sx + SLIDER / 2 - 1, top, sx + SLIDER / 2 + 1, bottom, 0xFF383838);

        // Travel leaves 6 pixels for the thumb's height so it stays on the track at stop == count.
        int travel = bottom - top - 6;
        // With travel 94 and 5 layers, stop 5 puts the thumb at top + 94 and stop 0 at top.
        int thumbY = top + travel * stop() / count;
        boolean hover = draggingSlider || ToolGui.inside(mouseX, mouseY, sx, top, SLIDER, bottom - top);
        gfx.fill(sx, thumbY, sx + SLIDER, thumbY + 6, hover ? 0xFFFFFFFF : ToolGui.ACCENT);

        String readout = layer < 0
                ? Component.translatable("gui.mm.tool.detail.all_layers").getString()
                : String.valueOf(layer + 1);
        gfx.drawString(font, readout, sx + SLIDER - font.width(readout), bottom + 2, ToolGui.LABEL, false);
    }

    /** Maps a cursor y on the track to the nearest slider stop. */
    private void sliderTo(double mouseY) {
        int count = layerCount();
        int top = sliderTop();
        int bottom = sliderBottom();
        // Guards against a zero or negative track height.
        double t = (mouseY - top) / Math.max(1, bottom - top);

        // Example: a track from 20 to 120, cursor at 70 and 5 layers gives t = 0.5 and stop
        // round(2.5) = 3, which is layer 1; positions past the ends are clamped in setStop.
        setStop((int) Math.round(t * count));
    }

    private void drawSide(GuiGraphics gfx, Selection now, int mouseX, int mouseY) {
        int tabY = bodyY() + 2;
        int tabWidth = subTabWidth();
        // Refreshed on every frame, even when another tab is shown, so the missing count on the
        // Materials tab stays current.
        materials.refresh(now.model(), now.builder());
        int missing = materials.missingCount();
        MutableComponent materialsLabel = Component.translatable("gui.mm.tool.detail.tab.materials").copy();
        if (missing > 0) {
            // The number of missing materials is appended in red to the Materials tab label.
            materialsLabel.append(Component.literal(" " + missing).withStyle(Style.EMPTY.withColor(0xFF5555)));
        }
        var tabs = tabs(now);
        var active = activeTab(now);
        for (int i = 0; i < tabs.size(); i++) {
            int tabX = sideX + 2 + i * tabWidth;
            var label = switch (tabs.get(i)) {
                case MATERIALS -> materialsLabel;
                case SETTINGS -> Component.translatable("gui.mm.tool.detail.tab.settings");
                case PORTS -> Component.translatable("gui.mm.tool.detail.tab.ports");
                case VARIANTS -> Component.translatable("gui.mm.tool.detail.tab.variants");
                case HELPERS -> Component.translatable("gui.mm.tool.detail.tab.helpers");
            };
            ToolGui.drawButton(gfx, font, tabX, tabY, tabWidth, label,
                    ToolGui.inside(mouseX, mouseY, tabX, tabY, tabWidth, BUTTON), tabs.get(i) == active);
        }

        // Each non-material sub-page draws its own body and returns, so the ME line and materials
        // list only appear on Materials.
        if (active == SubTab.PORTS) {
            drawPorts(gfx, mouseX, mouseY);
            return;
        }
        if (active == SubTab.VARIANTS) {
            drawVariants(gfx, now, mouseX, mouseY);
            return;
        }
        if (active == SubTab.SETTINGS) {
            drawSettings(gfx, now, mouseX, mouseY);
            return;
        }
        if (active == SubTab.HELPERS) {
            drawHelpers(gfx, now.model(), mouseX, mouseY);
            return;
        }

        if (NetworkLink.AVAILABLE) {
            // The ME line reports whether the held tool has a network set.
            boolean linked = ToolData.network(tool.get()) != null;
            TextRenderUtil.drawClipped(gfx, font,
                    Component.translatable(linked ? "gui.mm.tool.detail.me.on" : "gui.mm.tool.detail.me.off"),
                    sideX + 4, meY() + 1, x + width - sideX - 8, linked ? ToolGui.GREEN : ToolGui.LABEL);
        }
        materials.render(gfx, now.model(), now.builder());
    }

    private int portsTop() { return meY(); }

    /** Pinned to the panel bottom: a tall port list must scroll, not overflow. */
    private int portsBottom() { return y + height - 2; }

    /**
     * The keys are copied into a list so rows have stable indexes for drawing, clicking and
     * tooltips.
     */
    private List<String> portKeys() { return List.copyOf(tierRows.rows().keySet()); }

    /** The ◀ column: just right of the widest row name, capped at half the sidebar. */
    private int portArrowLeft() {
        int labels = 0;
        for (var key : portKeys()) {
            labels = Math.max(labels, font.width(ToolSettingsTab.rowName(key, tierRows.rows().get(key))));
        }
        // The arrow column follows the widest row name plus 6 pixels, but never starts past half
        // the sidebar, so long names get clipped instead.
        return sideX + 4 + Math.min(labels + 6, (x + width - sideX) / 2);
    }

    /** The block-name column between ◀ and ▶; names are clipped to it. */
    private int portValueWidth() {
        // Space between the two arrows: from just past ◀ to where ▶ sits, 2 pixels inside BUTTON
        // from the right edge.
        return (x + width - 4 - BUTTON - 2) - (portArrowLeft() + BUTTON + 2);
    }

    private void drawPorts(GuiGraphics gfx, int mouseX, int mouseY) {
        int top = portsTop();
        int bottom = portsBottom();
        int left = sideX + 4;

        if (tierRows.isEmpty()) {
            TextRenderUtil.drawClipped(gfx, font, Component.translatable("gui.mm.tool.ports.fixed"), left, top + 3, x + width - sideX - 8, ToolGui.LABEL);
            return;
        }

        var keys = portKeys();
        // Example: 10 rows of 14 pixels in a 100-pixel area allow a scroll of 140 - 100 = 40; a
        // short list gives 0.
        int maxScroll = Math.max(0, keys.size() * PORT_ROW - (bottom - top));
        portScroll = Mth.clamp(portScroll, 0, maxScroll);

        int arrowLeft = portArrowLeft();
        int valueX = arrowLeft + BUTTON + 2;
        int arrowRight = valueX + portValueWidth();
        // Rows are drawn inside a region bounded by the list area, so rows cut by the top or
        // bottom edge are trimmed; rows fully outside are skipped by the check in the loop.
        gfx.enableScissor(sideX + 2, top, x + width - 2, bottom);
        for (int i = 0; i < keys.size(); i++) {
            int rowY = top + i * PORT_ROW - portScroll;
            // Skips rows entirely above or below the visible area.
            if (rowY + PORT_ROW <= top || rowY >= bottom) continue;

            String key = keys.get(i);
            var tiers = tierRows.rows().get(key);
            TextRenderUtil.drawClipped(gfx, font, ToolSettingsTab.rowName(key, tiers), left, rowY + 3, arrowLeft - left - GAP, ToolGui.LABEL);

            // The saved preference is passed in, and tierRows decides which block it maps to for
            // this structure.
            int preferred = prefs.get(key);
            var block = tierRows.chosenBlock(key, preferred);
            boolean adjusted = tierRows.adjusted(key, preferred);
            // An asterisk, drawn in yellow below, marks a row whose shown block differs from the
            // preferred tier; a null block shows as "?".
            Component value = Component.literal((block == null ? "?" : new ItemStack(block).getHoverName().getString()) + (adjusted ? "*" : ""));

            ToolGui.drawButton(gfx, font, arrowLeft, rowY + 1, BUTTON, Component.literal("◀"),
                    ToolGui.inside(mouseX, mouseY, arrowLeft, rowY + 1, BUTTON, BUTTON), false);
            TextRenderUtil.drawClipped(gfx, font, value, valueX + 2, rowY + 3, portValueWidth() - 4, adjusted ? ToolGui.ADJUSTED : ToolGui.TEXT);
            ToolGui.drawButton(gfx, font, arrowRight, rowY + 1, BUTTON, Component.literal("▶"),
                    ToolGui.inside(mouseX, mouseY, arrowRight, rowY + 1, BUTTON, BUTTON), false);
        }
        gfx.disableScissor();
    }

    /** Settings rows: a label column, then a ◀ value ▶ column (or a switch)
        against the sidebar's right edge. */
    private static final int SETTING_ROW = 18;
    private static final int SWITCH_W = 24;

    private int settingsTop() { return meY(); }

    /**
     * The value column is half the sidebar, capped at 90 pixels.
     */
    private int settingValueWidth() { return Math.min(90, (x + width - sideX) / 2); }

    /**
     * The ◀ arrow sits the value column's width left of the space kept for the switch at the right
     * edge.
     */
    private int settingLeftArrow() { return (x + width - 4 - SWITCH_W - 4) - settingValueWidth(); }

    private Component settingValue(Param param, int value) {
        return switch (param.kind()) {
            // For AUTO_NUMBER, -1 means automatic and is shown with the auto label.
            case AUTO_NUMBER -> value == -1
                    ? Component.translatable("gui.mm.tool.variants.auto")
                    : Component.literal(String.valueOf(value));
            // For CHOICE, the value is an index into the choices, whose entries are used as
            // translation keys.
            case CHOICE -> Component.translatable(param.choices().get(value));
            default -> Component.literal(String.valueOf(value));
        };
    }

    private void drawSettings(GuiGraphics gfx, Selection now, int mouseX, int mouseY) {
        var machine = GeneratedStructures.get(now.entry().id());
        if (machine == null) return;
        // The stored values for this machine come from the held tool, and each Param reads its own
        // value from them.
        var values = ToolData.params(tool.get(), machine.id());

        int rowY = settingsTop();
        // Rows are laid out top-down in the order params() returns, which settingsClicked relies
        // on to map a y back to a parameter.
        for (var param : machine.generator().params()) {
            int value = param.value(values);
            drawSettingRow(gfx, rowY, Component.translatable("mm.generated.param." + param.key()),
                    param.kind() == Param.Kind.TOGGLE ? null : settingValue(param, value), value == 1, mouseX, mouseY);
            rowY += SETTING_ROW;
        }

        // Turbines also show the blade count their settings give.
        if (machine.generator() instanceof TurbineGenerator turbine) {
            TextRenderUtil.drawClipped(gfx, font,
                    Component.translatable("gui.mm.tool.generated.blades", turbine.bladeCount(values)),
                    sideX + GAP + 2, rowY + 6, x + width - sideX - GAP * 3, 0xFFD84D);
        }
    }

    /** One settings row: its label, then a ◀ value ▶ stepper, or without a value a switch showing on. */
    private void drawSettingRow(GuiGraphics gfx, int rowY, Component label, @Nullable Component value, boolean on, int mouseX, int mouseY) {
        int arrowLeft = settingLeftArrow();
        int arrowRight = x + width - 4 - BUTTON;
        boolean hovered = ToolGui.inside(mouseX, mouseY, sideX + 2, rowY, x + width - sideX - 4, SETTING_ROW);
        // The whole row is highlighted on hover, since a toggle reacts to a click anywhere on
        // it.
        if (hovered) gfx.fill(sideX + 2, rowY, x + width - 2, rowY + SETTING_ROW, ToolGui.HOVER);

        int switchX = arrowRight + BUTTON - SWITCH_W;
        // A switch row's label runs up to the switch, a stepper row's up to its ◀.
        TextRenderUtil.drawClipped(gfx, font, label, sideX + GAP + 2, rowY + 5, (value == null ? switchX : arrowLeft) - sideX - GAP * 2 - 2, ToolGui.TEXT);

        int controlY = rowY + 3;
        if (value == null) {
            gfx.fill(switchX, controlY, switchX + SWITCH_W, controlY + BUTTON, on ? ToolGui.GREEN : 0xFF3A4654);
            // The knob sits right when on and left otherwise.
            int knobX = on ? switchX + SWITCH_W - BUTTON + 1 : switchX + 1;
            gfx.fill(knobX, controlY + 1, knobX + BUTTON - 2, controlY + BUTTON - 1, 0xFFF0F0F0);
        } else {
            ToolGui.drawButton(gfx, font, arrowLeft, controlY, BUTTON, Component.literal("◀"),
                    ToolGui.inside(mouseX, mouseY, arrowLeft, controlY, BUTTON, BUTTON), false);
            // The value text is centred in the column between the arrows.
            int textX = arrowLeft + BUTTON + 2 + (settingValueWidth() - font.width(value)) / 2;
            TextRenderUtil.drawClipped(gfx, font, value, textX, rowY + 5, settingValueWidth(), ToolGui.ACCENT);
            ToolGui.drawButton(gfx, font, arrowRight, controlY, BUTTON, Component.literal("▶"),
                    ToolGui.inside(mouseX, mouseY, arrowRight, controlY, BUTTON, BUTTON), false);
        }
    }

    /** -1 or 1 for a click on a settings row's ◀ or ▶, else 0. */
    private int settingStep(double mouseX) {
        int arrowLeft = settingLeftArrow();
        int arrowRight = x + width - 4 - BUTTON;
        return mouseX >= arrowLeft && mouseX < arrowLeft + BUTTON ? -1 : mouseX >= arrowRight && mouseX < arrowRight + BUTTON ? 1 : 0;
    }

    private boolean settingsClicked(Selection now, double mouseX, double mouseY) {
        var machine = GeneratedStructures.get(now.entry().id());
        if (machine == null || mouseY < settingsTop()) return false;
        var params = machine.generator().params();
        // Example: with settings starting at y 50 and rows of 18, a click at y 90 hits row (90 -
        // 50) / 18 = 2.
        int index = ((int) mouseY - settingsTop()) / SETTING_ROW;
        if (index < 0 || index >= params.size()) return false;

        var param = params.get(index);
        int value = param.value(ToolData.params(tool.get(), machine.id()));
        // Toggles flip anywhere on the row; every other kind steps on the two arrows.
        if (param.kind() == Param.Kind.TOGGLE) {
            // 1 - value flips 0 and 1.
            onParam.set(param.key(), 1 - value);
            return true;
        }
        int step = settingStep(mouseX);
        if (step != 0) onParam.set(param.key(), param.step(value, step));
        return step != 0;
    }

    /** The keys a helper may be toggled on: every non-port key. */
    private static List<Character> helperKeys(StructureModel model) {
        return model.layout().getPieces().entrySet().stream().filter(e -> !StructureLayout.isPortPiece(e.getValue().piece()))
                .map(e -> e.getKey().character()).sorted().toList();
    }

    /** Helper rows, in the settings rows' form: each non-port key's switch, the limit and Reset, showing the rule this client holds. */
    private void drawHelpers(GuiGraphics gfx, StructureModel model, int mouseX, int mouseY) {
        var rule = HelperSlotOverrides.effective(model, true);
        int rowY = settingsTop();
        for (char key : helperKeys(model)) {
            var blocks = model.layout().getPieces().get(new StructureKeyChar(key)).piece().createBlocksSupplier().get();
            drawSettingRow(gfx, rowY, Component.translatable("gui.mm.tool.ports.row", key, blocks.isEmpty() ? "?" : new ItemStack(blocks.get(0)).getHoverName()),
                    null, rule.keys().contains(key), mouseX, mouseY);
            rowY += SETTING_ROW;
        }
        drawSettingRow(gfx, rowY, Component.translatable("gui.mm.tool.helpers.max"), rule.maxHelpers() < 0
                ? Component.translatable("gui.mm.tool.helpers.unlimited") : Component.literal(String.valueOf(rule.maxHelpers())), false, mouseX, mouseY);
        var reset = Component.translatable("gui.mm.tool.detail.reset");
        ToolGui.drawButton(gfx, font, sideX + GAP, rowY + SETTING_ROW + 3, font.width(reset) + 10, reset,
                ToolGui.inside(mouseX, mouseY, sideX + GAP, rowY + SETTING_ROW + 3, font.width(reset) + 10, BUTTON), false);
    }

    /** A key's switch flips anywhere on its row; the limit steps from -1 (no limit) to MAX_LIMIT; Reset drops the override. */
    private boolean helpersClicked(StructureModel model, double mouseX, double mouseY) {
        var keys = helperKeys(model);
        int index = mouseY < settingsTop() ? -1 : ((int) mouseY - settingsTop()) / SETTING_ROW;
        int max = HelperSlotOverrides.effective(model, true).maxHelpers();
        if (index >= 0 && index < keys.size()) {
            onHelper.edit(HelperSlotOverrides.Action.TOGGLE_KEY, keys.get(index), 0);
        } else if (index == keys.size() && settingStep(mouseX) != 0) {
            onHelper.edit(HelperSlotOverrides.Action.SET_MAX, ' ', Mth.clamp(max + settingStep(mouseX), -1, HelperSlotOverrides.MAX_LIMIT));
        } else if (index == keys.size() + 1 && mouseX < sideX + GAP + font.width(Component.translatable("gui.mm.tool.detail.reset")) + 10) {
            onHelper.edit(HelperSlotOverrides.Action.RESET, ' ', 0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Variant rows start one button height below meY, leaving the slot-count line above them.
     */
    private int variantRowsTop() { return meY() + BUTTON; }

    /** The label column: just right of the widest category name, capped at a third of the sidebar. */
    private int variantLabelWidth(VariantRule rule) {
        int labels = 0;
        for (var category : rule.categories()) labels = Math.max(labels, font.width(categoryName(category)));
        // The label column is capped at a third of the sidebar, since the value and count columns
        // need the rest.
        return Math.min(labels + 6, (x + width - sideX) / 3);
    }

    private static Component categoryName(VariantRule.Category category) {
        // Translated when a key exists, the raw name otherwise.
        return Component.translatableWithFallback(category.name(), category.name());
    }

    private static List<VariantRule.Category> offered(VariantRule rule) {
        // A category without any blocks offers no choice.
        return rule.categories().stream().filter(category -> !VariantApply.blocks(category).isEmpty()).toList();
    }

    private int variantArrowLeft(VariantRule rule) { return sideX + GAP + variantLabelWidth(rule); }

    private int variantCountX() { return x + width - 4 - COUNT_WIDTH; }

    private void drawVariants(GuiGraphics gfx, Selection now, int mouseX, int mouseY) {
        var rule = variantRule(now);
        var file = BuildableStructureRegistry.CLIENT.get(now.entry().id());
        if (rule == null || file == null) return;
        // Reaching here implies at least one slot, because variantRule returns null when there are
        // none.
        int slots = VariantApply.slotCount(file, rule);
        var picks = ToolData.variants(tool.get(), now.entry().id());

        TextRenderUtil.drawClipped(gfx, font, Component.translatable("gui.mm.tool.variants.slots", slots),
                sideX + GAP, meY() + 1, x + width - sideX - GAP * 2, ToolGui.LABEL);

        int rowY = variantRowsTop();
        int arrowLeft = variantArrowLeft(rule);
        int arrowRight = variantArrowRight();
        int countX = variantCountX();
        for (var category : offered(rule)) {
            var pick = picks.get(category.name());
            // A stored block id that resolves to nothing is treated like no pick.
            var block = pick != null && pick.block() != null ? VariantApply.resolve(pick.block()) : null;

            boolean hovered = ToolGui.inside(mouseX, mouseY, sideX + 2, rowY, x + width - sideX - 4, VARIANT_ROW);
            if (hovered) gfx.fill(sideX + 2, rowY, x + width - 2, rowY + VARIANT_ROW, ToolGui.HOVER);

            TextRenderUtil.drawClipped(gfx, font, categoryName(category), sideX + GAP + 2, rowY + 6, arrowLeft - sideX - GAP * 2, ToolGui.TEXT);
            int arrowY = rowY + (VARIANT_ROW - BUTTON) / 2;
            ToolGui.drawButton(gfx, font, arrowLeft, arrowY, BUTTON, Component.literal("◀"),
                    ToolGui.inside(mouseX, mouseY, arrowLeft, arrowY, BUTTON, BUTTON), false);
            ToolGui.drawButton(gfx, font, arrowRight, arrowY, BUTTON, Component.literal("▶"),
                    ToolGui.inside(mouseX, mouseY, arrowRight, arrowY, BUTTON, BUTTON), false);

            int valueX = arrowLeft + BUTTON + GAP - 1;
            if (block != null) {
                // An item icon for the block is drawn, then its name clipped between the icon and
                // the ▶ arrow.
                gfx.renderItem(block.asItem().getDefaultInstance(), valueX, rowY + 2);
                TextRenderUtil.drawClipped(gfx, font, block.getName(), valueX + 19, rowY + 6, arrowRight - valueX - 22, ToolGui.TEXT);
                // The count is only shown once a block is picked; -1 reads as auto.
                int count = pick.count();
                Component countText = count == -1
                        ? Component.translatable("gui.mm.tool.variants.auto")
                        : Component.literal(String.valueOf(count));
                ToolGui.drawButton(gfx, font, countX, arrowY, COUNT_WIDTH, countText,
                        ToolGui.inside(mouseX, mouseY, countX, arrowY, COUNT_WIDTH, BUTTON), false);
            } else {
                TextRenderUtil.drawClipped(gfx, font, Component.translatable("gui.mm.tool.variants.none"), valueX + 2, rowY + 6, arrowRight - valueX - 4, ToolGui.LABEL);
            }
            rowY += VARIANT_ROW;
        }

        // The live prediction of how the slots get filled with the current picks.
        var choices = VariantApply.choices(rule, picks);
        // The current picks are turned into choices and assigned over the slot count to predict
        // the placement.
        var result = VariantDistribution.assign(slots, choices);
        MutableComponent summary = Component.empty();
        for (var category : offered(rule)) {
            var pick = picks.get(category.name());
            var block = pick != null && pick.block() != null ? VariantApply.resolve(pick.block()) : null;
            if (block == null) continue;
            // Counts the slots whose assigned choice is this exact block object.
            long count = result.slots().stream().filter(choice -> choice == block).count();
            if (!summary.getString().isEmpty()) summary.append(" · ");
            summary.append(categoryName(category).copy()).append(" " + count);
        }
        // Null slots are the ones no pick filled; the empty count is always appended, even when
        // nothing is picked.
        long empty = result.slots().stream().filter(Objects::isNull).count();
        if (!summary.getString().isEmpty()) summary.append(" · ");
        summary.append(Component.translatable("gui.mm.tool.variants.empty", empty));
        TextRenderUtil.drawClipped(gfx, font, summary, sideX + GAP + 2, rowY + 4, x + width - sideX - GAP * 3, ToolGui.LABEL);
        // A second yellow line appears when the assignment reports overflow.
        if (result.overflow()) {
            TextRenderUtil.drawClipped(gfx, font, Component.translatable("gui.mm.tool.variants.overflow"),
                    sideX + GAP + 2, rowY + 15, x + width - sideX - GAP * 3, 0xFFD84D);
        }
    }

    /**
     * The ▶ arrow sits a gap and a button width left of the count button.
     */
    private int variantArrowRight() { return variantCountX() - GAP - BUTTON; }

    private boolean variantsClicked(Selection now, double mouseX, double mouseY) {
        var rule = variantRule(now);
        var file = BuildableStructureRegistry.CLIENT.get(now.entry().id());
        if (rule == null || file == null || mouseY < variantRowsTop()) return false;
        var categories = offered(rule);
        int index = ((int) mouseY - variantRowsTop()) / VARIANT_ROW;
        if (index < 0 || index >= categories.size()) return false;

        var category = categories.get(index);
        var pick = ToolData.variants(tool.get(), now.entry().id()).get(category.name());
        var picked = pick == null ? null : pick.block();
        // A category never picked counts as auto (-1).
        int count = pick == null ? -1 : pick.count();
        int arrowLeft = variantArrowLeft(rule);
        int arrowRight = variantArrowRight();
        int countX = variantCountX();

        // Block arrows: empty > each allowed block > back to empty — the empty
        // notch lets a category drop out without losing its count.
        if ((mouseX >= arrowLeft && mouseX < arrowLeft + BUTTON)
                || (mouseX >= arrowRight && mouseX < arrowRight + BUTTON)) {
            var options = new ArrayList<@Nullable ResourceLocation>();
            // Index 0 is the empty option, so the block cycle passes through "no pick".
            options.add(null);
            for (var block : VariantApply.blocks(category)) {
                options.add(BuiltInRegistries.BLOCK.getKey(block));
            }
            // Left arrow steps back, right arrow steps forward.
            int step = mouseX < arrowLeft + BUTTON ? -1 : 1;
            // A pick not in the current list (or no pick) starts from the empty slot at index 0.
            int at = Math.max(0, options.indexOf(picked));
            // floorMod wraps both ways: with options [empty, A, B], stepping forward from B gives
            // empty, and stepping back from empty gives B; the count is kept unchanged.
            onVariant.set(category.name(), options.get(Math.floorMod(at + step, options.size())), count);
            return true;
        }
        // The count cycles auto, 1 … slots, then back to auto.
        if (picked != null && mouseX >= countX && mouseX < countX + COUNT_WIDTH) {
            int slots = VariantApply.slotCount(file, rule);
            // With 3 slots the count goes -1 → 1 → 2 → 3 → -1; a stored count above the slot count
            // also falls back to auto.
            int next = count == -1
                    ? 1
                    : (count >= slots ? -1 : count + 1);
            onVariant.set(category.name(), picked, next);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        var now = selection.get();
        // Only the primary button is handled; other buttons fall through to the owner.
        if (now == null || button != 0) return false;

        if (ToolGui.inside(mouseX, mouseY, x, y, backWidth(), BUTTON)) {
            onBack.run();
            return true;
        }
        // Repeats drawHeader's arithmetic for ◀ and ▶; if one layout changes the other must too,
        // or clicks miss the buttons.
        if (families.position(now.entry()) != null && mouseY >= y && mouseY < y + BUTTON) {
            String tier = tierText(families.position(now.entry()));
            int next = x + width - BUTTON;
            int prev = next - font.width(tier) - 8 - BUTTON;
            if (ToolGui.inside(mouseX, mouseY, prev, y, BUTTON, BUTTON)) {
                // The family's neighbour in that direction is handed to onStep, which decides what
                // opens next.
                onStep.accept(families.step(now.entry(), -1));
                return true;
            }
            if (ToolGui.inside(mouseX, mouseY, next, y, BUTTON, BUTTON)) {
                onStep.accept(families.step(now.entry(), 1));
                return true;
            }
        }

        int viewButton = viewButtonAt(mouseX, mouseY);
        var structureRenderer = renderer.get();
        // View buttons need a renderer; without one the click falls through to the later checks.
        if (viewButton >= 0 && structureRenderer != null) {
            switch (viewButton) {
                case 0 -> structureRenderer.rotate(-ROTATE_STEP);
                case 1 -> structureRenderer.rotate(ROTATE_STEP);
                case 2 -> {
                    // Reset also stops spinning, so the view stays at its reset pose.
                    structureRenderer.resetTransforms();
                    spinning = false;
                }
                default -> spinning = !spinning;
            }
            return true;
        }

        // The hit box reaches 3 pixels past each end of the track so the extreme stops are easy to
        // grab.
        if (layerCount() >= 2 && ToolGui.inside(mouseX, mouseY, sliderX(), sliderTop() - 3, SLIDER, sliderBottom() - sliderTop() + 6)) {
            draggingSlider = true;
            sliderTo(mouseY);
            return true;
        }

        int tabY = bodyY() + 2;
        int tabWidth = subTabWidth();
        var tabs = tabs(now);
        if (ToolGui.inside(mouseX, mouseY, sideX + 2, tabY, tabWidth * tabs.size(), BUTTON)) {
            // Integer division maps the x offset to a tab column; the min guards the last column
            // against rounding.
            subTab = tabs.get(Math.min(tabs.size() - 1, ((int) mouseX - sideX - 2) / tabWidth));
            return true;
        }

        // The body click goes to whichever sub-page is active; Materials takes no clicks here.
        if (activeTab(now) == SubTab.PORTS) return portsClicked(mouseX, mouseY);
        if (activeTab(now) == SubTab.VARIANTS) return variantsClicked(now, mouseX, mouseY);
        if (activeTab(now) == SubTab.SETTINGS) return settingsClicked(now, mouseX, mouseY);
        if (activeTab(now) == SubTab.HELPERS) return helpersClicked(now.model(), mouseX, mouseY);
        return false;
    }

    private boolean portsClicked(double mouseX, double mouseY) {
        if (mouseY < portsTop() || mouseY >= portsBottom()) return false;

        // Scroll is added before dividing, so the index refers to the full list: top 50, scroll 28
        // and a click at y 60 give (10 + 28) / 14 = 2.
        int index = ((int) mouseY - portsTop() + portScroll) / PORT_ROW;
        var keys = portKeys();
        if (index < 0 || index >= keys.size()) return false;

        int arrowLeft = portArrowLeft();
        int arrowRight = arrowLeft + BUTTON + 2 + portValueWidth();
        // Only the two arrow columns count; a click on the name or value does nothing.
        int step = mouseX >= arrowLeft && mouseX < arrowLeft + BUTTON ? -1
                : mouseX >= arrowRight && mouseX < arrowRight + BUTTON ? 1
                : 0;
        if (step == 0) return false;

        String key = keys.get(index);
        // The preference is cycled among the tiers this row actually offers, then saved locally
        // and reported through setTier.
        int next = TierPrefs.cycle(prefs.get(key), tierRows.rows().get(key).keySet(), step);
        prefs.set(key, next);
        setTier.accept(key, next);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button) {
        if (!draggingSlider) return false;
        // Drags keep updating the slider from y alone while draggingSlider is set, wherever the
        // cursor goes.
        sliderTo(mouseY);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!draggingSlider) return false;
        // Clearing the drag consumes the release even when it happens outside the track.
        draggingSlider = false;
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // The slider's track and the view listen first; past that the scroll
        // belongs to whatever sub-page is open, limited to the sidebar.
        if (layerCount() >= 2 && ToolGui.inside(mouseX, mouseY, sliderX() - 2, sliderTop(), BUTTON, sliderBottom() - sliderTop())) {
            // Scrolling up (positive delta) moves one stop toward the top, so the layer shown goes
            // up; setStop clamps at both ends.
            setStop(stop() - (delta > 0 ? 1 : -1));
            return true;
        }
        var structureRenderer = renderer.get();
        if (structureRenderer != null && isOnView(mouseX, mouseY)) {
            // Scroll over the free part of the view zooms instead of reaching the sidebar.
            structureRenderer.zoom(delta);
            return true;
        }
        var now = selection.get();
        // Scroll outside the sidebar, or with nothing selected, isn't consumed.
        if (mouseX < sideX || mouseX >= x + width || now == null) return false;
        if (activeTab(now) == SubTab.VARIANTS || activeTab(now) == SubTab.SETTINGS || activeTab(now) == SubTab.HELPERS) return false; // fixed rows, nothing scrolls
        if (activeTab(now) == SubTab.PORTS) {
            // Moves one row per notch, in either direction; drawPorts clamps the result on the
            // next frame.
            portScroll -= (int) Math.signum(delta) * PORT_ROW;
            return true;
        }
        // On Materials the scroll goes to the materials list, which decides whether to consume it.
        return materials.mouseScrolled(mouseX, mouseY, delta);
    }

    @Override
    public @Nullable List<Component> tooltip(int mouseX, int mouseY) {
        // The slider tooltip takes priority over any sidebar tooltip.
        if (layerCount() >= 2 && ToolGui.inside(mouseX, mouseY, sliderX(), sliderTop(), SLIDER, sliderBottom() - sliderTop())) {
            return List.of(Component.translatable("jei.mm.structure.layer.hint"));
        }
        var now = selection.get();
        if (now == null
                || activeTab(now) == SubTab.VARIANTS
                || activeTab(now) == SubTab.SETTINGS
                || activeTab(now) == SubTab.HELPERS) return null;
        // The ports tooltip below only runs when PORTS is the active tab.
        if (activeTab(now) == SubTab.MATERIALS) return materials.tooltip(mouseX, mouseY);

        // Left of the ◀ column: the full row name, which may be clipped.
        if (mouseX >= sideX + GAP && mouseX < portArrowLeft() && mouseY >= portsTop() && mouseY < portsBottom()) {
            // Same row mapping as portsClicked, so the tooltip names the row the cursor is on.
            int index = (mouseY - portsTop() + portScroll) / PORT_ROW;
            var keys = portKeys();
            if (index >= 0 && index < keys.size()) {
                return List.of(ToolSettingsTab.rowName(keys.get(index), tierRows.rows().get(keys.get(index))));
            }
        }
        return null;
    }

}
