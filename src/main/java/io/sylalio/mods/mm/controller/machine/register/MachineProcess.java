package io.sylalio.mods.mm.controller.machine.register;

import io.sylalio.mods.mm.recipe.MachineRecipeManager;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;

import lombok.Getter;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** One run of a recipe in a machine: the recipe, what the run decided, and how far it has come. */
@Getter
public class MachineProcess {
    private final RecipeModel recipe;
    private final RecipeStateModel state;
    /** Ticks done; boosts make a tick count for more than one. */
    private double progress;

    public MachineProcess(RecipeModel recipe, RecipeStateModel state, double progress) {
        this.recipe = recipe;
        this.state = state;
        this.progress = progress;
    }

    /** How long the run takes: the recipe's ticks times the run's flex cost multiplier. */
    public double ticks() {
        return recipe.ticks() * state.getCostMultiplier();
    }

    void advance(double ticks) {
        progress = Math.min(ticks(), progress + ticks);
    }

    public boolean done() {
        return progress >= ticks();
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Recipe", recipe.id().toString());
        tag.putDouble("Progress", progress);
        tag.put("State", state.save(new CompoundTag(), registries));
        return tag;
    }

    /** Null when the recipe is gone (a data pack changed). */
    @Nullable
    public static MachineProcess load(CompoundTag tag, HolderLookup.Provider registries) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Recipe"));
        RecipeModel recipe = id == null ? null : MachineRecipeManager.RECIPES.get(id);
        if (recipe == null) {
            return null;
        }
        return new MachineProcess(recipe, RecipeStateModel.load(tag.getCompound("State"), registries), tag.getDouble("Progress"));
    }
}
