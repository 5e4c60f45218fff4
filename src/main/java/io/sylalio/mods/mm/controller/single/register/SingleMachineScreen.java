/*
 * Draws the single machine's slot screen: a background texture, a slot frame under every slot in
 * the menu (the player's included) and a controller button. Clicking the button asks the server to
 * open the controller screen for the same block. The button's drawn box, 56 by 12 from x 110 and y
 * 4, is the same area mouseClicked tests.
 */
package io.sylalio.mods.mm.controller.single.register;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.net.packet.OpenMachineScreenPkt;
import io.sylalio.mods.mm.util.WidgetUtils;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

/** A single machine's slots, with a button to its controller screen. */
public class SingleMachineScreen extends AbstractContainerScreen<SingleMachineMenu> {
    /**
     * Left edge of the controller button, in image coordinates.
     */
    private static final int BUTTON_X = 110;

    public SingleMachineScreen(SingleMachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // 222 px tall to fit the port rows above the player's inventory.
        this.imageWidth = 174;
        this.imageHeight = 222;
    }

    @Override
    protected void renderBg(GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        gfx.blit(Ref.UiTextures.PORT_GUI, leftPos, topPos, 0, 0, imageWidth, imageHeight);
        for (Slot slot : menu.slots) {
            // Frames start one pixel up and left, since each 18 px frame surrounds the slot's 16
            // px item area.
            gfx.blit(Ref.UiTextures.SLOT_PARTS, leftPos + slot.x - 1, topPos + slot.y - 1, 0, 26, 18, 18);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics gfx, int mouseX, int mouseY) {
        gfx.drawString(font, title, 8, 6, 0x404040, false);
        gfx.fill(BUTTON_X, 4, BUTTON_X + 56, 16, 0xFF8B8B8B);
        Component label = Component.translatable("gui.mm.machine.controller");
        gfx.drawString(font, label, BUTTON_X + 28 - font.width(label) / 2, 6, 0xFFFFFF, false);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        renderTooltip(gfx, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Without a machine there is no position to send, so the click falls through to the
        // default handling.
        if (menu.getMachine() != null
            && WidgetUtils.isPointerWithinSized((int) mouseX - leftPos, (int) mouseY - topPos, BUTTON_X, 4, 56, 12)) {
            // The flag is true here and false from the controller screen's slots button; the
            // packet's handler reads it.
            PacketDistributor.sendToServer(new OpenMachineScreenPkt(menu.getMachine().getBlockPos(), true));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
