package io.sylalio.mods.mm.recipe.condition;

import io.sylalio.mods.mm.structure.NearbyMachines;
import io.sylalio.mods.mm.structure.StructureModel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Everything a {@link IRecipeCondition} may consult while checking whether it holds.
 *
 * <p>{@code pos}, {@code structure} and {@code nearby} may be missing; {@code nearby} lets a
 * condition count other formed machines around this one.
 */
public record RecipeConditionContext(
        Level level,
        @Nullable BlockPos pos,
        @Nullable StructureModel structure,
        @Nullable NearbyMachines.Lookup nearby) {

    /** A context without a nearby-machine lookup. */
    public RecipeConditionContext(Level level, @Nullable BlockPos pos, @Nullable StructureModel structure) {
        // Conditions that read nearby must handle null; NearbyStructureRecipeCondition treats a
        // missing lookup as satisfied.
        this(level, pos, structure, null);
    }
}
