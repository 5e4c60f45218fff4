package io.sylalio.mods.mm.tool;

import io.sylalio.mods.mm.setup.MMRegisters;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** The FE a multiblock tool holds, kept on its stack; chargers fill it through the item's energy capability. */
public class ToolEnergy implements IEnergyStorage {
    private final ItemStack stack;
    private final int capacity;

    public ToolEnergy(ItemStack stack, int capacity) {
        this.stack = stack;
        this.capacity = capacity;
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        int received = Math.max(0, Math.min(toReceive, capacity - getEnergyStored()));
        if (!simulate && received > 0) {
            stack.set(MMRegisters.TOOL_ENERGY.get(), getEnergyStored() + received);
        }
        return received;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        int extracted = Math.max(0, Math.min(toExtract, getEnergyStored()));
        if (!simulate && extracted > 0) {
            stack.set(MMRegisters.TOOL_ENERGY.get(), getEnergyStored() - extracted);
        }
        return extracted;
    }

    /** What the stack holds, at most the capacity (which the config may have lowered since). */
    @Override
    public int getEnergyStored() {
        return Math.min(stack.getOrDefault(MMRegisters.TOOL_ENERGY.get(), 0), Math.max(0, capacity));
    }

    @Override
    public int getMaxEnergyStored() {
        return capacity;
    }

    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return true;
    }
}
