/*
 * Draws an energy ingredient in JEI as a fixed bar, with a two-line tooltip: a title, then one FE
 * amount or a min–max range, both formatted by NumberText.grouped.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.energy;

import io.sylalio.mods.mm.util.NumberText;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;

/** A red bar in the slot, in the energy gauge's colour; the tooltip gives the FE amount or range. */
public class EnergyIngredientRenderer implements IIngredientRenderer<EnergyStack> {

    @Override
    public void render(GuiGraphics gfx, EnergyStack energyStack) {
        // A dark outline 8 pixels wide and the full 16 high, centred in the 16x16 slot; the red
        // fill below sits one pixel inside it on every side.
        gfx.fill(4, 0, 12, 16, 0xFF1B1B1B);
        gfx.fill(5, 1, 11, 15, 0xFFD03030);
    }

    @Override
    public List<Component> getTooltip(EnergyStack energyStack, TooltipFlag tooltipFlag) {
        // When min equals max there is one number to show; otherwise the range key takes min then
        // max.
        Component amount = energyStack.min() == energyStack.max()
                ? Component.translatable("jei.mm.ingredient.energy.amount", NumberText.grouped(energyStack.max()))
                : Component.translatable("jei.mm.ingredient.energy.range", NumberText.grouped(energyStack.min()), NumberText.grouped(energyStack.max()));
        return List.of(Component.translatable("jei.mm.ingredient.energy.title"), amount);
    }
}
