package io.sylalio.mods.mm.compat.kjs.event;

import dev.latvian.mods.kubejs.event.KubeEvent;

import net.minecraft.world.item.ItemStack;

/**
 * KubeJS event for a flex recipe's output. The hook can rewrite the output via
 * {@link #setOutput} or reject it entirely via {@link #reject}; {@link #getResult}
 * holds what is left afterwards.
 */
public class FlexOutputEventJS implements KubeEvent {
    private final String recipeId;
    private final String from;
    private final ItemStack input;
    private final ItemStack templateOutput;
    private ItemStack result;

    public FlexOutputEventJS(String recipeId, String from, ItemStack input, ItemStack templateOutput) {
        this.recipeId = recipeId;
        this.from = from;
        this.input = input;
        this.templateOutput = templateOutput;
        // Until a hook calls setOutput or reject, the result is the template stack itself rather
        // than a copy, and getResult hands that same instance back.
        this.result = templateOutput;
    }

    /** Id of the recipe being processed. */
    public String getRecipeId() { return recipeId; }

    /** The id of the source being processed. */
    public String getFrom() { return from; }

    /** A copy of the item the recipe consumed. */
    public ItemStack getInput() { return input.copy(); }

    /** A copy of the recipe's template output (i.e. the output before any rewriting). */
    public ItemStack getOutput() { return templateOutput.copy(); }

    /**
     * Replace the resulting output with a copy of the given stack. Setting null or an
     * empty stack is equivalent to reject().
     */
    public void setOutput(ItemStack output) {
        // Copying stops later edits to the script's own stack from changing the result. Null is
        // mapped to EMPTY, so getResult does not return null for it.
        this.result = output == null ? ItemStack.EMPTY : output.copy();
    }

    /** Discard the output entirely. */
    public void reject() {
        this.result = ItemStack.EMPTY;
    }

    /** The resulting stack (EMPTY = nothing). */
    public ItemStack getResult() { return result; }
}
