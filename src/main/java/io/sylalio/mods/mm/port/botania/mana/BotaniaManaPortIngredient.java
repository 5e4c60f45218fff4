package io.sylalio.mods.mm.port.botania.mana;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.AmountPortIngredient;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.util.AmountRange;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.network.chat.Component;

/** Botania mana a recipe draws from the input ports or puts into the output ports. */
public class BotaniaManaPortIngredient extends AmountPortIngredient<BotaniaManaPortStorage> {
    public BotaniaManaPortIngredient(AmountRange amount) {
        super(amount, BotaniaManaPortStorage.class, Ref.Ports.BOTANIA_MANA);
    }

    /** JEI has no mana ingredient of its own, so the slot tells the amount. */
    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel recipe, IFocusGroup focuses, IJeiHelpers helpers, SlotGrid grid,
                          IRecipeSlotBuilder recipeSlot) {
        recipeSlot.addRichTooltipCallback((view, tooltip) -> tooltip.add(Component.translatable("gui.mm.port.botania_mana.amount", amount.max())));
    }

    @Override
    public Component displayName() {
        return Component.translatable("port.mm.botania_mana.name");
    }

    @Override
    public PortContent display() {
        return PortContent.gauge(displayName(), BotaniaManaPortStorage.FILL_COLOR, amount.max(), 0, "Mana");
    }
}
