package io.sylalio.mods.mm.pattern;

import io.sylalio.mods.mm.recipe.RecipeStateModel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
     * Not a constructor argument. It starts false and is only ever set to true.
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

    /**
     * The keys written here must match the ones read in load.
     */
    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.m_128359_("Recipe", recipeId.toString());
        tag.m_128365_("State", state.save(new CompoundTag()));
        tag.m_128365_("Buffer", buffer.save());
        tag.m_128365_("ReturnPos", NbtUtils.m_129224_(returnPos));
        tag.m_128359_("ReturnFace", returnFace.m_122433_());
        tag.m_128379_("Returning", returning);
        return tag;
    }

    @Nullable
    public static PatternRun load(CompoundTag tag) {
        ResourceLocation recipe = ResourceLocation.m_135820_(tag.m_128461_("Recipe"));
        Direction returnFace = Direction.m_122402_(tag.m_128461_("ReturnFace"));
        // A run whose recipe id or face cannot be restored is dropped.
        if (recipe == null || returnFace == null) return null;
        var run = new PatternRun(
                recipe,
                RecipeStateModel.load(tag.m_128469_("State")),
                PatternBuffer.load(tag.m_128469_("Buffer")),
                NbtUtils.m_129239_(tag.m_128469_("ReturnPos")),
                returnFace);
        // Restored separately because the constructor always starts a run as not returning.
        run.returning = tag.m_128471_("Returning");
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
