package io.sylalio.mods.mm.port.common;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageModel;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/**
 * A port storage holding one amount (FE, mana, air...) up to a capacity; the subclass names the
 * handler it offers automation and how its contents show.
 */
public abstract class AmountPortStorage implements IPortStorage {
    @Getter private final UUID storageUid = UUID.randomUUID();
    private final IPortStorageModel model;
    /** The NBT key the amount is saved under. */
    private final String key;
    @Getter private final int capacity;
    protected final INotifyChangeFunction changed;
    @Getter protected int stored;
    @Setter protected boolean input;
    @Getter private int priority;

    protected AmountPortStorage(IPortStorageModel model, int capacity, String key, INotifyChangeFunction changed) {
        this.model = model;
        this.capacity = capacity;
        this.key = key;
        this.changed = changed;
    }

    @Override
    public abstract AmountPortStorage emptyCopy();

    /** What this storage offers for the capability {@link #hasCapability} names. */
    protected abstract Object handler();

    @Override
    public void setPriority(int priority) {
        this.priority = Math.max(0, Math.min(10, priority));
        changed.call();
    }

    /** Adds up to amount; returns how much went in. */
    public int receive(int amount, boolean simulate) {
        int moved = Math.max(0, Math.min(capacity - stored, amount));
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
        return hasCapability(capability) ? (T) handler() : null;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt(key, stored);
        tag.putInt("Priority", priority);
        return tag;
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        stored = Math.max(0, Math.min(capacity, tag.getInt(key)));
        priority = tag.getInt("Priority");
    }

    @Override
    public IPortStorageModel getStorageModel() {
        return model;
    }

    @Override
    public double fillRatio() {
        return capacity <= 0 ? -1 : Math.min(1, (double) stored / capacity);
    }

    @Override
    public JsonObject debugDump() {
        JsonObject json = new JsonObject();
        json.addProperty("uid", storageUid.toString());
        json.addProperty("stored", stored);
        json.addProperty("capacity", capacity);
        return json;
    }
}
