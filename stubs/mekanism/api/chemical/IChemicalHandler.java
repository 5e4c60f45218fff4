// Stand-in for Mekanism's IChemicalHandler: a block's chemical tanks as pipes and other blocks see them.
package mekanism.api.chemical;

import mekanism.api.Action;

public interface IChemicalHandler {
    int getChemicalTanks();

    ChemicalStack getChemicalInTank(int tank);

    void setChemicalInTank(int tank, ChemicalStack stack);

    long getChemicalTankCapacity(int tank);

    boolean isValid(int tank, ChemicalStack stack);

    /** Puts the stack into one tank; returns what did not fit. */
    ChemicalStack insertChemical(int tank, ChemicalStack stack, Action action);

    /** Takes up to amount from one tank; returns what came out. */
    ChemicalStack extractChemical(int tank, long amount, Action action);

    /** Puts the stack into the tanks in turn; returns what did not fit. */
    default ChemicalStack insertChemical(ChemicalStack stack, Action action) {
        ChemicalStack left = stack;
        for (int tank = 0; tank < getChemicalTanks() && !left.isEmpty(); tank++) {
            left = insertChemical(tank, left, action);
        }
        return left;
    }
}
