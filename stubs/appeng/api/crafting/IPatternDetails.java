// Stand-in for AE2's IPatternDetails: a decoded pattern, its inputs (each with the stacks that may fill it) and
// its primary output.
package appeng.api.crafting;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

public interface IPatternDetails {
    /** The encoded pattern item; equal patterns have equal definitions. */
    AEItemKey getDefinition();

    IInput[] getInputs();

    GenericStack getPrimaryOutput();

    interface IInput {
        /** The stacks that may fill this input, the first preferred; each amount is for one multiple. */
        GenericStack[] getPossibleInputs();

        /** How many of the stack one craft takes. */
        long getMultiplier();
    }
}
