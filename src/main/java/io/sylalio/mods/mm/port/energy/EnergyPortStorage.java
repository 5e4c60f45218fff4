/*
 * Holds FE for an energy port on top of AmountPortStorage and saves it under the key "Energy".
 * Other blocks reach it only through an IEnergyStorage view, offered for MMCapabilities.ENERGY
 * alone. That view calls the base class's receive and extract, with the input flag setting the one
 * allowed direction. contents() and describeContents() feed the gauge label and its tooltip.
 */
package io.sylalio.mods.mm.port.energy;

import io.sylalio.mods.mm.cap.MMCapabilities;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.AmountPortStorage;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** The FE an energy port holds. Automation may only charge an input port and only draw from an output port. */
public class EnergyPortStorage extends AmountPortStorage {
    /**
     * Returned by fillColor as the gauge bar's colour.
     */
    public static final int FILL_COLOR = 0xFFD03030;

    private final EnergyPortStorageModel model;
    /**
     * One view per storage; handler() hands out this same instance for every capability query.
     */
    private final Automation automation = new Automation();

    public EnergyPortStorage(EnergyPortStorageModel model, INotifyChangeFunction changed) {
        super(model, model.capacity(), "Energy", changed);
        this.model = model;
    }

    @Override
    public AmountPortStorage emptyCopy() {
        // The copy gets a callback that does nothing, so changes to it mark no block entity. Its
        // input flag and priority start at their defaults, false and 0, not at this storage's
        // values.
        return new EnergyPortStorage(model, () -> {
        });
    }

    @Override
    protected Object handler() {
        return automation;
    }

    @Override
    public <T> boolean hasCapability(BlockCapability<T, ?> capability) {
        return capability == MMCapabilities.ENERGY;
    }

    @Override
    public List<PortContent> contents() {
        return List.of(PortContent.energy(stored, getCapacity()));
    }

    @Override
    public List<Component> describeContents() {
        return List.of(Component.translatable("gui.mm.port.energy.storage", stored, getCapacity()));
    }

    @Override
    public int fillColor() {
        return FILL_COLOR;
    }

    private class Automation implements IEnergyStorage {
        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            // An input port only accepts FE, and an output port refuses all of it. For example, on
            // an output port receiveEnergy(100, false) returns 0 and changes nothing.
            return input ? receive(toReceive, simulate) : 0;
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            return input ? 0 : extract(toExtract, simulate);
        }

        @Override
        public int getEnergyStored() {
            // Reads the field directly, so it is always the live amount and never a simulated one.
            return stored;
        }

        @Override
        public int getMaxEnergyStored() {
            return getCapacity();
        }

        @Override
        public boolean canExtract() {
            return !input;
        }

        @Override
        public boolean canReceive() {
            return input;
        }
    }
}
