/*
 * Draws a fluid port's tanks as side-by-side columns inside one gauge and shows their contents on
 * hover. renderBg splits the gauge's inner width evenly among the tanks and fills each column by
 * its share of capacity. contentAt maps the mouse onto the same columns, so both methods must
 * compute the width the same way. render adds the tooltip over the gauge unless the mouse is on
 * the config panel.
 */
package io.sylalio.mods.mm.port.fluid.register;

import io.sylalio.mods.mm.client.gui.widgets.TankGauge;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.AbstractPortScreen;
import io.sylalio.mods.mm.port.fluid.FluidPortStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/** The fluid port's tanks side by side in one gauge, with their contents on hover. */
public class FluidPortScreen extends AbstractPortScreen<FluidPortMenu> {
    private static final int GAUGE_X = 7;
    private static final int GAUGE_Y = 24;

    public FluidPortScreen(FluidPortMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void renderBg(GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        super.renderBg(gfx, partialTick, mouseX, mouseY);
        int x = leftPos + GAUGE_X;
        int y = topPos + GAUGE_Y;
        TankGauge.drawFrame(gfx, x, y);
        FluidPortStorage storage = menu.getBlockEntity().getStorage();
        IFluidHandler tanks = storage.getHandler();
        // Integer division: an inner width of 16 over 3 tanks gives columns of 5 pixels, leaving 1
        // pixel undrawn at the right.
        int width = (TankGauge.WIDTH - 2) / tanks.getTanks();
        // The label reads the first tank holding something.
        FluidStack first = FluidStack.EMPTY;
        for (int i = 0; i < tanks.getTanks(); i++) {
            FluidStack fluid = tanks.getFluidInTank(i);
            if (fluid.isEmpty()) {
                continue;
            }
            first = first.isEmpty() ? fluid : first;
            // Height is the fill fraction of INNER_HEIGHT, rounded and capped at full. For
            // example, 250 of 1000 mB in a 40-pixel gauge gives 10 pixels.
            int filled = (int) Math.round(TankGauge.INNER_HEIGHT * Math.min(1.0, fluid.getAmount() / (double) storage.getCapacity()));
            int bottom = y + 1 + TankGauge.INNER_HEIGHT;
            // Each column is drawn upward from the gauge's inner bottom edge in the fluid's tint.
            gfx.fill(x + 1 + i * width, bottom - filled, x + 1 + (i + 1) * width, bottom, fluid.getFluid().tint());
        }
        // The label names only the first filled tank and its amount, and gives no name when all
        // tanks are empty.
        TankGauge.drawLabel(gfx, font, x, y, first.isEmpty() ? null : first.getHoverName(), first.getAmount(), storage.getCapacity(), "mB");
    }

    /** The fluid of the tank under the mouse, the tanks standing side by side in the gauge as drawn. */
    @Override
    protected @Nullable PortContent contentAt(double mouseX, double mouseY) {
        int x = leftPos + GAUGE_X;
        if (!TankGauge.isHovered((int) mouseX, (int) mouseY, x, topPos + GAUGE_Y)) {
            return null;
        }
        FluidPortStorage storage = menu.getBlockEntity().getStorage();
        IFluidHandler tanks = storage.getHandler();
        int width = (TankGauge.WIDTH - 2) / tanks.getTanks();
        // Clamped so that the border pixel and any leftover width at the right map to the first or
        // last tank.
        int tank = Math.max(0, Math.min(tanks.getTanks() - 1, ((int) mouseX - x - 1) / width));
        return PortContent.fluid(tanks.getFluidInTank(tank), storage.getCapacity());
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        // The gauge tooltip is not shown where the config panel covers the mouse.
        if (!configPanel.isWithin(mouseX, mouseY) && TankGauge.isHovered(mouseX, mouseY, leftPos + GAUGE_X, topPos + GAUGE_Y)) {
            FluidPortStorage storage = menu.getBlockEntity().getStorage();
            List<Component> tooltip = new ArrayList<>(storage.describeContents());
            if (storage.isLocked()) {
                // A locked port adds one extra line, which does not name the lock fluids.
                tooltip.add(Component.translatable("gui.mm.port.tank.locked_any").withStyle(ChatFormatting.GOLD));
            }
            gfx.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        }
    }
}
