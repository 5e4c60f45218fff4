package io.sylalio.mods.mm.recipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * What one run of a recipe has decided so far: counted and captured items, the rolls its ranges and
 * chances drew, the flex cost multiplier, and why it is blocked when it is.
 */
public class RecipeStateModel {
    private final Map<String, Integer> counts = new HashMap<>();
    private final Map<String, List<ItemStack>> captured = new HashMap<>();
    private final Map<String, Double> rollTokens = new HashMap<>();
    @Getter @Setter private double costMultiplier = 1;
    /** The order flex inputs pick kinds in; null keeps port and slot order. */
    @Getter @Setter @Nullable private Comparator<ItemStack> flexInputOrder;
    /** The stacks the run's inputs consumed, for outputs that use them; null until inputs record them. */
    @Getter @Setter @Nullable private List<ItemStack> consumedItems;
    /** Why the run can't go on, when it can't: what kind of entry blocks it, and its index among those. */
    @Getter @Nullable private RecipeBlockReason.Kind blockedKind;
    @Getter private int blockedIndex = -1;

    public void setCount(String name, int count) {
        counts.put(name, count);
    }

    public int getCount(String name) {
        return counts.getOrDefault(name, 0);
    }

    /** The items captured under a name; empty, never null, when nothing was. */
    public List<ItemStack> getCaptured(String name) {
        return captured.getOrDefault(name, List.of());
    }

    public void setCaptured(String name, List<ItemStack> items) {
        captured.put(name, new ArrayList<>(items));
    }

    public void markBlocked(RecipeBlockReason.Kind kind, int index) {
        this.blockedKind = kind;
        this.blockedIndex = index;
    }

    /** A number in [0, 1) drawn the first time the key is asked for, and the same for the rest of the run. */
    public double getRollToken(String key) {
        return rollTokens.computeIfAbsent(key, k -> ThreadLocalRandom.current().nextDouble());
    }
}
