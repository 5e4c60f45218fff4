/*
 * Shows structure entries as a scrollable card grid beside a scrollable category sidebar, under a
 * header holding a search area and a shown-of-total count. The chosen category lives in a static
 * field shared by every instance, while the query, scroll offsets and cached thumbnail renderers
 * belong to one page. refresh rebuilds the shown list from the category and query, then re-clamps
 * scrolling. setBounds must run before layout means anything, since it replaces the placeholder
 * grid, and render polls the category revision each frame so regrouped categories appear without
 * reopening. Clicks, drags and wheel events are routed between scrollbar, sidebar and cards.
 */
package io.sylalio.mods.mm.client.tool.page;

import io.sylalio.mods.mm.builder.structure.BuildableStructure;
import io.sylalio.mods.mm.client.gui.util.GuiPos;
import io.sylalio.mods.mm.client.structure.GuiStructureRenderer;
import io.sylalio.mods.mm.client.util.TextRenderUtil;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.tool.StructureCategories;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public class GalleryPage implements ToolPage {
	private static final int ROW = 12;
	private static final int GAP = 4;
	private static final int SEARCH_HEIGHT = 16;
	private static final int NAME_AREA = 31;
	private static final int CARD_WIDTH = 110;
	private static final int CARD_HEIGHT = 100;
	private static final int CARD = 0xFF18212C;
	private static final int SELECTED_ROW = 0xFF2A3A4E;
	private static final int SCROLL_STEP = 24;
	private static final int BAR_WIDTH = 4;
	private static final int BAR_ROOM = BAR_WIDTH + 3;
	/**
	 * Static, so the chosen category outlives a single page; refresh clears it when no current
	 * category matches.
	 */
	private static String filter = "";
	private final Font font;
	private final GalleryModel model;
	private final Supplier<@Nullable Selection> selection;
	private final Consumer<GalleryModel.Entry> onOpen;
	private final Consumer<GalleryModel.Entry> onCategorize;
	private final BooleanSupplier canCategorize;
	/**
	 * Renderers are built lazily per entry and reused across frames.
	 */
	private final Map<GalleryModel.Entry, GuiStructureRenderer> thumbnails = new HashMap<>();
	private long categoryRevision;
	private String query = "";
	private List<GalleryModel.Entry> shown = List.of();
	private int scroll;
	private int sidebarScroll;
	/**
	 * Negative while no thumb drag is in progress; otherwise the pointer's distance from the
	 * thumb's top.
	 */
	private double grabOffset = -1;
	private int x;
	private int y;
	private int width;
	private int height;
	private int sidebarWidth;
	/**
	 * Placeholder until setBounds supplies real dimensions.
	 */
	private CardGrid grid = new CardGrid(1, 1);

	public GalleryPage(Font font, GalleryModel model, Supplier<@Nullable Selection> selection,
					   Consumer<GalleryModel.Entry> onOpen,
					   Consumer<GalleryModel.Entry> onCategorize, BooleanSupplier canCategorize) {
		this.font = font;
		this.model = model;
		this.selection = selection;
		this.onOpen = onOpen;
		this.onCategorize = onCategorize;
		this.canCategorize = canCategorize;
		this.categoryRevision = StructureCategories.clientSnapshot().revision();
		refresh();
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.sidebarWidth = Mth.clamp((width * 22) / 100, 90, 130);
		// The grid is narrowed by GAP and BAR_ROOM so cards never run under the scrollbar, and
		// shortened by GAP for the half-gap padding above and below.
		this.grid = new CardGrid(gridWidth() - GAP - BAR_ROOM, gridHeight() - GAP, CARD_WIDTH, CARD_HEIGHT, GAP);
		// A new size can lower the maximum scroll, so the old offset is pulled back into range.
		clampScroll();
	}

	public Rect2i searchArea() {
		return new Rect2i(gridX() + GAP, y + GAP, gridWidth() - GAP * 3 - countWidth(),
				10);
	}

	private Component countText() {
		return Component.translatable("gui.mm.tool.gallery.count", new Object[]{this.shown.size(), this.model.all().size()});
	}

	private int countWidth() {
		// Measures the label with the total in both slots, so the reserved width stays the same as
		// the filter or query changes the shown count.
		return this.font.width(Component.translatable("gui.mm.tool.gallery.count",
				new Object[]{this.model.all().size(), this.model.all().size()}));
	}

	private int gridX() {
		return this.x + this.sidebarWidth + GAP;
	}

	private int gridY() {
		return this.y + SEARCH_HEIGHT + GAP;
	}

	private int gridWidth() {
		return this.x + this.width - gridX();
	}

	private int gridHeight() {
		return this.y + this.height - gridY();
	}

	public void setQuery(String text) {
		var normalized = text.strip();
		if (normalized.equals(this.query))
			return;
		this.query = normalized;
		// A new query starts from the top; an unchanged one (after stripping) keeps the scroll and
		// skips the rebuild.
		this.scroll = 0;
		refresh();
	}

	private void refresh() {
		var known = false;
		// A category can vanish after regrouping, so the static filter is checked against the
		// current list and cleared if it is absent.
		for (var category : this.model.categories()) {
			known |= category.category().equals(filter);
		}
		if (!known) {
			filter = "";
		}
		this.shown = this.model.visible(filter, this.query);
		clampScroll();
	}

	private void refreshCategoriesIfNeeded() {
		// Called every frame; only a changed revision triggers a regroup and a rebuild of the
		// shown list.
		var revision = StructureCategories.clientSnapshot().revision();
		if (revision == this.categoryRevision)
			return;
		this.categoryRevision = revision;
		this.model.regroup();
		refresh();
	}

	private void clampScroll() {
		this.scroll = Mth.clamp(this.scroll, 0, this.grid.maxScroll(this.shown.size()));
		// The sidebar limit is the total row height (ROW per category) minus the panel height less
		// GAP, and never below zero.
		this.sidebarScroll = Mth.clamp(this.sidebarScroll, 0,
				Math.max(0, this.model.categories().size() * ROW - (this.height - GAP)));
	}

	public void showSelected() {
		var current = this.selection.get();
		if (current == null)
			return;

		var index = this.shown.indexOf(current.entry());
		if (index < 0)
			return;

		// Passing scroll 0 gives the card's position in content coordinates, which can be compared
		// with the scroll offset and viewport height.
		var card = this.grid.card(index, 0);
		if (card.getY() < this.scroll
				|| card.getY() + card.getHeight() > this.scroll + gridHeight() - GAP) {
			// A card that is partly or wholly out of view is centred in the viewport and then
			// clamped, so cards in the first or last rows stay against the edge instead.
			this.scroll = card.getY() - (gridHeight() - card.getHeight()) / 2;
			clampScroll();
		}
	}

	@Override
	public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
		refreshCategoriesIfNeeded();

		ToolGui.drawPanel(gfx, this.x, this.y, this.sidebarWidth, this.height);
		drawSidebar(gfx, mouseX, mouseY);

		ToolGui.drawPanel(gfx, gridX(), this.y, gridWidth(), SEARCH_HEIGHT);
		var count = countText();
		// Right-aligned in the header, GAP in from the panel's edge.
		gfx.drawString(this.font, count, gridX() + gridWidth() - GAP - this.font.width(count), this.y + GAP,
				ToolGui.LABEL, false);

		ToolGui.drawPanel(gfx, gridX(), gridY(), gridWidth(), gridHeight());
		drawCards(gfx, mouseX, mouseY);
	}

	private Component categoryLabel(GalleryModel.CategoryCount category) {
		// The empty category name is shown with the translated all label.
		var name = category.category().equals("") ? Component.translatable("gui.mm.tool.gallery.all").getString()
				: category.category();
		return Component.literal(name + " (" + category.count() + ")");
	}

	private void drawSidebar(GuiGraphics gfx, int mouseX, int mouseY) {
		var categories = this.model.categories();
		var visibleTop = this.y + 2;
		var visibleBottom = this.y + this.height - 2;

		gfx.enableScissor(this.x + 2, visibleTop, this.x + this.sidebarWidth - 2, visibleBottom);

		for (var index = 0; index < categories.size(); index++) {
			var rowY = visibleTop + index * ROW - this.sidebarScroll;
			// Rows entirely above or below the panel are skipped; partly visible rows are still
			// drawn.
			if (rowY + ROW <= visibleTop || rowY >= visibleBottom) {
				continue;
			}

			var category = categories.get(index);
			var active = category.category().equals(filter);

			// The active category gets a fill and an outline; hover shading applies only to
			// inactive rows.
			if (active) {
				gfx.fill(this.x + 2, rowY, this.x + this.sidebarWidth - 2, rowY + ROW, SELECTED_ROW);
				ToolGui.drawOutline(gfx, this.x + 2, rowY, this.sidebarWidth - 4, ROW, ToolGui.ACCENT);
			} else if (ToolGui.inside(mouseX, mouseY, this.x + 2, rowY, this.sidebarWidth - 4, ROW)) {
				gfx.fill(this.x + 2, rowY, this.x + this.sidebarWidth - 2, rowY + ROW, ToolGui.HOVER);
			}

			TextRenderUtil.drawClipped(gfx, this.font, categoryLabel(category),
					this.x + 5, rowY + 2, this.sidebarWidth - 10, active ? 0xFFFFFF : ToolGui.TEXT);
		}

		gfx.disableScissor();
	}

	private void drawCards(GuiGraphics gfx, int mouseX, int mouseY) {

		var originX = gridX() + GAP / 2;
		var originY = gridY() + GAP / 2;
		var visibleBottom = gridY() + gridHeight() - GAP / 2;

		// With nothing shown, a centred message replaces the grid and no scrollbar is drawn.
		if (this.shown.isEmpty()) {
			var empty = Component.translatable("gui.mm.tool.gallery.empty");
			gfx.drawString(this.font, empty,
					originX + (gridWidth() - GAP - this.font.width(empty)) / 2,
					originY + (gridHeight() - GAP) / 2 - 4, ToolGui.LABEL, false);
			return;
		}

		var current = this.selection.get();
		var last = this.grid.lastVisible(this.scroll, this.shown.size());

		gfx.enableScissor(originX, originY, gridX() + gridWidth() - GAP / 2, visibleBottom);

		for (var index = this.grid.firstVisible(this.scroll); index <= last; index++) {
			var entry = this.shown.get(index);
			var card = this.grid.card(index, this.scroll);
			var cx = originX + card.getX();
			var cy = originY + card.getY();

			// Cards in the top or bottom row can extend past the visible band, so hover also
			// requires the pointer to be inside that band.
			var hovered = ToolGui.inside(mouseX, mouseY, cx, cy, card.getWidth(), card.getHeight())
			&& mouseY >= originY && mouseY < visibleBottom;

			gfx.fill(cx, cy, cx + card.getWidth(), cy + card.getHeight(), CARD);
			if (hovered) {
				gfx.fill(cx, cy, cx + card.getWidth(), cy + card.getHeight(), ToolGui.HOVER);
			}
			var selected = current != null && current.entry().equals(entry);
			ToolGui.drawOutline(gfx, cx, cy, card.getWidth(), card.getHeight(),
					selected ? ToolGui.ACCENT : 0xFF2C2F36);

			// The bottom NAME_AREA pixels of each card hold up to two name lines, then the group
			// name 21 pixels down; the space above is left for the thumbnail.
			var nameY = cy + card.getHeight() - NAME_AREA;
			drawName(gfx, entry.name(), cx + GAP, nameY + 1, card.getWidth() - GAP * 2);
			TextRenderUtil.drawClipped(gfx, this.font, Component.literal(groupName(entry)), cx + GAP,
					nameY + 21, card.getWidth() - GAP * 2, ToolGui.LABEL);
		}

		// Thumbnails are drawn in a separate pass after every card's background, outline and text.
		for (var index = this.grid.firstVisible(this.scroll); index <= last; index++) {
			var card = this.grid.card(index, this.scroll);
			drawThumbnail(gfx, this.shown.get(index), originX + card.getX(), originY + card.getY(),
					card.getWidth(), mouseX, mouseY);
		}

		gfx.disableScissor();

		drawScrollbar(gfx, originY, visibleBottom);
	}

	private void drawName(GuiGraphics gfx, String name, int nx, int ny, int maxWidth) {
		var first = this.font.plainSubstrByWidth(name, maxWidth);
		var rest = "";

		// When the font call returns less than the whole name, the first line is cut back to its
		// last space and the stripped remainder goes on a clipped second line. For example, a
		// fitted Large Blast Fu becomes Large Blast with Furnace below. With no space after the
		// first character, the cut stays mid-word.
		if (first.length() < name.length()) {
			var space = first.lastIndexOf(' ');
			if (space > 0) {
				first = first.substring(0, space);
			}
			rest = name.substring(first.length()).strip();
		}

		gfx.drawString(this.font, first, nx, ny, ToolGui.TEXT, false);
		if (!rest.isEmpty()) {
			TextRenderUtil.drawClipped(gfx, this.font, Component.literal(rest), nx, ny + ROW - 2, maxWidth,
					ToolGui.TEXT);
		}
	}

	private void drawThumbnail(GuiGraphics gfx, GalleryModel.Entry entry, int cx, int cy, int cardWidth,
							   int mouseX, int mouseY) {
		var renderer = thumbnail(entry);
		if (renderer == null)
			return;

		gfx.pose().pushPose();
		gfx.pose().setIdentity();
		// The viewport and init are applied on every draw, so a cached renderer follows the card's
		// current position; the height leaves out the name area and a half gap.
		renderer.setViewport(GuiPos.of(cx + 2, cy + 2, cardWidth - GAP, this.grid.cardHeight() - NAME_AREA - GAP / 2));
		renderer.init();
		renderer.render(gfx, mouseX, mouseY, false);
		gfx.pose().popPose();
	}

	private @Nullable GuiStructureRenderer thumbnail(GalleryModel.Entry entry) {
		var existing = this.thumbnails.get(entry);
		if (existing != null)
			return existing;

		GuiStructureRenderer made;
		// Only StructureModel and BuildableStructure entries get a renderer. For anything else
		// null is returned and nothing is cached, so the type check repeats each frame.
		if (entry.structure() instanceof StructureModel model) {
			made = new GuiStructureRenderer(model);
		} else if (entry.structure() instanceof BuildableStructure structure) {
			made = GuiStructureRenderer.ofBlocks(structure.blocks());
		} else {
			return null;
		}
		this.thumbnails.put(entry, made);
		return made;
	}

	private static String groupName(GalleryModel.Entry entry) {
		// Buildable structures supply their own group name. Other entries use the display name of
		// the mod looked up by a part of the entry id, or that same string when no mod matches.
		if (entry.structure() instanceof BuildableStructure structure) {
			return structure.groupName();
		}
		return ModList.get().getModContainerById(entry.id().getNamespace())
				.map(container -> container.getModInfo().getDisplayName())
				.orElse(entry.id().getNamespace());
	}
	private int barX() {
		return gridX() + gridWidth() - GAP / 2 - BAR_WIDTH;
	}

	private int barTop() {
		return gridY() + GAP / 2;
	}

	private ScrollBar bar() {
		// The track is the grid's padded height, and the range is the grid's maximum scroll for
		// the shown entries.
		return new ScrollBar(gridHeight() - GAP, this.grid.maxScroll(this.shown.size()));
	}

	private void drawScrollbar(GuiGraphics gfx, int top, int bottom) {
		var bar = bar();
		// No track or thumb is drawn when the content fits without scrolling.
		if (bar.max() <= 0)
			return;
		var thumbY = top + bar.thumbTop(this.scroll);
		var barX = barX();
		gfx.fill(barX, top, barX + BAR_WIDTH, bottom, 0xFF26303C);
		// The thumb is highlighted while a drag is in progress.
		gfx.fill(barX, thumbY, barX + BAR_WIDTH, thumbY + bar.thumb(),
				this.grabOffset >= 0 ? ToolGui.ACCENT : 0xFF8A96A3);
	}

	private boolean barClicked(double mouseX, double mouseY) {
		var bar = bar();
		// The hit area is one pixel wider than the bar on each side.
		if (bar.max() <= 0 || !ToolGui.inside(mouseX, mouseY, barX() - 1, barTop(), BAR_WIDTH + 2, bar.track()))
			return false;

		var inTrack = mouseY - barTop();
		var thumbTop = bar.thumbTop(this.scroll);
		// Pressing on the thumb keeps its offset under the pointer. Pressing elsewhere centres the
		// thumb on the pointer and jumps there. Both cases start a drag.
		if (inTrack >= thumbTop && inTrack < thumbTop + bar.thumb()) {
			this.grabOffset = inTrack - thumbTop;
		} else {
			this.grabOffset = bar.thumb() / 2.0;
			this.scroll = bar.scrollFor(inTrack - this.grabOffset);
		}
		return true;
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button) {
		if (this.grabOffset < 0)
			return false;
		// Keeps the grabbed point of the thumb under the pointer; scrollFor keeps the result
		// within range.
		this.scroll = bar().scrollFor(mouseY - barTop() - this.grabOffset);
		return true;
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		if (this.grabOffset < 0)
			return false;
		this.grabOffset = -1;
		return true;
	}

	private @Nullable GalleryModel.Entry cardAt(double mouseX, double mouseY) {
		var originX = gridX() + GAP / 2;
		var originY = gridY() + GAP / 2;
		// Points in the scrollbar's room or the padding return null before any card is tested.
		if (!ToolGui.inside(mouseX, mouseY, originX, originY, gridWidth() - GAP - BAR_ROOM, gridHeight() - GAP))
			return null;
		var last = this.grid.lastVisible(this.scroll, this.shown.size());
		for (var index = this.grid.firstVisible(this.scroll); index <= last; index++) {
			var card = this.grid.card(index, this.scroll);
			if (ToolGui.inside(mouseX, mouseY, originX + card.getX(), originY + card.getY(),
					card.getWidth(), card.getHeight())) {
				return this.shown.get(index);
			}
		}
		return null;
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// The scrollbar gets first claim on left clicks, so pressing it never also opens a card.
		if (button == 0 && barClicked(mouseX, mouseY))
			return true;

		if (ToolGui.inside(mouseX, mouseY, this.x + 2, this.y + 2, this.sidebarWidth - 4, this.height - 4)) {
			// Row index comes from the pointer's offset plus the sidebar scroll. With scroll 24, a
			// click 5 pixels below the first row's top picks 29/12 = row 2.
			var index = ((int) mouseY - this.y - 2 + this.sidebarScroll) / ROW;
			var categories = this.model.categories();
			if (button == 0 && index >= 0 && index < categories.size()) {
				filter = categories.get(index).category();
				this.scroll = 0;
				refresh();
			}
			// Any click in the sidebar is consumed, even on empty space or with another button.
			return true;
		}

		var entry = cardAt(mouseX, mouseY);
		if (entry == null)
			return false;

		if (button == 0) {
			this.onOpen.accept(entry);
			return true;
		}
		// Right click categorizes only when canCategorize allows it; other buttons fall through as
		// unhandled.
		if (button == 1 && this.canCategorize.getAsBoolean()) {
			this.onCategorize.accept(entry);
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
		if (ToolGui.inside(mouseX, mouseY, this.x, this.y, this.sidebarWidth, this.height)) {
			// Each wheel event moves one fixed step regardless of delta size; a positive delta
			// scrolls toward the top.
			this.sidebarScroll -= (int) Math.signum(delta) * ROW;
			clampScroll();
			return true;
		}
		if (ToolGui.inside(mouseX, mouseY, gridX(), gridY(), gridWidth(), gridHeight())) {
			this.scroll -= (int) Math.signum(delta) * SCROLL_STEP;
			clampScroll();
			return true;
		}
		return false;
	}

	@Override
	public @Nullable List<Component> tooltip(int mouseX, int mouseY) {
		var entry = cardAt(mouseX, mouseY);
		if (entry == null)
			return null;
		List<Component> lines = new ArrayList<>();
		lines.add(Component.literal(entry.name()));
		// The id line is dark grey; a hint line follows only when categorizing is allowed.
		lines.add(Component.literal(entry.id().toString()).withStyle(ChatFormatting.DARK_GRAY));

		if (this.canCategorize.getAsBoolean()) {
			lines.add(Component.translatable("gui.mm.tool.admin.right_click").withStyle(ChatFormatting.GRAY));
		}
		return lines;
	}

}
