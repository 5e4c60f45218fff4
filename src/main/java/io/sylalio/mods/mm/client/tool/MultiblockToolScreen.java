package io.sylalio.mods.mm.client.tool;

import io.sylalio.mods.mm.builder.TierPrefs;
import io.sylalio.mods.mm.builder.structure.BuildableStructure;
import io.sylalio.mods.mm.builder.structure.BuildableStructureRegistry;
import io.sylalio.mods.mm.client.tool.page.GalleryModel;
import io.sylalio.mods.mm.client.tool.page.Selection;
import io.sylalio.mods.mm.client.tool.page.StorePage;
import io.sylalio.mods.mm.client.tool.page.ToolGui;
import io.sylalio.mods.mm.client.tool.page.ToolPage;
import io.sylalio.mods.mm.structure.StructureManager;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.tool.MultiblockToolMenu;
import io.sylalio.mods.mm.tool.ToolData;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The multiblock tool's screen: a flat window holding one page at a time, starting on the store page.
 * The screen lays its page out (and the store page's slots) on every init, draws it under the menu's
 * items, and hands it the mouse first: clicks, the vertical scroll and drags.
 */
public class MultiblockToolScreen extends AbstractContainerScreen<MultiblockToolMenu> {
    private static final int PADDING = 6;

    private final TierPrefs prefs;
    private final StorePage storePage;
    private ToolPage page;

    public MultiblockToolScreen(MultiblockToolMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        ResourceLocation target = ToolData.target(tool());
        this.prefs = target == null ? new TierPrefs(Map.of()) : ToolData.tiers(tool(), target);
        this.storePage = new StorePage(Minecraft.getInstance().font, menu, prefs, this::tool, this::selection);
        this.page = storePage;
        this.imageWidth = StorePage.preferredWidth() + 2 * PADDING;
        this.imageHeight = StorePage.preferredHeight() + 2 * PADDING;
    }

    @Override
    protected void init() {
        super.init();
        page.setBounds(leftPos + PADDING, topPos + PADDING, imageWidth - 2 * PADDING, imageHeight - 2 * PADDING);
        if (page == storePage) {
            storePage.placeSlots(leftPos, topPos);
        }
    }

    private ItemStack tool() {
        return Minecraft.getInstance().player.getItemInHand(menu.getHand());
    }

    /** The structure the tool builds, or null before one is picked. */
    @Nullable
    private Selection selection() {
        ResourceLocation id = ToolData.target(tool());
        if (id == null) {
            return null;
        }
        StructureModel model = StructureManager.get(id, true);
        if (model != null) {
            return Selection.of(new GalleryModel.Entry(id, model.displayName().getString(), model));
        }
        BuildableStructure builder = BuildableStructureRegistry.CLIENT.get(id);
        return builder == null ? null : Selection.of(new GalleryModel.Entry(id, builder.displayName().getString(), builder));
    }

    @Override
    protected void renderBg(GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        ToolGui.drawWindow(gfx, leftPos, topPos, imageWidth, imageHeight);
        page.render(gfx, mouseX, mouseY, partialTick);
    }

    /** The page draws its own headings. */
    @Override
    protected void renderLabels(GuiGraphics gfx, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        List<Component> tooltip = page.tooltip(mouseX, mouseY);
        if (tooltip != null) {
            gfx.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        } else {
            renderTooltip(gfx, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return page.mouseClicked(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return page.mouseScrolled(mouseX, mouseY, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return page.mouseDragged(mouseX, mouseY, button) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return page.mouseReleased(mouseX, mouseY, button) || super.mouseReleased(mouseX, mouseY, button);
    }
}
