/*
 * Draws a controller's screen on the client from the controller block entity and the menu's synced
 * runs and reasons, and turns clicks into packets to the server. Drawing and clicking share one
 * layout: both renderLabels and mouseClicked call recipes(), which clamps the scroll offset and
 * returns the visible slice. Because of that, the rows drawn and the rows hit always match. A
 * click changes nothing locally; the screen only sends a request and redraws from whatever state
 * the client controller holds.
 */
package io.sylalio.mods.mm.controller.machine.register;

import io.sylalio.mods.mm.client.util.BlockReasonText;
import io.sylalio.mods.mm.client.util.CountFormat;
import io.sylalio.mods.mm.controller.single.register.SingleMachineBlockEntity;
import io.sylalio.mods.mm.net.packet.ControllerSettingsPkt;
import io.sylalio.mods.mm.net.packet.OpenMachineScreenPkt;
import io.sylalio.mods.mm.net.packet.ProcessesSyncPkt;
import io.sylalio.mods.mm.net.packet.SelectRecipePkt;
import io.sylalio.mods.mm.net.packet.ToggleRedstoneModePkt;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.recipe.MachineRecipeManager;
import io.sylalio.mods.mm.recipe.RecipeBlockReason;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.output.DisplayedOutput;
import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntry;
import io.sylalio.mods.mm.util.WidgetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A machine's controller screen: whether it is formed, the recipes of its structure to pick from (a
 * click picks one, a second click lets it run any; the wheel scrolls them), its runs with their
 * progress, why recipes are blocked, and its redstone and model settings.
 */
public class MachineControllerScreen extends AbstractContainerScreen<MachineControllerMenu> {
    private static final int ROW = 12;
    /**
     * Five rows of 12 px fill y 30 to 90; the run bars start just below, at 32 + 60 = 92.
     */
    private static final int RECIPE_ROWS = 5;
    /**
     * Two 76 by 14 buttons sit on this line, at x 8 and x 92, inside the 166-tall image.
     */
    private static final int BUTTON_Y = 146;
    /**
     * The slots button is 56 px wide from here and is drawn and hit only for a single machine.
     */
    private static final int SLOTS_X = 112;
    /** The first recipe row shown. */
    private int scroll;

    public MachineControllerScreen(MachineControllerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
    }

    private MachineControllerBlockEntity controller() {
        return menu.getController();
    }

    private List<RecipeModel> recipes() {
        List<RecipeModel> recipes = new ArrayList<>();
        if (controller().getStructure() != null) {
            MachineRecipeManager.getRecipesByStructureId(controller().getStructure().id()).forEach(recipes::add);
        }
        // Pulls scroll back into range after the wheel may have pushed it out: with 8 recipes it
        // stays in 0..3. With fewer than five recipes the upper bound goes negative, and max pins
        // scroll to 0.
        scroll = Math.max(0, Math.min(scroll, recipes.size() - RECIPE_ROWS));
        // With scroll 3 of 8 recipes this returns recipes 3 to 7; the list is rebuilt on every
        // call.
        return recipes.subList(scroll, Math.min(recipes.size(), scroll + RECIPE_ROWS));
    }

