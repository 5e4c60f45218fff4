// Stand-in for Mekanism's ChemicalStack: an amount (mB) of one chemical; empty for the empty chemical or no amount.
package mekanism.api.chemical;

import mekanism.api.MekanismAPI;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Both fields are final here, so a stack never changes once made; Mekanism's ChemicalStack is
 * mutable, with setAmount, grow and shrink.
 */
public final class ChemicalStack {
    public static final ChemicalStack EMPTY = new ChemicalStack(MekanismAPI.EMPTY_CHEMICAL, 0);

    private final Chemical chemical;
    private final long amount;

    public ChemicalStack(Chemical chemical, long amount) {
        this.chemical = chemical;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return chemical.isEmptyType() || amount <= 0;
    }

    public Chemical getChemical() {
        return isEmpty() ? MekanismAPI.EMPTY_CHEMICAL : chemical;
    }

    public long getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public ResourceLocation getTypeRegistryName() {
        return MekanismAPI.CHEMICAL_REGISTRY.getKey(getChemical());
    }

    public ChemicalStack copyWithAmount(long amount) {
        return isEmpty() || amount <= 0 ? EMPTY : new ChemicalStack(chemical, amount);
    }

    public ChemicalStack copy() {
        return copyWithAmount(amount);
    }

    public static boolean isSameChemical(ChemicalStack a, ChemicalStack b) {
        return a.getChemical() == b.getChemical();
    }

    /** {"id": chemical id, "amount": mB}; an empty stack writes an empty tag. */
    public CompoundTag saveOptional(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (!isEmpty()) {
            tag.putString("id", getTypeRegistryName().toString());
            tag.putLong("amount", amount);
        }
        return tag;
    }

    public static ChemicalStack parseOptional(HolderLookup.Provider provider, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        return id == null ? EMPTY : new ChemicalStack(MekanismAPI.CHEMICAL_REGISTRY.get(id), tag.getLong("amount"));
    }

    @Override
    public String toString() {
        return getAmount() + " " + getChemical();
    }
}
