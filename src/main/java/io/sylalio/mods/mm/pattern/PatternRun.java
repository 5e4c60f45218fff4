/*
 * Holds one running pattern and writes it to NBT and reads it back. save stores the recipe id,
 * recipe state, buffer, return position, return face and returning flag under fixed keys, and load
 * reads those same keys, so the two must change together. The returning flag starts false and
 * nothing here clears it once setReturning sets it.
 */
package io.sylalio.mods.mm.pattern;

import io.sylalio.mods.mm.recipe.RecipeStateModel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One running pattern: its recipe, the recipe state, the input buffer and
 * where the leftovers are returned.
 */
public final class PatternRun {
    private final ResourceLocation recipeId;
    private final RecipeStateModel state;
    private final PatternBuffer buffer;
    private final BlockPos returnPos;
    private final Direction returnFace;
    /**
     * Set only by setReturning or restored by load; it is saved with the run so it survives a
     * reload.
     */
    private boolean returning;

    public PatternRun(ResourceLocation recipeId, RecipeStateModel state, PatternBuffer buffer, BlockPos returnPos, Direction returnFace) {
        this.recipeId = recipeId;
        this.state = state;
        this.buffer = buffer;
        this.returnPos = returnPos;
        this.returnFace = returnFace;
    }

    public void setReturning() {
        this.returning = true;
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        var tag = new CompoundTag();
        tag.putString("Recipe", recipeId.toString());
        tag.put("State", state.save(new CompoundTag(), provider));
        tag.put("Buffer", buffer.save(provider));
        tag.put("ReturnPos", NbtUtils.writeBlockPos(returnPos));
        // Stored by name so that Direction.byName in load can read it back.
        tag.putString("ReturnFace", returnFace.getName());
        tag.putBoolean("Returning", returning);
        return tag;
    }

    @Nullable
    public static PatternRun load(CompoundTag tag, HolderLookup.Provider provider) {
        ResourceLocation recipe = ResourceLocation.tryParse(tag.getString("Recipe"));
        Direction returnFace = Direction.byName(tag.getString("ReturnFace"));
        // An unparsable recipe id or face makes load return null instead of a run, so callers must
        // handle null.
        if (recipe == null || returnFace == null) return null;
        // A missing or unreadable ReturnPos falls back to BlockPos.ZERO instead of rejecting the
        // run.
        var run = new PatternRun(
                recipe,
                RecipeStateModel.load(tag.getCompound("State"), provider),
                PatternBuffer.load(tag.getCompound("Buffer"), provider),
                NbtUtils.readBlockPos(tag, "ReturnPos").orElse(BlockPos.ZERO),
                returnFace);
        // Restored after construction because the constructor always leaves returning false.
        run.returning = tag.getBoolean("Returning");
        return run;
    }

    public ResourceLocation getRecipeId() {
        return recipeId;
    }

    public RecipeStateModel getState() {
        return state;
    }

    public PatternBuffer getBuffer() {
        return buffer;
    }

    public BlockPos getReturnPos() {
        return returnPos;
    }

    public Direction getReturnFace() {
        return returnFace;
    }

    public boolean isReturning() {
        return returning;
    }
}
