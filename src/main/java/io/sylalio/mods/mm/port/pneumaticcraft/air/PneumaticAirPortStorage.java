package io.sylalio.mods.mm.port.pneumaticcraft.air;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import me.desht.pneumaticcraft.api.PNCCapabilities;
import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/**
 * The compressed air an air port holds. Tubes may only fill an input port and only draw from an output
 * port, up to its maximum pressure.
 */
public class PneumaticAirPortStorage implements IPortStorage {
    public static final int FILL_COLOR = 0xFF8CB4C8;

    private final PneumaticAirPortStorageModel model;
    @Getter private final UUID storageUid = UUID.randomUUID();
    private final INotifyChangeFunction changed;
    private final AirHandler handler = new AirHandler();
    @Getter private int air;
    @Setter private boolean input;
    @Getter private int priority;

    public PneumaticAirPortStorage(PneumaticAirPortStorageModel model, INotifyChangeFunction changed) {
        this.model = model;
        this.changed = changed;
    }

    public float getPressure() {
        return (float) air / model.volume();
    }

    @Override
    public void setPriority(int priority) {
        this.priority = Math.max(0, Math.min(10, priority));
        changed.call();
    }

    /** Adds up to amount; returns how much went in. */
    public int receive(int amount, boolean simulate) {
        int moved = Math.max(0, Math.min(model.capacity() - air, amount));
        if (!simulate && moved > 0) {
            air += moved;
            changed.call();
        }
        return moved;
    }

    /** Takes up to amount; returns how much came out. */
    public int extract(int amount, boolean simulate) {
        int moved = Math.max(0, Math.min(air, amount));
        if (!simulate && moved > 0) {
            air -= moved;
            changed.call();
        }
        return moved;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCapability(BlockCapability<T, ?> capability) {
        return hasCapability(capability) ? (T) handler : null;
    }

    @Override
    public <T> boolean hasCapability(BlockCapability<T, ?> capability) {
        return capability == PNCCapabilities.AIR_HANDLER_MACHINE;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("Air", air);
        tag.putInt("Priority", priority);
        return tag;
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        air = Math.max(0, Math.min(model.capacity(), tag.getInt("Air")));
        priority = tag.getInt("Priority");
    }

    @Override
    public IPortStorage simulationCopy(HolderLookup.Provider provider) {
        PneumaticAirPortStorage copy = new PneumaticAirPortStorage(model, () -> {
        });
        copy.air = air;
        return copy;
    }

    @Override
    public IPortStorageModel getStorageModel() {
        return model;
    }

    @Override
    public List<PortContent> contents() {
        return List.of(PortContent.gauge(Component.translatable("port.mm.pneumatic_air.name"), FILL_COLOR, air, model.capacity(), "mL"));
    }

    @Override
    public List<Component> describeContents() {
        return List.of(Component.translatable("gui.mm.port.pneumatic_air.storage", air, model.capacity(),
            String.format(java.util.Locale.ROOT, "%.2f", getPressure())));
    }

    @Override
    public double fillRatio() {
        return Math.min(1, (double) air / model.capacity());
    }

    @Override
    public int fillColor() {
        return FILL_COLOR;
    }

    @Override
    public JsonObject debugDump() {
        JsonObject json = new JsonObject();
        json.addProperty("uid", storageUid.toString());
        json.addProperty("air", air);
        json.addProperty("pressure", getPressure());
        json.addProperty("capacity", model.capacity());
        return json;
    }

    private class AirHandler implements IAirHandlerMachine {
        @Override
        public float getPressure() {
            return PneumaticAirPortStorage.this.getPressure();
        }

        @Override
        public int getAir() {
            return air;
        }

        @Override
        public void addAir(int amount) {
            if (input && amount > 0) {
                receive(amount, false);
            } else if (!input && amount < 0) {
                extract(-amount, false);
            }
        }

        @Override
        public int getVolume() {
            return model.volume();
        }

        @Override
        public float maxPressure() {
            return model.maxPressure();
        }
    }
}
