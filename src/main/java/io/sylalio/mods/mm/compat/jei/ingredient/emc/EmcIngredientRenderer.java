/*
 * Paints EMC as a framed square and puts its amount in the tooltip, either as one number or as a
 * min to max range.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.emc;

import io.sylalio.mods.mm.util.NumberText;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;

/** A framed white square in the slot; the tooltip gives the EMC amount or range. */
public class EmcIngredientRenderer implements IIngredientRenderer<EmcStack> {

    @Override
    public void render(GuiGraphics gfx, EmcStack emcStack) {
        // The dark square covers 2 to 14 and the lighter one covers 3 to 13 on top of it, which
        // leaves a one pixel frame.
        gfx.fill(2, 2, 14, 14, 0xFF1B1B1B);
        gfx.fill(3, 3, 13, 13, 0xFFF2F2F2);
    }

    @Override
    public List<Component> getTooltip(EmcStack emcStack, TooltipFlag tooltipFlag) {
        // Equal bounds read as a single amount, for example min 100 and max 100. Otherwise both
        // bounds are shown, each grouped by NumberText.
        Component amount = emcStack.min() == emcStack.max()
                ? Component.translatable("jei.mm.ingredient.emc.amount", NumberText.grouped(emcStack.max()))
                : Component.translatable("jei.mm.ingredient.emc.range", NumberText.grouped(emcStack.min()), NumberText.grouped(emcStack.max()));
        return List.of(Component.translatable("jei.mm.ingredient.emc.title"), amount);
    }
}
