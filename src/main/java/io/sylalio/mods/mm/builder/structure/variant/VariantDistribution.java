/*
 * Divides a fixed number of slots among category choices in two passes and returns one entry per
 * slot. The first pass walks the non-AUTO choices in list order and appends each block count
 * times, clamped to the budget left. The second pass splits whatever remains evenly among the AUTO
 * choices. Leftover positions are padded with null. The overflow flag records any allocated choice
 * that was cut short and any AUTO choice that got nothing.
 */
package io.sylalio.mods.mm.builder.structure.variant;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Pure allocation of category picks across a structure's slot blocks, with no game types, so
 * {@link VariantApply} only has to turn blocks into placements.
 *
 * <p>Two spending modes share one budget (the slot count):
 * <ul>
 *   <li><b>Allocated</b> ({@code count != AUTO}): takes exactly {@code count} slots, clamped to what
 *       is left; a total over the budget trims in pick order and flags an overflow.
 *   <li><b>Auto</b> ({@code count == AUTO}): only ever takes what is <em>left</em>, splitting it
 *       evenly (remainder to the first Auto) across the Auto categories. Capacity held by allocations
 *       is theirs, so an over-allocation leaves Auto nothing.
 * </ul>
 *
 * <p>Slots are filled in the order given and indices no category claims stay {@code null} (the base
 * structure block). Deterministic for a fixed pick set.
 */
public final class VariantDistribution {

    /** {@link Choice#count()} sentinel: spend all remaining capacity, splitting it across the Auto categories. */
    public static final int AUTO = -1;

    /**
     * A player's demand for a category: which block and how many slots it wants. Generic over the
     * block type.
     */
    public record Choice<T>(@Nullable T block, int count) {
        @Nullable
        public T block() {
            return block;
        }
    }

    /** The per-slot block list plus whether any category asked for more than was left. */
    public record Result<T>(List<@Nullable T> slots, boolean overflow) {
    }

    /**
     * Static helper only, so there are no instances.
     */
    private VariantDistribution() {
    }

    /**
     * Assigns one block (or a {@code null} gap) to each of {@code slots} positions from the given
     * category {@code choices}, in order.
     */
    public static <T> Result<T> assign(int slots, List<Choice<T>> choices) {
        // Fills contiguously from index 0, so each choice's blocks take a consecutive run in the
        // caller's slot order.
        List<T> out = new ArrayList<>(slots);
        boolean overflow = false;
        // Stays between 0 and slots, because each take is at most remaining.
        int remaining = slots;

        // Allocated categories first, in pick order; each takes what it asked, clamped to what is
        // left of the budget. Auto categories are split after, from the remaining capacity.
        List<T> auto = new ArrayList<>();
        for (Choice<T> choice : choices) {
            // A null-block choice takes no slots and does not set overflow.
            if (choice.block() == null) {
                continue;
            }
            if (choice.count() == AUTO) {
                auto.add(choice.block());
                continue;
            }
            // Negative counts other than AUTO clamp to 0 without setting overflow. Example:
            // remaining 3 and count 5 give take 3, overflow true and remaining 0, so every later
            // allocated choice gets 0.
            int take = Math.min(Math.max(0, choice.count()), remaining);
            if (take < choice.count()) {
                overflow = true;
            }
            for (int i = 0; i < take; i++) {
                out.add(choice.block());
            }
            remaining -= take;
        }

        // Whatever capacity the allocations left is shared by the Auto categories, evenly (remainder
        // to the first).
        if (!auto.isEmpty()) {
            // Example: remaining 7 split among 3 AUTO choices gives base 2 and extra 1, so the
            // takes are 3, 2 and 2. With remaining 0, every AUTO choice takes 0 and overflow is
            // set.
            int base = remaining / auto.size();
            int extra = remaining % auto.size();
            for (int i = 0; i < auto.size(); i++) {
                int take = base + (i < extra ? 1 : 0);
                if (take == 0) {
                    // This Auto category got no slots (over-allocation or too many Auto categories
                    // to share).
                    overflow = true;
                }
                for (int j = 0; j < take; j++) {
                    out.add(auto.get(i));
                }
            }
        }

        // Leave any capacity no allocated/auto category claimed as the base block.
        while (out.size() < slots) {
            // Padding only happens when no AUTO choice exists, because the AUTO pass always
            // consumes all of remaining.
            out.add(null);
        }
        // For a non-negative slot count, the list size always equals slots.
        return new Result<>(out, overflow);
    }
}
