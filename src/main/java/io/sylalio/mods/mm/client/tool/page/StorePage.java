/*
 * Lays out and draws the builder tool's default page. It has a 9×6 store grid under a header line,
 * an energy bar to its right, a materials panel filling the rest, an optional ME network strip
 * under the store, and the player inventory below. setBounds must run before placeSlots, render
 * and tooltip, because all of them read the layout fields it computes. placeSlots moves the menu's
 * slots onto the frames that render draws, so both rely on the same offsets. Tooltips and
 * scrolling fall through to the materials tab when the energy bar and ME strip are not under the
 * mouse.
 */
package io.sylalio.mods.mm.client.tool.page;

import io.sylalio.mods.mm.builder.TierPrefs;
import io.sylalio.mods.mm.client.tool.ToolMaterialsTab;
import io.sylalio.mods.mm.client.util.CountFormat;
import io.sylalio.mods.mm.client.util.TextRenderUtil;
import io.sylalio.mods.mm.config.MMConfigSetup;
import io.sylalio.mods.mm.networklink.LinkData;
import io.sylalio.mods.mm.networklink.NetworkLink;
import io.sylalio.mods.mm.tool.MultiblockToolMenu;
import io.sylalio.mods.mm.tool.ToolData;
import io.sylalio.mods.mm.tool.ToolEnergy;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The default tool page: the part store, the FE bar, the materials panel and the player inventory.
 *
 * Keeps {@code setBounds} and {@code placeSlots} adjacent: they share one layout and must be
 * edited together.
 */
public class StorePage implements ToolPage {

    /** Pitch of the menu's slots. */
    public static final int SLOT = 18;
    private static final int COLUMNS = 9;
    private static final int GRID_WIDTH = COLUMNS * SLOT;  // the store, and the ME strip
    private static final int STORE_HEIGHT = 6 * SLOT;

    /**
     * Three main rows of 18, plus a hotbar pushed 4 pixels lower: 76 in all.
     */
    private static final int INVENTORY_HEIGHT = 4 * SLOT + 4;
    private static final int FE_WIDTH = 10;
    private static final int GAP = 4;          // store | FE bar, and store | ME strip
    private static final int HEADER = 12;     // title line above the store
    private static final int ME_HEIGHT = 11;   // ME network status strip, under the store
    /**
     * Only preferredWidth reads this; the panel's real width comes from the width passed to
     * setBounds.
     */
    private static final int MATERIALS_WIDTH = 196;

    private final Font font;
    private final MultiblockToolMenu menu;
    private final Supplier<ItemStack> tool;
    /**
     * May yield null: the header then shows the no-structure text and the materials tab gets a
     * null model and builder.
     */
    private final Supplier<@Nullable Selection> selection;
    private final ToolMaterialsTab materials;

    // Layout, set by setBounds.
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * All derived edges are in the coordinates given to setBounds, and they stay zero until it
     * runs.
     */
    private int storeY;
    private int feX;
    private int materialsX;
    private int inventoryX;
    private int inventoryY;

    public StorePage(Font font, MultiblockToolMenu menu, TierPrefs prefs, Supplier<ItemStack> tool, Supplier<@Nullable Selection> selection) {
        this.font = font;
        this.menu = menu;
        this.tool = tool;
        this.selection = selection;
        // Created once and kept for the page's life, so its state survives every setBounds call.
        this.materials = new ToolMaterialsTab(font, menu, prefs, true);
    }

    /**
     * The page's preferred size: the store, FE bar, materials panel and inventory at their natural
     * sizes.
     */
    public static int preferredWidth() {
        // Sums the columns left to right: 162 + 4 + 10 + 4 + 2 + 196 = 378.
        return GRID_WIDTH + GAP + FE_WIDTH + GAP + 2 + MATERIALS_WIDTH;
    }

