package io.sylalio.mods.mm.pattern;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a pattern that matter on the machine: its inputs and its
 * primary output.
 */
public record PatternSpec(List<PatternIngredient> inputs, PatternIngredient primaryOutput) {

    /**
     * Two inputs of 2 and 3 of the same resource become one input of 5. The first occurrence keeps
     * its place and its other fields, and the resulting list cannot be changed.
     */
    public PatternSpec {
        // Inputs of the same resource are merged into one, their amounts summed
        var merged = new ArrayList<PatternIngredient>();
        for (PatternIngredient input : inputs) {
            int same = -1;
            for (int i = 0; i < merged.size(); i++) {
                if (merged.get(i).sameResource(input)) {
                    same = i;
                    break;
                }
            }
            if (same < 0) {
                merged.add(input);
            } else {
                merged.set(same, merged.get(same).withAmount(merged.get(same).amount() + input.amount()));
            }
        }
        inputs = List.copyOf(merged);
    }
}
