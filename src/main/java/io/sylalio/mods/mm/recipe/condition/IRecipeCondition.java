package io.sylalio.mods.mm.recipe.condition;

import net.minecraft.network.chat.Component;

/**
 * A condition says whether a recipe may keep running, whether a new run may start, and what
 * happens to the world when a run starts and finishes.
 */
public interface IRecipeCondition {
    /**
     * Is required for the recipe to run, at all.
     */
    boolean canRun(RecipeConditionContext ctx);

    /**
     * Is required to start a new run. Conditions that consume something check here whether it
     * can be paid for.
     *
     * <p>Defaults to {@link #canRun} for conditions that do not consume anything.
     */
    default boolean canStart(RecipeConditionContext ctx) {
        // Without an override, a condition that may run may also always start; only consuming
        // conditions need a stricter check.
        return canRun(ctx);
    }

    /** Called when a run starts. */
    default void onStart(RecipeConditionContext ctx) {
    }

    /** Called when a run finishes. */
    default void onFinish(RecipeConditionContext ctx) {
    }

    /** A one-line human-readable summary. */
    Component describe();
}