    public static int preferredHeight() {
        // Sums the rows: 12 + 108 + 4 + 11 + 2 + 76 = 213, which is inventoryY's offset from y
        // plus the inventory height.
        return HEADER + STORE_HEIGHT + GAP + ME_HEIGHT + 2 + INVENTORY_HEIGHT;
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // With x = 0 and y = 0, this gives storeY 12, feX 166, inventoryY 137 and materialsX 182.
        this.storeY = y + HEADER;
        this.feX = x + GRID_WIDTH + GAP;
        this.inventoryX = x;
        // The ME status strip sits between the store and the inventory, on the grid's width.
        this.inventoryY = storeY + STORE_HEIGHT + GAP + ME_HEIGHT + 2;
        this.materialsX = feX + FE_WIDTH + GAP + 2;
        // The materials panel fills the rest of the page, inset by 2.
        materials.setBounds(materialsX + 2, storeY + 2, x + width - materialsX - 4, y + height - storeY - 4);
    }

    public void placeSlots(int leftPos, int topPos) {
        int store = ToolData.STORE_SIZE;
        for (int i = 0; i < store; i++) {
            // Slot i lands in column i % 9 and row i / 9. Subtracting leftPos and topPos makes the
            // position relative to that origin. For example, i = 10 gives (x - leftPos + 19,
            // storeY - topPos + 19).
            menu.moveSlot(i, x - leftPos + 1 + (i % COLUMNS) * SLOT, storeY - topPos + 1 + (i / COLUMNS) * SLOT);
        }
        // Items draw one pixel inside each slot frame.
        for (int i = 0; i < 36; i++) {
            int slotX = inventoryX - leftPos + 1 + (i % 9) * SLOT;
            // Indices 54 to 80 fill the main rows at offsets 1, 19 and 37. Indices 81 to 89 are
            // the hotbar at 59, which is render's 58 plus the one-pixel inset.
            int slotY = inventoryY - topPos + (i < 27 ? 1 + (i / 9) * SLOT : 59);
            menu.moveSlot(store + i, slotX, slotY);
        }
        if (hasOffhand()) {
            // The offhand sits under the FE bar, level with the hotbar.
            menu.moveSlot(store + 36, offhandX() - leftPos + 1, inventoryY - topPos + 59);
        }
    }

    /** The menu has an offhand slot after the 54 store slots and the 36 inventory slots. */
    private boolean hasOffhand() {
        // More than 90 entries in slots means index 90 exists, and placeSlots moves that entry
        // to the offhand position.
        return menu.slots.size() > ToolData.STORE_SIZE + 36;
    }

    private int offhandX() {
        return feX;
    }

    @Override
    public ToolMaterialsTab materials() {
        return materials;
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        Selection s = selection.get();
        // refresh must come before missingCount so the count reflects this frame's selection.
        materials.refresh(s == null ? null : s.model(), s == null ? null : s.builder());

        int missing = materials.missingCount();
        // The mask drops the alpha byte of the ARGB RED or GREEN, since text colors are RGB. The
        // count is red whenever anything is missing and green at zero.
        Component count = Component.literal(String.valueOf(missing)).withStyle(
                Style.EMPTY.withColor((missing > 0 ? ToolGui.RED : ToolGui.GREEN) & 0xFFFFFF));
        Component header = s == null
                ? Component.translatable("tooltip.mm.structure_builder.no_structure")
                : Component.translatable("gui.mm.tool.store.header", s.name(), count);
        TextRenderUtil.drawClipped(gfx, font, header, x, y + 2, width, ToolGui.TEXT);

        for (int i = 0; i < ToolData.STORE_SIZE; i++) {
            // Frames start at the grid origin; placeSlots puts the items one pixel further in.
            ToolGui.drawSlot(gfx, x + i % COLUMNS * SLOT, storeY + i / COLUMNS * SLOT);
        }
        drawEnergy(gfx);

        // The panel runs from materialsX to the page's right and bottom edges, and the tab inside
        // it was given this area inset by 2.
        ToolGui.drawPanel(gfx, materialsX, storeY, x + width - materialsX, y + height - storeY);
        materials.render(gfx, s == null ? null : s.model(), s == null ? null : s.builder());

        // The same AVAILABLE check guards the ME tooltip, so the strip is hoverable only when it
        // is drawn.
        if (NetworkLink.AVAILABLE) {
            TextRenderUtil.drawClipped(gfx, font, meStatus(), inventoryX, meY() + 1, GRID_WIDTH, ToolGui.LABEL);
        }

        // The hotbar sits 4 pixels below the three main inventory rows.
        for (int i = 0; i < 36; i++) {
            int row = i / 9;
            // Rows 0 to 2 sit at 0, 18 and 36; the hotbar sits at 58 instead of 54.
            ToolGui.drawSlot(gfx, inventoryX + i % 9 * SLOT, inventoryY + (row < 3 ? row * SLOT : 58));
        }
        if (hasOffhand()) {
            ToolGui.drawSlot(gfx, offhandX(), inventoryY + 58);
        }

    }

