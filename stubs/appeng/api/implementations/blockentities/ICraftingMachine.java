// Stand-in for AE2's ICraftingMachine: a block a pattern provider pushes a pattern's inputs into.
package appeng.api.implementations.blockentities;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

import net.minecraft.core.Direction;

public interface ICraftingMachine {
    /** How the machine shows in the pattern access terminal. */
    PatternContainerGroup getCraftingMachineInfo();

    /** Takes the pattern's inputs; the outputs go back towards ejectionDirection. False when it takes nothing. */
    boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputs, Direction ejectionDirection);

    /** Whether the machine takes patterns at all right now. */
    boolean acceptsPlans();
}
