/*
 * Draws an entity ingredient in a JEI slot, using the spawn egg from EntityIngredientNames.icon
 * when one exists and a drawn placeholder otherwise, and builds a two-line tooltip of name and
 * amount.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.entity;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.ingredients.IIngredientRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.NotNull;

public class EntityIngredientRenderer implements IIngredientRenderer<EntityIngredient> {

    @Override
    public void render(GuiGraphics gfx, @NotNull EntityIngredient i) {
        // Render a representative spawn egg when the type has one;
        // otherwise a simple placeholder square with eyes.
        var icon = EntityIngredientNames.icon(i);
        if (!icon.isEmpty()) {
            gfx.renderItem(icon, 0, 0);
            return;
        }
        // The placeholder covers the 16×16 slot: the frame fills it, the body is inset by one
        // pixel, and each eye is a 3×3 block.
        gfx.fill(0, 0, 16, 16, 0xFF1B1B1B); // dark frame
        gfx.fill(1, 1, 15, 15, 0xFF5E35B0); // body
        gfx.fill(4, 5, 7, 8, 0xFFEFE3FF); // eyes
        gfx.fill(9, 5, 12, 8, 0xFFEFE3FF);
    }

    @Override
    @SuppressWarnings("deprecation")
    public @NotNull List<Component> getTooltip(EntityIngredient i, @NotNull TooltipFlag tooltipFlag) {
        ArrayList<Component> list = new ArrayList<>();
        // The display name is passed as the argument of the title translation.
        list.add(Component.translatable("jei.mm.ingredient.entity.title", EntityIngredientNames.displayName(i)));
        list.add(Component.translatable("jei.mm.ingredient.entity.amount", i.amount()));
        return list;
    }
}
