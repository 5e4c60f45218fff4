/*
 * Draws an essentia ingredient through the aspect library's GUI renderer and builds a tooltip of
 * the aspect name and its amount or range. Both methods find the aspect by converting the stack's
 * id with EssentiaAspects.key.
 */
package io.sylalio.mods.mm.compat.jei.ingredient.essentia;

import com.leclowndu93150.thaumaturge.api.aspect.IAspect;
import com.leclowndu93150.thaumaturge.api.client.AspectRendering;

import io.sylalio.mods.mm.port.thaumaturge.essentia.EssentiaAspects;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.NotNull;

public class EssentiaIngredientRenderer implements IIngredientRenderer<EssentiaStack> {

    @Override
    public void render(GuiGraphics guiGraphics, @NotNull EssentiaStack aspectStack) {
        Holder<IAspect> aspect = EssentiaAspects.holder(EssentiaAspects.key(aspectStack.aspect()));
        // An aspect id with no holder draws the missing-aspect icon instead.
        if (aspect == null) {
            AspectRendering.renderMissingGui(guiGraphics, 0, 0);
            return;
        }
        AspectRendering.renderGui(guiGraphics, Minecraft.getInstance().font, 0, 0, aspect, 0);
    }

    @Override
    public @NotNull List<Component> getTooltip(EssentiaStack aspectStack, @NotNull TooltipFlag tooltipFlag) {
        // Equal bounds show one amount: min 5 and max 5 gives the amount key with 5, while min 2
        // and max 8 gives the range key with 2 and 8.
        MutableComponent amount = aspectStack.min() == aspectStack.max()
                ? Component.translatable("jei.mm.ingredient.thaumaturge_essentia.amount", aspectStack.max())
                : Component.translatable("jei.mm.ingredient.thaumaturge_essentia.range", aspectStack.min(), aspectStack.max());
        return List.of(EssentiaAspects.name(EssentiaAspects.key(aspectStack.aspect())), amount);
    }

}
