package io.sylalio.mods.mm.port.botania.mana;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import java.util.List;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

import vazkii.botania.api.BotaniaForgeCapabilities;
import vazkii.botania.api.mana.ManaReceiver;

/**
 * The mana a mana port holds. Bursts fill an input port; an output port is drained as Botania drains a
 * pool, by receiving negative mana.
 */
public class BotaniaManaPortStorage implements IPortStorage {
    public static final int FILL_COLOR = 0xFF3FC8F0;

    private final BotaniaManaPortStorageModel model;
    @Getter private final UUID storageUid = UUID.randomUUID();
    private final INotifyChangeFunction changed;
    private final Receiver receiver = new Receiver();
    @Nullable private BlockEntity port;
    private boolean input;
    @Getter private int stored;
    @Getter private int priority;

    public BotaniaManaPortStorage(BotaniaManaPortStorageModel model, INotifyChangeFunction changed) {
        this.model = model;
        this.changed = changed;
    }

    /** The port this storage belongs to, which Botania asks for the receiver's place. */
    public void attach(BlockEntity port, boolean input) {
        this.port = port;
        this.input = input;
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
        return hasCapability(capability) ? (T) receiver : null;
    }

    @Override
    public <T> boolean hasCapability(BlockCapability<T, ?> capability) {
        return capability == BotaniaForgeCapabilities.MANA_RECEIVER;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("Mana", stored);
        tag.putInt("Priority", priority);
        return tag;
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        stored = Math.max(0, Math.min(model.capacity(), tag.getInt("Mana")));
        priority = tag.getInt("Priority");
    }

    @Override
    public IPortStorage simulationCopy(HolderLookup.Provider provider) {
        BotaniaManaPortStorage copy = new BotaniaManaPortStorage(model, () -> {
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
        return List.of(PortContent.gauge(Component.translatable("port.mm.botania_mana.name"), FILL_COLOR, stored, model.capacity(), "Mana"));
    }

    @Override
    public List<Component> describeContents() {
        return List.of(Component.translatable("gui.mm.port.botania_mana.storage", stored, model.capacity()));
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

    private class Receiver implements ManaReceiver {
        @Override
        public Level getManaReceiverLevel() {
            return port == null ? null : port.getLevel();
        }

        @Override
        public BlockPos getManaReceiverPos() {
            return port == null ? BlockPos.ZERO : port.getBlockPos();
        }

        @Override
        public int getCurrentMana() {
            return stored;
        }

        @Override
        public boolean isFull() {
            return stored >= model.capacity();
        }

        @Override
        public void receiveMana(int mana) {
            if (input && mana > 0) {
                receive(mana, false);
            } else if (!input && mana < 0) {
                extract(-mana, false);
            }
        }

        @Override
        public boolean canReceiveManaFromBursts() {
            return input;
        }
    }
}
