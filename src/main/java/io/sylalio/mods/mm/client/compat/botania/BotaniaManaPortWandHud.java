/*
 * Draws a mana port's overlay for Botania's wand. register walks every port definition and, for
 * each of Botania mana type, attaches a factory to its block entity type that wraps the port in
 * this record. Botania then calls renderHUD, which reads the port's storage afresh on every draw.
 */
package io.sylalio.mods.mm.client.compat.botania;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.MMPortRegistry;
import io.sylalio.mods.mm.port.botania.mana.BotaniaManaPortStorage;
import io.sylalio.mods.mm.port.botania.mana.register.BotaniaManaPortBlockEntity;
import io.sylalio.mods.mm.util.NumberText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import vazkii.botania.api.BotaniaForgeClientCapabilities;
import vazkii.botania.api.block.WandHUD;

/** What a mana port shows under Botania's Wand of the Forest: its name, and its mana as a bar and a number. */
public record BotaniaManaPortWandHud(BotaniaManaPortBlockEntity port) implements WandHUD {
    /**
     * Outer width of the bar in GUI pixels; the fill sits one pixel inside, so it spans at most
     * 100.
     */
    private static final int BAR_WIDTH = 102;

    /** Every mana port definition's block entity offers the HUD. */
    @SuppressWarnings("unchecked")
    public static void register(RegisterCapabilitiesEvent event) {
        for (PortModel model : MMPortRegistry.ports()) {
            if (model.type().equals(Ref.Ports.BOTANIA_MANA)) {
                // Unchecked cast: assumes each mana port definition's type makes
                // BotaniaManaPortBlockEntity instances.
                BlockEntityType<BotaniaManaPortBlockEntity> type = (BlockEntityType<BotaniaManaPortBlockEntity>) MMPortRegistry.group(model).getBe().get();
                event.registerBlockEntity(BotaniaForgeClientCapabilities.WAND_HUD, type, (be, context) -> new BotaniaManaPortWandHud(be));
            }
        }
    }

    @Override
    public void renderHUD(GuiGraphics gui, Minecraft mc) {
        BotaniaManaPortStorage storage = port.getStorage();
        int x = gui.guiWidth() / 2 - BAR_WIDTH / 2;
        int y = gui.guiHeight() / 2 + 8;
        // Prefers the definition's own display name, falling back to the block entity's.
        Component name = port.getModel().displayName() != null ? port.getModel().displayName() : port.getDisplayName();
        gui.drawCenteredString(mc.font, name, gui.guiWidth() / 2, y, 0xFFFFFF);
        gui.fill(x, y + 12, x + BAR_WIDTH, y + 17, 0xFF000000);
        // Fill width is 100 times the fill ratio, rounded, with negative ratios clamped to zero;
        // e.g. a ratio of 0.25 gives 25 pixels.
        gui.fill(x + 1, y + 13, x + 1 + (int) Math.round((BAR_WIDTH - 2) * Math.max(0, storage.fillRatio())), y + 16,
            BotaniaManaPortStorage.FILL_COLOR);
        gui.drawCenteredString(mc.font, NumberText.grouped(storage.getStored()) + " / " + NumberText.grouped(storage.getCapacity()),
            gui.guiWidth() / 2, y + 20, 0xFFFFFF);
    }
}
