// Stand-in for Mekanism's BasicChemicalTank: a tank of one chemical up to its capacity, telling its listener
// of every change.
package mekanism.api.chemical;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public class BasicChemicalTank implements IChemicalTank {
    private final long capacity;
    @Nullable private final IContentsListener listener;
    private ChemicalStack stored = ChemicalStack.EMPTY;

    protected BasicChemicalTank(long capacity, @Nullable IContentsListener listener) {
        this.capacity = capacity;
        this.listener = listener;
    }

    public static IChemicalTank create(long capacity, @Nullable IContentsListener listener) {
        if (capacity < 0) throw new IllegalArgumentException("Capacity must be at least zero");
        return new BasicChemicalTank(capacity, listener);
    }

    @Override
    public ChemicalStack getStack() {
        return stored;
    }

    @Override
    public void setStack(ChemicalStack stack) {
        stored = stack.copy();
        changed();
    }

    @Override
    public ChemicalStack insert(ChemicalStack stack, Action action, AutomationType automationType) {
        // automationType is never read in this stub; Mekanism's tank tests it, together with the
        // chemical, against its insert predicate, which the create factory sets to allow
        // everything.
        if (stack.isEmpty() || !isValid(stack) || !stored.isEmpty() && !ChemicalStack.isSameChemical(stored, stack)) {
            return stack;
        }
        long moved = Math.min(stack.getAmount(), capacity - stored.getAmount());
        if (moved <= 0) return stack;
        if (action.execute()) {
            stored = stack.copyWithAmount(stored.getAmount() + moved);
            changed();
        }
        return stack.copyWithAmount(stack.getAmount() - moved);
    }

    @Override
    public ChemicalStack extract(long amount, Action action, AutomationType automationType) {
        if (stored.isEmpty() || amount < 1) return ChemicalStack.EMPTY;
        long moved = Math.min(amount, stored.getAmount());
        ChemicalStack out = stored.copyWithAmount(moved);
        if (action.execute()) {
            stored = stored.copyWithAmount(stored.getAmount() - moved);
            changed();
        }
        return out;
    }

    @Override
    public long getCapacity() {
        return capacity;
    }

    @Override
    public boolean isValid(ChemicalStack stack) {
        return true;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (!stored.isEmpty()) tag.put("stored", stored.saveOptional(provider));
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
        stored = ChemicalStack.parseOptional(provider, nbt.getCompound("stored"));
    }

    private void changed() {
        if (listener != null) listener.onContentsChanged();
    }
}
