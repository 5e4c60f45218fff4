/*
 * Draws a rotation ingredient as a plus shape and lists its title and speed in the tooltip. The
 * speed never shows in the slot itself.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.create;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;

/** A cross of a shaft's arms in the slot; the tooltip gives the speed in RPM. */
public class CreateRotationIngredientRenderer implements IIngredientRenderer<CreateRotationStack> {

    @Override
    public void render(GuiGraphics gfx, CreateRotationStack rotationStack) {
        // Vertical bar four pixels wide, from x 6 to 10 and spanning y 1 to 15 of the 16 pixel
        // slot. The next fill crosses it horizontally over the same band.
        gfx.fill(6, 1, 10, 15, 0xFF8A6B45);
        gfx.fill(1, 6, 15, 10, 0xFF8A6B45);
    }

    @Override
    public List<Component> getTooltip(CreateRotationStack rotationStack, TooltipFlag tooltipFlag) {
        return List.of(Component.translatable("jei.mm.ingredient.create_rotation.title"),
                Component.translatable("jei.mm.ingredient.create_rotation.speed", rotationStack.speed()));
    }
}
