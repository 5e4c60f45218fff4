package io.sylalio.mods.mm.port.energy;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.cap.MMCapabilities;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/** The FE an energy port holds. Automation may only charge an input port and only draw from an output port. */
public class EnergyPortStorage implements IPortStorage {
    public static final int FILL_COLOR = 0xFFD03030;

    private final EnergyPortStorageModel model;
    @Getter private final UUID storageUid = UUID.randomUUID();
    private final INotifyChangeFunction changed;
    private final Automation automation = new Automation();
    @Getter private int stored;
    @Setter private boolean input;
    @Getter private int priority;

    public EnergyPortStorage(EnergyPortStorageModel model, INotifyChangeFunction changed) {
        this.model = model;
        this.changed = changed;
    }

    public int getCapacity() {
        return model.capacity();
    }

    @Override
    public void setPriority(int priority) {
        this.priority = Math.max(0, Math.min(10, priority));
        changed.call();
    }

    /** Adds up to amount; returns how much went in. */
    public int receive(int amount, boolean simulate) {
        int moved = Math.max(0, Math.min(model.capacity() - stored, amount));
        if (!simulate && moved > 0) {
            stored += moved;
            changed.call();
        }
        return moved;
    }

    /** Takes up to amount; returns how much came out. */
    public int extract(int amount, boolean simulate) {
        int moved = Math.max(0, Math.min(stored, amount));
        if (!simulate && moved > 0) {
            stored -= moved;
            changed.call();
        }
        return moved;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCapability(BlockCapability<T, ?> capability) {
        return hasCapability(capability) ? (T) automation : null;
    }

    @Override
    public <T> boolean hasCapability(BlockCapability<T, ?> capability) {
        return capability == MMCapabilities.ENERGY;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("Energy", stored);
        tag.putInt("Priority", priority);
        return tag;
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        stored = Math.max(0, Math.min(model.capacity(), tag.getInt("Energy")));
        priority = tag.getInt("Priority");
    }

    @Override
    public IPortStorage simulationCopy(HolderLookup.Provider provider) {
        EnergyPortStorage copy = new EnergyPortStorage(model, () -> {
        });
        copy.stored = stored;
        return copy;
    }

    @Override
    public IPortStorageModel getStorageModel() {
        return model;
    }

    @Override
    public List<PortContent> contents() {
        return List.of(PortContent.energy(stored, model.capacity()));
    }

    @Override
    public List<Component> describeContents() {
        return List.of(Component.translatable("gui.mm.port.energy.storage", stored, model.capacity()));
    }

    @Override
    public double fillRatio() {
        return model.capacity() <= 0 ? -1 : Math.min(1, (double) stored / model.capacity());
    }

    @Override
    public int fillColor() {
        return FILL_COLOR;
    }

    @Override
    public JsonObject debugDump() {
        JsonObject json = new JsonObject();
        json.addProperty("uid", storageUid.toString());
        json.addProperty("stored", stored);
        json.addProperty("capacity", model.capacity());
        return json;
    }

    private class Automation implements IEnergyStorage {
        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            return input ? receive(toReceive, simulate) : 0;
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            return input ? 0 : extract(toExtract, simulate);
        }

        @Override
        public int getEnergyStored() {
            return stored;
        }

        @Override
        public int getMaxEnergyStored() {
            return model.capacity();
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
