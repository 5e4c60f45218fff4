/*
 * A recipe ingredient built on rotation. As an input, canProcess passes when any input kinetic
 * storage turns at least as fast as the speed, in either direction. process and processTick do
 * nothing, so no rotation is used up. As an output, canOutput needs at least one output kinetic
 * storage, and output then sets every one of them to the speed. For JEI it shows a rotation stack,
 * and for display a gauge with the speed in RPM.
 */
package io.sylalio.mods.mm.port.kinetic;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.compat.jei.ingredient.MMJeiIngredients;
import io.sylalio.mods.mm.compat.jei.ingredient.create.CreateRotationStack;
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

/**
 * Rotation a recipe needs: one input port turning at the speed or faster, either way round. Nothing is
 * used up. As an output it sets the output ports turning at the speed.
 */
public class CreateKineticPortIngredient implements IPortIngredient {
    /**
     * The parser passes the absolute value of the recipe's speed.
     */
    private final float speed;

    public CreateKineticPortIngredient(float speed) {
        this.speed = speed;
    }

    @Override
    public AmountRange getAmountRange() {
        // Truncated to an int, so a speed of 127.9 reports 127.
        return AmountRange.of((int) speed);
    }

    @Override
    public boolean canProcess(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Debug calls pass a null state, which this check never reads, so canRun in the dump is
        // the real answer.
        if (storages == null) {
            return false;
        }
        for (CreateKineticPortStorage storage : storages.getInputStorages(CreateKineticPortStorage.class)) {
            // Compared by magnitude: with speed 64, a port turning at -96 passes because 96 >= 64,
            // while one at 32 does not.
            if (Math.abs(storage.getSpeed()) >= speed) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void process(Level level, RecipeStorages storages, RecipeStateModel state) {
    }

    @Override
    public void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
    }

    @Override
    public boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel state) {
        return storages != null && !storages.getOutputStorages(CreateKineticPortStorage.class).isEmpty();
    }

    @Override
    public void output(Level level, RecipeStorages storages, RecipeStateModel state) {
        // Expects canOutput to have passed, since storages is not null-checked here. setSpeed only
        // notifies ports whose speed actually changes.
        storages.getOutputStorages(CreateKineticPortStorage.class).forEach(storage -> storage.setSpeed(speed));
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel recipe, IFocusGroup focuses, IJeiHelpers helpers, SlotGrid grid,
                          IRecipeSlotBuilder recipeSlot) {
        recipeSlot.addIngredient(MMJeiIngredients.CREATE_ROTATION, new CreateRotationStack(speed));
    }

    @Override
    public Component displayName() {
        return Component.translatable("port.mm.create_kinetic.name");
    }

    @Override
    public JsonObject debugInput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.CREATE_KINETIC.toString());
        json.addProperty("speed", speed);
        // A null state is safe here because canProcess and canOutput ignore it.
        json.addProperty("canRun", canProcess(level, storages, null));
        return json;
    }

    @Override
    public JsonObject debugOutput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", Ref.Ports.CREATE_KINETIC.toString());
        json.addProperty("speed", speed);
        json.addProperty("canRun", canOutput(level, storages, null));
        return json;
    }

    @Override
    public PortContent display() {
        // The gauge shows the speed truncated to a whole number, with 0 as its maximum.
        return PortContent.gauge(displayName(), CreateKineticPortStorage.FILL_COLOR, (long) speed, 0, "RPM");
    }
}
