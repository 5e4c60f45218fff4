package io.sylalio.mods.mm.port.botania.mana;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.util.AmountRange;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Botania mana a recipe draws from the input ports or puts into the output ports. */
public class BotaniaManaPortIngredient implements IPortIngredient {
    private final AmountRange amount;

    public BotaniaManaPortIngredient(AmountRange amount) {
        this.amount = amount;
    }

    private int amount(@Nullable RecipeStateModel state) {
        return state == null ? amount.max() : amount.resolve(state);
    }

    @Override
    public AmountRange getAmountRange() {
        return amount;
    }

    @Override
    public boolean canProcess(Level level, RecipeStorages storages, RecipeStateModel state) {
        if (storages == null) {
            return false;
        }
        int missing = amount(state);
        for (BotaniaManaPortStorage storage : storages.getInputStorages(BotaniaManaPortStorage.class)) {
            missing -= storage.extract(missing, true);
        }
        return missing <= 0;
    }

    @Override
    public void process(Level level, RecipeStorages storages, RecipeStateModel state) {
        int missing = amount(state);
        for (BotaniaManaPortStorage storage : storages.getInputStorages(BotaniaManaPortStorage.class)) {
            missing -= storage.extract(missing, false);
        }
    }

    @Override
    public void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
        process(level, storages, state);
    }

    @Override
    public boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel state) {
        if (storages == null) {
            return false;
        }
        int left = amount(state);
        for (BotaniaManaPortStorage storage : storages.getOutputStorages(BotaniaManaPortStorage.class)) {
            left -= storage.receive(left, true);
        }
        return left <= 0;
    }

    @Override
    public void output(Level level, RecipeStorages storages, RecipeStateModel state) {
        int left = amount(state);
        for (BotaniaManaPortStorage storage : storages.getOutputStorages(BotaniaManaPortStorage.class)) {
            left -= storage.receive(left, false);
        }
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
    public JsonObject debugInput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.BOTANIA_MANA.toString());
        amount.addToDebug(json, "amountToExtract", null);
        json.addProperty("canRun", canProcess(level, storages, null));
        return json;
    }

    @Override
    public JsonObject debugOutput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.BOTANIA_MANA.toString());
        amount.addToDebug(json, "amountToInsert", null);
        json.addProperty("canRun", canOutput(level, storages, null));
        return json;
    }

    @Override
    public PortContent display() {
        return PortContent.gauge(displayName(), BotaniaManaPortStorage.FILL_COLOR, amount.max(), 0, "Mana");
    }
}
