// Stand-in for Mekanism's IChemicalTank: a tank holding one chemical at a time, up to its capacity.
package mekanism.api.chemical;

import mekanism.api.Action;
import mekanism.api.AutomationType;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface IChemicalTank {
    ChemicalStack getStack();

    void setStack(ChemicalStack stack);

    /** Puts the stack in; returns what did not fit. */
    ChemicalStack insert(ChemicalStack stack, Action action, AutomationType automationType);

    /** Takes up to amount out; returns what came out. */
    ChemicalStack extract(long amount, Action action, AutomationType automationType);

    long getCapacity();

    boolean isValid(ChemicalStack stack);

    default boolean isEmpty() {
        return getStack().isEmpty();
    }

    default long getStored() {
        return getStack().getAmount();
    }

    CompoundTag serializeNBT(HolderLookup.Provider provider);

    void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt);
}
