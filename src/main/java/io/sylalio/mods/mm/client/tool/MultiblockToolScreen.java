package io.sylalio.mods.mm.client.tool;

import io.sylalio.mods.mm.builder.TierPrefs;
import io.sylalio.mods.mm.builder.structure.BuildableStructure;
import io.sylalio.mods.mm.builder.structure.BuildableStructureRegistry;
import io.sylalio.mods.mm.client.structure.GuiStructureRenderer;
import io.sylalio.mods.mm.client.tool.page.DetailPage;
import io.sylalio.mods.mm.client.tool.page.GalleryModel;
import io.sylalio.mods.mm.client.tool.page.GalleryPage;
import io.sylalio.mods.mm.client.tool.page.Selection;
import io.sylalio.mods.mm.client.tool.page.StorePage;
import io.sylalio.mods.mm.client.tool.page.StructureFamilies;
import io.sylalio.mods.mm.client.tool.page.ToolGui;
import io.sylalio.mods.mm.client.tool.page.ToolPage;
import io.sylalio.mods.mm.client.util.TextRenderUtil;
import io.sylalio.mods.mm.net.packet.HelperSlotEditPkt;
import io.sylalio.mods.mm.net.packet.StructureCategoryEditPkt;
import io.sylalio.mods.mm.net.packet.ToolSettingsPkt;
import io.sylalio.mods.mm.networklink.NetworkLink;
import io.sylalio.mods.mm.structure.StructureManager;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.tool.MultiblockToolMenu;
import io.sylalio.mods.mm.tool.StructureCategories;
import io.sylalio.mods.mm.tool.ToolData;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The multiblock tool's screen: a flat window holding one page at a time under a strip of page tabs,
 * starting on the store page; the gallery opens a structure on the detail page, which picks it for the
 * tool. The screen lays its page out on every init (the store page's slots on the store page, the
 * slots out of sight on the others, the search box on the gallery), draws it under the menu's items,
 * and hands it the mouse first: clicks, the vertical scroll and drags. What the pages set goes to the
 * server as the tool's settings ({@code ToolSettingsPkt}) and comes back on the held stack.
 */
public class MultiblockToolScreen extends AbstractContainerScreen<MultiblockToolMenu> {
    private static final int PADDING = 6;
    /** The page tabs' strip: a button row and a gap. */
    private static final int TABS = 14;
    private static final int OUT_OF_SIGHT = -10000;

    private final Font pageFont = Minecraft.getInstance().font;
    private final GalleryModel gallery = new GalleryModel();
    private final StructureFamilies families = new StructureFamilies(gallery.all());
    private final GalleryPage galleryPage;
    private TierPrefs prefs;
    private StorePage storePage;
    private ToolPage page;
    /** The structure open on the detail page, and its preview. */
    @Nullable
    private Selection opened;
    @Nullable
    private GuiStructureRenderer preview;
    @Nullable
    private EditBox searchBox;
    private String query = "";
    /** The entry an operator files under the category typed into the search box (Enter saves), or null. */
    @Nullable
    private GalleryModel.Entry categorizing;

    public MultiblockToolScreen(MultiblockToolMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        ResourceLocation target = ToolData.target(tool());
        this.prefs = target == null ? new TierPrefs(Map.of()) : ToolData.tiers(tool(), target);
        this.storePage = new StorePage(pageFont, menu, prefs, this::tool, this::selection);
        this.galleryPage = new GalleryPage(pageFont, gallery, this::selection, this::open, this::categorize,
            () -> Minecraft.getInstance().player.hasPermissions(2));
        this.page = storePage;
        this.imageWidth = StorePage.preferredWidth() + 2 * PADDING;
        this.imageHeight = StorePage.preferredHeight() + 2 * PADDING + TABS;
    }

    @Override
    protected void init() {
        super.init();
        page.setBounds(leftPos + PADDING, topPos + PADDING + TABS, imageWidth - 2 * PADDING, imageHeight - 2 * PADDING - TABS);
        if (page == storePage) {
            storePage.placeSlots(leftPos, topPos);
        } else {
            for (int i = 0; i < menu.slots.size(); i++) {
                menu.moveSlot(i, OUT_OF_SIGHT, OUT_OF_SIGHT);
            }
        }
        searchBox = null;
        if (page == galleryPage) {
            Rect2i area = galleryPage.searchArea();
            searchBox = addRenderableWidget(new EditBox(font, area.getX(), area.getY(), area.getWidth(), area.getHeight(),
                Component.translatable("gui.mm.tool.gallery.search")));
            searchBox.setValue(categorizing != null ? StructureCategories.clientSnapshot().category(categorizing.id()) : query);
            searchBox.setResponder(this::typed);
        }
    }

