/*
 * Handles a long-valued ether amount for recipes. canProcess and process take it from the input
 * ports' EtheriaEtherPortStorage instances in the order RecipeStorages lists them, and canOutput
 * and output put it into the output ports in the same way. A ranged amount is recomputed on each
 * call from the state's roll token under this ingredient's key. The execute methods do not check
 * null storages or any shortfall, so the matching simulated check must pass first. JEI, the debug
 * dumps and the preview all use the maximum.
 */
package io.sylalio.mods.mm.port.etheria.ether;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.compat.jei.ingredient.MMJeiIngredients;
import io.sylalio.mods.mm.compat.jei.ingredient.ether.EtherStack;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.util.AmountRange;
import io.sylalio.mods.mm.util.LongAmountRange;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Etheria ether a recipe draws from the input ports or puts into the output ports. */
public class EtheriaEtherPortIngredient implements IPortIngredient {
    private final LongAmountRange ether;
    /** A range resolves once per run, through the run's roll under this key. */
    private final String rollKey = AmountRange.nextRollKey();

    public EtheriaEtherPortIngredient(LongAmountRange ether) {
        this.ether = ether;
    }

    private long amount(@Nullable RecipeStateModel state) {
        // A null state, passed by the debug dumps, or a fixed amount gives the maximum without
        // reading any roll.
        if (state == null || ether.min() == ether.max()) {
            return ether.max();
        }
        // For min 100 and max 199 the span is 100; a token of 0.5 gives floor(50) = 50, so the
        // amount is 150.
        return ether.min() + (long) Math.floor(state.getRollToken(rollKey) * (ether.max() - ether.min() + 1));
    }

    /** The int view other code reads; ether amounts past the int range show as its largest. */
    @Override
    public AmountRange getAmountRange() {
        // Only the maximum is used, and the minimum is dropped. For example, a maximum of
        // 5,000,000,000 shows as Integer.MAX_VALUE.
        return AmountRange.of((int) Math.min(Integer.MAX_VALUE, ether.max()));
    }

    @Override
    public boolean canProcess(Level level, RecipeStorages storages, RecipeStateModel state) {
        if (storages == null) {
            return false;
        }
        // Each input port is asked, in simulation, for what is still missing. For a need of 300
        // and ports holding 200 and 150, the missing amount goes 300 → 100 → 0, so the check
        // passes.
        long missing = amount(state);
        for (EtheriaEtherPortStorage storage : storages.getInputStorages(EtheriaEtherPortStorage.class)) {
            missing -= storage.extract(missing, true);
        }
        return missing <= 0;
    }

    @Override
    public void process(Level level, RecipeStorages storages, RecipeStateModel state) {
        long missing = amount(state);
        for (EtheriaEtherPortStorage storage : storages.getInputStorages(EtheriaEtherPortStorage.class)) {
            // This walks the same ports in the same order as canProcess, so if that check just
            // passed, the real extraction covers the full amount.
            missing -= storage.extract(missing, false);
        }
    }

    @Override
    public void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Each tick takes the full amount, not a share of it.
        process(level, storages, state);
    }

    @Override
    public boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel state) {
        if (storages == null) {
            return false;
        }
        long left = amount(state);
        for (EtheriaEtherPortStorage storage : storages.getOutputStorages(EtheriaEtherPortStorage.class)) {
            // Output works like the input check: each output port takes, in simulation, what is
            // still left, and the check passes once nothing remains.
            left -= storage.receive(left, true);
        }
        return left <= 0;
    }

    @Override
    public void output(Level level, RecipeStorages storages, RecipeStateModel state) {
        long left = amount(state);
        for (EtheriaEtherPortStorage storage : storages.getOutputStorages(EtheriaEtherPortStorage.class)) {
            left -= storage.receive(left, false);
        }
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel recipe, IFocusGroup focuses, IJeiHelpers helpers, SlotGrid grid,
                          IRecipeSlotBuilder recipeSlot) {
        recipeSlot.addIngredient(MMJeiIngredients.ETHERIA_ETHER, new EtherStack(ether.min(), ether.max()));
    }

    @Override
    public Component displayName() {
        return Component.translatable("port.mm.etheria_ether.name");
    }

    @Override
    public JsonObject debugInput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.ETHERIA_ETHER.toString());
        json.addProperty("amountToExtract", ether.max());
        // The null state makes this check run against the maximum.
        json.addProperty("canRun", canProcess(level, storages, null));
        return json;
    }

    @Override
    public JsonObject debugOutput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.ETHERIA_ETHER.toString());
        json.addProperty("amountToInsert", ether.max());
        json.addProperty("canRun", canOutput(level, storages, null));
        return json;
    }

    @Override
    public PortContent display() {
        // The gauge preview shows the maximum as its amount, with 0 as the capacity and "Ether" as
        // the unit.
        return PortContent.gauge(displayName(), EtheriaEtherPortStorage.FILL_COLOR, ether.max(), 0, "Ether");
    }
}
