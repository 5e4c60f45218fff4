package io.sylalio.mods.mm.recipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import lombok.Getter;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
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

    /** Writes what a run decided, so a running machine picks up where it was after a reload. */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag counts = new CompoundTag();
        this.counts.forEach(counts::putInt);
        tag.put("Counts", counts);
        CompoundTag rolls = new CompoundTag();
        rollTokens.forEach(rolls::putDouble);
        tag.put("Rolls", rolls);
        CompoundTag captured = new CompoundTag();
        this.captured.forEach((name, items) -> captured.put(name, stacks(items, registries)));
        tag.put("Captured", captured);
        if (consumedItems != null) {
            tag.put("Consumed", stacks(consumedItems, registries));
        }
        tag.putDouble("Cost", costMultiplier);
        return tag;
    }

    public static RecipeStateModel load(CompoundTag tag, HolderLookup.Provider registries) {
        RecipeStateModel state = new RecipeStateModel();
        CompoundTag counts = tag.getCompound("Counts");
        counts.getAllKeys().forEach(name -> state.counts.put(name, counts.getInt(name)));
        CompoundTag rolls = tag.getCompound("Rolls");
        rolls.getAllKeys().forEach(key -> state.rollTokens.put(key, rolls.getDouble(key)));
        CompoundTag captured = tag.getCompound("Captured");
        captured.getAllKeys().forEach(name -> state.captured.put(name, stacks(captured.getList(name, Tag.TAG_COMPOUND), registries)));
        if (tag.contains("Consumed")) {
            state.consumedItems = stacks(tag.getList("Consumed", Tag.TAG_COMPOUND), registries);
        }
        state.costMultiplier = tag.contains("Cost") ? tag.getDouble("Cost") : 1;
        return state;
    }

    private static ListTag stacks(List<ItemStack> items, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        items.forEach(stack -> list.add(stack.save(registries)));
        return list;
    }

    private static List<ItemStack> stacks(ListTag list, HolderLookup.Provider registries) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            items.add(ItemStack.parseOptional(registries, list.getCompound(i)));
        }
        return items;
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