    private void show(ToolPage next) {
        page = next;
        categorizing = null;
        rebuildWidgets();
        if (next == galleryPage) {
            galleryPage.showSelected();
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

    /** Opens a gallery entry (or a family's other size) on the detail page and picks it for the tool. */
    private void open(GalleryModel.Entry entry) {
        opened = Selection.of(entry);
        preview = opened.model() != null ? new GuiStructureRenderer(opened.model()) : GuiStructureRenderer.ofBlocks(opened.builder().blocks());
        send(ToolSettingsPkt.Setting.TARGET, "", null, 0);
        // The pages read this structure's tier picks from now on; they show its picks as the tool sends them back.
        prefs = ToolData.tiers(tool(), entry.id());
        storePage = new StorePage(pageFont, menu, prefs, this::tool, this::selection);
        show(new DetailPage(pageFont, () -> opened, () -> preview, families, this::open, () -> show(galleryPage),
            new ToolMaterialsTab(pageFont, menu, prefs, false), prefs,
            (key, tier) -> send(ToolSettingsPkt.Setting.TIER, key, null, tier), this::tool,
            (key, block, count) -> send(ToolSettingsPkt.Setting.VARIANT, key, block, count),
            (key, value) -> send(ToolSettingsPkt.Setting.PARAM, key, null, value),
            Minecraft.getInstance().player.hasPermissions(2)
                ? (action, key, value) -> PacketDistributor.sendToServer(new HelperSlotEditPkt(action, opened.entry().id(), key, value)) : null));
    }

    /** One of the open structure's settings, to the server. */
    private void send(ToolSettingsPkt.Setting setting, String key, @Nullable ResourceLocation block, int value) {
        PacketDistributor.sendToServer(new ToolSettingsPkt(setting, opened.entry().id(), key, Optional.ofNullable(block), value));
    }

    /** An operator's right click on a card: the search box holds the card's category until Enter saves it. */
    private void categorize(GalleryModel.Entry entry) {
        categorizing = entry;
        rebuildWidgets();
    }

    private void typed(String text) {
        if (categorizing == null) {
            query = text;
            galleryPage.setQuery(text);
        }
    }

    @Override
    protected void renderBg(GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        ToolGui.drawWindow(gfx, leftPos, topPos, imageWidth, imageHeight);
        int tabY = topPos + PADDING;
        int galleryX = galleryTabX();
        ToolGui.drawButton(gfx, pageFont, leftPos + PADDING, tabY, tabWidth(storeTab()), storeTab(),
            ToolGui.inside(mouseX, mouseY, leftPos + PADDING, tabY, tabWidth(storeTab()), 12), page == storePage);
        ToolGui.drawButton(gfx, pageFont, galleryX, tabY, tabWidth(galleryTab()), galleryTab(),
            ToolGui.inside(mouseX, mouseY, galleryX, tabY, tabWidth(galleryTab()), 12), page != storePage);
        int right = leftPos + imageWidth - PADDING;
        if (NetworkLink.AVAILABLE) {
            right = meX();
            ToolGui.drawButton(gfx, pageFont, right, tabY, tabWidth(meToggle()), meToggle(),
                ToolGui.inside(mouseX, mouseY, right, tabY, tabWidth(meToggle()), 12), ToolData.useMe(tool()));
        }
        if (categorizing != null) {
            int promptX = galleryX + tabWidth(galleryTab()) + 6;
            TextRenderUtil.drawClipped(gfx, pageFont, Component.translatable("gui.mm.tool.gallery.category", categorizing.name()),
                promptX, tabY + 2, right - 4 - promptX, ToolGui.ADJUSTED);
        }
        page.render(gfx, mouseX, mouseY, partialTick);
    }

    private static Component storeTab() {
        return Component.translatable("gui.mm.tool.tab.store");
    }

    private static Component galleryTab() {
        return Component.translatable("gui.mm.tool.tab.gallery");
    }

    /** The switch for taking blocks from the linked ME network, labelled with its state. */
    private Component meToggle() {
        return Component.translatable(ToolData.useMe(tool()) ? "gui.mm.tool.use_me.on" : "gui.mm.tool.use_me.off");
    }

    private int tabWidth(Component label) {
        return pageFont.width(label) + 10;
    }

    private int galleryTabX() {
        return leftPos + PADDING + tabWidth(storeTab()) + 2;
    }

    private int meX() {
        return leftPos + imageWidth - PADDING - tabWidth(meToggle());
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
        return tabClicked(mouseX, mouseY, button) || page.mouseClicked(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean tabClicked(double mouseX, double mouseY, int button) {
        int tabY = topPos + PADDING;
        if (button != 0 || mouseY < tabY || mouseY >= tabY + 12) {
            return false;
        }
        if (ToolGui.inside(mouseX, mouseY, leftPos + PADDING, tabY, tabWidth(storeTab()), 12)) {
            show(storePage);
            return true;
        }
        if (ToolGui.inside(mouseX, mouseY, galleryTabX(), tabY, tabWidth(galleryTab()), 12)) {
            show(galleryPage);
            return true;
        }
        if (NetworkLink.AVAILABLE && ToolGui.inside(mouseX, mouseY, meX(), tabY, tabWidth(meToggle()), 12)) {
            // USE_ME is about the tool itself, not a structure.
            PacketDistributor.sendToServer(new ToolSettingsPkt(ToolSettingsPkt.Setting.USE_ME, BuiltInRegistries.ITEM.getKey(tool().getItem()),
                "", Optional.empty(), ToolData.useMe(tool()) ? 0 : 1));
            return true;
        }
        return false;
    }

    /** Enter files the entry being categorized; while the search box is focused it takes every other key but Escape. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 257 && categorizing != null && searchBox != null) {
            PacketDistributor.sendToServer(new StructureCategoryEditPkt(categorizing.id(), searchBox.getValue()));
            categorizing = null;
            rebuildWidgets();
            return true;
        }
        if (searchBox != null && searchBox.isFocused() && keyCode != 256) {
            searchBox.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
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
