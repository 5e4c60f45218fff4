/*
 * Draws a slot frame behind each of the item port's slots and reports which port item is under the
 * mouse. Both methods take the port's slot count from the storage handler and read menu slots 0 to
 * count-1, counting on ItemPortStorage.setupContainer having added the port slots before the
 * player's.
 */
package io.sylalio.mods.mm.port.item.register;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.AbstractPortScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;

/** The item port's slots over the player's inventory. */
public class ItemPortScreen extends AbstractPortScreen<ItemPortMenu> {
    public ItemPortScreen(ItemPortMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void renderBg(GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        super.renderBg(gfx, partialTick, mouseX, mouseY);
        // Only the first portSlots menu slots get a frame; the player's inventory slots after them
        // are left alone.
        int portSlots = menu.getBlockEntity().getStorage().getHandler().getSlots();
        for (int i = 0; i < portSlots; i++) {
            Slot slot = menu.getSlot(i);
            // The 18 by 18 frame is drawn one pixel up and left of the slot's 16 by 16 item area,
            // taken from the SLOT_PARTS texture at (0, 26).
            gfx.blit(Ref.UiTextures.SLOT_PARTS, leftPos + slot.x - 1, topPos + slot.y - 1, 0, 26, 18, 18);
        }
    }

    /** The item in the port's slot under the mouse; the player's own slots hold no port content. */
    @Override
    protected @Nullable PortContent contentAt(double mouseX, double mouseY) {
        int portSlots = menu.getBlockEntity().getStorage().getHandler().getSlots();
        for (int i = 0; i < portSlots; i++) {
            Slot slot = menu.getSlot(i);
            // Empty slots are skipped, so hovering over one returns null, as does hovering over
            // the player's own slots.
            if (slot.hasItem() && isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                return PortContent.item(slot.getItem());
            }
        }
        return null;
    }
}
