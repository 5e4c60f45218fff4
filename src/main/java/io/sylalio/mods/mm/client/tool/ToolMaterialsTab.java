package io.sylalio.mods.mm.client.tool;

import io.sylalio.mods.mm.builder.AssemblyPlanner;
import io.sylalio.mods.mm.builder.TierPrefs;
import io.sylalio.mods.mm.builder.structure.BuildableStructure;
import io.sylalio.mods.mm.builder.structure.BuildableStructureRegistry;
import io.sylalio.mods.mm.builder.structure.BuilderStructures;
import io.sylalio.mods.mm.builder.structure.variant.VariantRules;
import io.sylalio.mods.mm.client.tool.page.MaterialStatus;
import io.sylalio.mods.mm.client.tool.page.MeStockMerge;
import io.sylalio.mods.mm.client.tool.page.ToolGui;
import io.sylalio.mods.mm.client.util.CountFormat;
import io.sylalio.mods.mm.client.util.TextRenderUtil;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.tool.MultiblockToolMenu;
import io.sylalio.mods.mm.tool.ToolData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The blocks a structure takes (and their FramedBlocks camos), as the tool would build it (its variant and tier picks applied), one row
 * each: the item, its name and how many the tool's store and the player's inventory (and, when the tool
 * uses it, the ME network) hold of how many it takes, green when enough and red when short.
 */
public class ToolMaterialsTab {
    private static final int ROW = 18;
    private static final int TITLE = 12;

    private final Font font;
    private final MultiblockToolMenu menu;
    private final TierPrefs prefs;
    private boolean titled;
    private int x;
    private int y;
    private int width;
    private int height;
    private int scroll;
    /** What the last refresh found: the items the structure takes and what the menu's slots hold. */
    private Map<Item, Integer> needed = Map.of();
    private Map<Item, Integer> owned = Map.of();
    /** ME stock per item, as the server last reported it ({@link ClientMeStock}); empty until then. */
    private Map<Item, Long> meStock = Map.of();

    public ToolMaterialsTab(Font font, MultiblockToolMenu menu, TierPrefs prefs, boolean titled) {
        this.font = font;
        this.menu = menu;
        this.prefs = prefs;
        this.titled = titled;
    }

    public void setTitled(boolean titled) {
        this.titled = titled;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Counts the selection's blocks and what the store and inventory slots hold; no selection takes nothing.
     * A tool taking from its ME network asks for the network's stock of those blocks (at most once a second).
     */
    public void refresh(@Nullable StructureModel model, @Nullable BuildableStructure builder) {
        BuildableStructure structure = structure(model, builder);
        needed = structure == null ? Map.of()
            : AssemblyPlanner.needed(structure.blocks().stream().map(p -> new AssemblyPlanner.Planned(p.pos(), p.state(), p.modifiers())).toList());
        Map<Item, Integer> counts = new LinkedHashMap<>();
        // The store and the main inventory, as building takes them; not the offhand.
        for (int i = 0; i < ToolData.STORE_SIZE + 36; i++) {
            ItemStack stack = menu.getSlot(i).getItem();
            if (!stack.isEmpty()) {
                counts.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
        owned = counts;
        if (useMe()) {
            ClientMeStock.requestIfDue(needed.keySet());
            meStock = ClientMeStock.get();
        }
    }

    @Nullable
    private BuildableStructure structure(@Nullable StructureModel model, @Nullable BuildableStructure builder) {
        ResourceLocation id = model != null ? model.id() : builder != null ? builder.id() : null;
        if (id == null) {
            return null;
        }
        BuildableStructure base = BuilderStructures.resolve(id, tool(), BuildableStructureRegistry.CLIENT, VariantRules.CLIENT);
        if (base == null) {
            base = builder != null ? builder : BuildableStructure.of(model);
        }
        return model == null ? base : AssemblyPlanner.withTiers(base, model, prefs);
    }

    private ItemStack tool() {
        return Minecraft.getInstance().player.getItemInHand(menu.getHand());
    }

    private boolean useMe() {
        return ToolData.useMe(tool());
    }

    /** How many of the items the structure takes fall short. */
    public int missingCount() {
        return useMe() ? MeStockMerge.missing(owned, meStock, needed) : MaterialStatus.missing(owned, needed);
    }

    public void render(GuiGraphics gfx, @Nullable StructureModel model, @Nullable BuildableStructure builder) {
        int top = listTop();
        if (titled) {
            TextRenderUtil.drawClipped(gfx, font, Component.translatable("gui.mm.tool.materials"), x, y, width, ToolGui.TITLE);
        }
        List<Item> items = new ArrayList<>(needed.keySet());
        scroll = Mth.clamp(scroll, 0, Math.max(0, items.size() * ROW - (y + height - top)));
        gfx.enableScissor(x, top, x + width, y + height);
        for (int i = 0; i < items.size(); i++) {
            int rowY = top + i * ROW - scroll;
            if (rowY + ROW <= top || rowY >= y + height) {
                continue;
            }
            Item item = items.get(i);
            long have = have(item);
            int need = needed.get(item);
            gfx.renderItem(new ItemStack(item), x, rowY + 1);
            String counts = CountFormat.compact(have) + "/" + CountFormat.compact(need);
            int countsWidth = font.width(counts);
            TextRenderUtil.drawClipped(gfx, font, new ItemStack(item).getHoverName(), x + 20, rowY + 5, width - 24 - countsWidth, ToolGui.TEXT);
            gfx.drawString(font, counts, x + width - countsWidth, rowY + 5, (have >= need ? ToolGui.GREEN : ToolGui.RED) & 0xFFFFFF, false);
        }
        gfx.disableScissor();
    }

    private long have(Item item) {
        return useMe() ? MeStockMerge.total(item, owned, meStock) : owned.getOrDefault(item, 0);
    }

    private int listTop() {
        return titled ? y + TITLE : y;
    }

    @Nullable
    public List<Component> tooltip(int mouseX, int mouseY) {
        int top = listTop();
        if (!ToolGui.inside(mouseX, mouseY, x, top, width, y + height - top)) {
            return null;
        }
        int index = (mouseY - top + scroll) / ROW;
        List<Item> items = new ArrayList<>(needed.keySet());
        if (index < 0 || index >= items.size()) {
            return null;
        }
        Item item = items.get(index);
        return List.of(new ItemStack(item).getHoverName(), Component.translatable("gui.mm.tool.materials.entry",
            CountFormat.grouped(have(item)), CountFormat.grouped(needed.get(item))));
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!ToolGui.inside(mouseX, mouseY, x, y, width, height)) {
            return false;
        }
        scroll -= (int) Math.round(delta * ROW);
        return true;
    }
}
