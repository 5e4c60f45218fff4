/*
 * Draws every ether ingredient with one item icon looked up from the item registry and builds a
 * tooltip of a fixed title plus an amount or range. The icon is resolved on the first render and
 * kept in a field for later calls on the same renderer instance.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.ether;

import io.sylalio.mods.mm.util.NumberText;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.NotNull;

public class EtherIngredientRenderer implements IIngredientRenderer<EtherStack>  {

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("etheria", "ether_orb");
    private ItemStack icon;

    @Override
    public void render(GuiGraphics guiGraphics, @NotNull EtherStack etherStack) {
        if (icon == null) icon = BuiltInRegistries.ITEM.get(ICON).getDefaultInstance();
        guiGraphics.renderFakeItem(icon, 0, 0);
    }

    @Override
    public @NotNull List<Component> getTooltip(EtherStack etherStack, @NotNull TooltipFlag tooltipFlag) {
        // Equal bounds give a single grouped number; otherwise both bounds go through
        // NumberText.grouped into the range key, for example min 1000 and max 5000.
        MutableComponent amount = etherStack.min() == etherStack.max()
                ? Component.translatable("jei.mm.ingredient.etheria_ether.amount", NumberText.grouped(etherStack.max()))
                : Component.translatable("jei.mm.ingredient.etheria_ether.range", NumberText.grouped(etherStack.min()), NumberText.grouped(etherStack.max()));
        return List.of(Component.translatable("jei.mm.ingredient.etheria_ether.title"), amount);
    }


}
