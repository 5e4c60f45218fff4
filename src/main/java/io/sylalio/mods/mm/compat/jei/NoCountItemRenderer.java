package io.sylalio.mods.mm.compat.jei;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * JEI's item renderer for slots whose count a {@link SlotBadgeDrawable} shows instead: the item as JEI
 * draws it, without the stack count (the JEI mixin drops JEI's count decorator for it).
 */
public class NoCountItemRenderer implements IIngredientRenderer<ItemStack> {
    private final IIngredientRenderer<ItemStack> delegate;

    public NoCountItemRenderer(IIngredientRenderer<ItemStack> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void render(GuiGraphics gfx, ItemStack stack) {
        delegate.render(gfx, stack.copyWithCount(1));
    }

    @Override
    public List<Component> getTooltip(ItemStack stack, TooltipFlag flag) {
        return delegate.getTooltip(stack, flag);
    }
}