    /** Top of the ME status strip, just above the inventory. */
    private int meY() {
        // This equals storeY + 112, just below the store plus GAP.
        return inventoryY - 2 - ME_HEIGHT;
    }

    private int energyStored() {
        // Builds a fresh ToolEnergy from the current stack on every call, using the configured
        // capacity.
        return new ToolEnergy(tool.get(), MMConfigSetup.COMMON.toolEnergyCapacity.get()).getEnergyStored();
    }

    private void drawEnergy(GuiGraphics gfx) {
        gfx.fill(feX, storeY, feX + FE_WIDTH, storeY + STORE_HEIGHT, 0xFF373737);
        // The second rectangle is inset by one pixel, leaving a one-pixel border from the first.
        gfx.fill(feX + 1, storeY + 1, feX + FE_WIDTH - 1, storeY + STORE_HEIGHT - 1, ToolGui.PANEL);
        int capacity = MMConfigSetup.COMMON.toolEnergyCapacity.get();
        // Scales to the inner height of 106: capacity 100000 with 50000 stored gives round(53.0) =
        // 53. A capacity of zero or less yields 0 instead of dividing by it.
        int stored = capacity <= 0 ? 0 : (int) Math.round((double) (STORE_HEIGHT - 2) * energyStored() / capacity);
        if (stored > 0) {
            // The bar grows upward from the inner bottom: a height of 53 spans from storeY + 54 to
            // storeY + 107.
            gfx.fillGradient(feX + 1, storeY + 1 + STORE_HEIGHT - 2 - stored, feX + FE_WIDTH - 1, storeY + STORE_HEIGHT - 1,
                    ToolGui.RED, 0xFFAA0000);
        }
    }

    /** The ME network this tool is bound to, or a not-bound notice. */
    private Component meStatus() {
        // A null result from ToolData.network selects the not-bound text.
        LinkData.NetworkPos linked = ToolData.network(tool.get());
        return linked == null
                ? Component.translatable("gui.mm.tool.me.not_bound")
                : Component.translatable("gui.mm.tool.me.bound", linked.pos().toShortString(), linked.dimension().location().getPath());
    }

    @Override
    public @Nullable List<Component> tooltip(int mouseX, int mouseY) {
        // The first matching region wins: the energy bar first, then the ME strip, then whatever
        // the materials tab returns.
        if (ToolGui.inside(mouseX, mouseY, feX, storeY, FE_WIDTH, STORE_HEIGHT)) {
            return List.of(Component.translatable("tooltip.mm.structure_builder.energy",
                    CountFormat.grouped(energyStored()), CountFormat.grouped(MMConfigSetup.COMMON.toolEnergyCapacity.get())));
        }
        if (NetworkLink.AVAILABLE && ToolGui.inside(mouseX, mouseY, inventoryX, meY(), GRID_WIDTH, ME_HEIGHT)) {
            return List.of(meStatus());
        }
        return materials.tooltip(mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Only the materials tab takes scrolling; the rest of the page ignores it.
        return materials.mouseScrolled(mouseX, mouseY, delta);
    }

}