    /** The wheel moves the recipe list a row a notch. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // signum turns any wheel delta into one row, and a positive scrollY moves toward the first
        // recipe; the range is fixed the next time recipes() runs.
        scroll -= (int) Math.signum(scrollY);
        return true;
    }

    @Override
    protected void renderBg(GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        gfx.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
    }

    @Override
    protected void renderLabels(GuiGraphics gfx, int mouseX, int mouseY) {
        MachineControllerBlockEntity be = controller();
        gfx.drawString(font, title, 8, 6, 0x404040, false);
        // The state key comes from the block state's ControllerState property, so the text follows
        // the block state rather than the menu packets.
        Component status = be.getStructure() == null
            ? Component.translatable("gui.mm.controller.unformed")
            : Component.translatable("gui.mm.controller.formed", be.getStructure().displayName(),
                Component.translatable("gui.mm.controller.state." + be.getBlockState().getValue(ControllerState.PROPERTY).getSerializedName()));
        gfx.drawString(font, status, 8, 18, 0x404040, false);

        List<RecipeModel> recipes = recipes();
        for (int i = 0; i < recipes.size(); i++) {
            RecipeModel recipe = recipes.get(i);
            int y = 30 + i * ROW;
            // The selected recipe's row gets a blue band reaching one pixel above the text row.
            if (recipe.id().equals(be.getSelectedRecipe())) {
                gfx.fill(7, y - 1, imageWidth - 7, y + ROW - 1, 0xFF8BB5FF);
            }
            gfx.drawString(font, label(recipe), 10, y + 1, 0x404040, false);
        }

        int y = 32 + RECIPE_ROWS * ROW;
        for (ProcessesSyncPkt.Run run : menu.getRuns()) {
            // Bar width is 80 px times progress, so a run at 0.25 draws 20 px; each run takes a 6
            // px line below the last.
            gfx.fill(8, y, 8 + (int) (80 * run.progress()), y + 4, 0xFF30A030);
            y += 6;
        }
        List<RecipeBlockReason> reasons = menu.getBlockReasons();
        // Only the first reason is shown, as a red title with a grey detail line under it.
        if (!reasons.isEmpty()) {
            gfx.drawString(font, BlockReasonText.title(reasons.get(0)), 8, y + 2, 0xA02020, false);
            gfx.drawString(font, BlockReasonText.detail(reasons.get(0)), 8, y + 2 + font.lineHeight, 0x404040, false);
        }

        // Only single machines have a slots screen to switch to.
        if (be instanceof SingleMachineBlockEntity) {
            gfx.fill(SLOTS_X, 4, SLOTS_X + 56, 16, 0xFF8B8B8B);
            Component slots = Component.translatable("gui.mm.machine.slots");
            gfx.drawString(font, slots, SLOTS_X + 28 - font.width(slots) / 2, 6, 0xFFFFFF, false);
        }
        // The key ends in the mode's name in lower case, so HIGH reads
        // "gui.mm.controller.redstone.high".
        button(gfx, 8, Component.translatable("gui.mm.controller.redstone." + be.getRedstoneMode().name().toLowerCase(Locale.ROOT)));
        button(gfx, 92, Component.translatable("gui.mm.controller.model." + be.getModelDisplay().serializedName()));
    }

    /** A recipe's row: its first output's count and name, else its id. */
    private static Component label(RecipeModel recipe) {
        // Outputs are walked in order, and the first displayed output whose ingredient yields
        // display content names the row.
        for (IRecipeOutputEntry output : recipe.outputs().outputs()) {
            for (DisplayedOutput shown : output.displayedOutputs()) {
                PortContent content = shown.ingredient().display();
                if (content != null) {
                    return Component.literal(CountFormat.compact(content.amount()) + " ").append(shown.ingredient().displayName());
                }
            }
        }
        // Falls back to the recipe id when no output has display content.
        return Component.literal(recipe.id().toString());
    }

    private void button(GuiGraphics gfx, int x, Component text) {
        gfx.fill(x, BUTTON_Y, x + 76, BUTTON_Y + 14, 0xFF8B8B8B);
        // Centres the text on the button: x + 38 minus half the text width.
        gfx.drawString(font, text, x + 38 - font.width(text) / 2, BUTTON_Y + 3, 0xFFFFFF, false);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        renderTooltip(gfx, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Makes the mouse position relative to the image, the same frame the labels are drawn in.
        int mx = (int) mouseX - leftPos;
        int my = (int) mouseY - topPos;
        MachineControllerBlockEntity be = controller();
        // The slots button is tested first; it lies above the recipe rows, so the order only
        // decides which packet a click sends.
        if (be instanceof SingleMachineBlockEntity && WidgetUtils.isPointerWithinSized(mx, my, SLOTS_X, 4, 56, 12)) {
            send(new OpenMachineScreenPkt(be.getBlockPos(), false));
            return true;
        }
        List<RecipeModel> recipes = recipes();
        for (int i = 0; i < recipes.size(); i++) {
            // The hit box starts at 29 + i * 12, one pixel above the text, matching the highlight
            // band.
            if (WidgetUtils.isPointerWithinSized(mx, my, 7, 29 + i * ROW, imageWidth - 14, ROW)) {
                // A second click on the selected row sends an empty id instead of the row's id.
                boolean again = recipes.get(i).id().equals(be.getSelectedRecipe());
                send(new SelectRecipePkt(be.getBlockPos(), again ? "" : recipes.get(i).id().toString()));
                return true;
            }
        }
        if (WidgetUtils.isPointerWithinSized(mx, my, 8, BUTTON_Y, 76, 14)) {
            send(new ToggleRedstoneModePkt(be.getBlockPos()));
            return true;
        }
        if (WidgetUtils.isPointerWithinSized(mx, my, 92, BUTTON_Y, 76, 14)) {
            // Whether the model has animations is passed to next(), which picks the display mode
            // to request.
            boolean animated = be.geoModel() != null && be.geoModel().animations() != null;
            send(new ControllerSettingsPkt(be.getBlockPos(), be.getModelDisplay().next(animated).serializedName()));
            return true;
        }
        // Clicks outside every control go to the default container handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private static void send(CustomPacketPayload payload) {
        // Every control's effect happens on the server through these packets.
        PacketDistributor.sendToServer(payload);
    }
}
