/*
 * Holds one signed RPM value for a kinetic port. The block entity sets it every tick for an input
 * port, and recipe output sets it for an output port. It exposes no capability. It saves only the
 * speed, and its contents, text and fill ratio all use the absolute speed measured against the
 * model's maxSpeed.
 */
package io.sylalio.mods.mm.port.kinetic;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import java.util.List;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/** The rotation a kinetic port turns at, in RPM: an input port's comes from the Create block beside it. */
public class CreateKineticPortStorage implements IPortStorage {
    public static final int FILL_COLOR = 0xFFC8A050;

    private final CreateKineticPortStorageModel model;
    @Getter private final UUID storageUid = UUID.randomUUID();
    private final INotifyChangeFunction changed;
    /**
     * Signed, keeping the direction the port turns; everything shown to players uses its absolute
     * value.
     */
    @Getter private float speed;

    public CreateKineticPortStorage(CreateKineticPortStorageModel model, INotifyChangeFunction changed) {
        this.model = model;
        this.changed = changed;
    }

    public void setSpeed(float speed) {
        // Notifies only on an actual change, so the block entity setting the same speed every tick
        // does not fire the callback.
        if (speed != this.speed) {
            this.speed = speed;
            changed.call();
        }
    }

    /** Rotation is no amount to be taken; Create reaches the port through its own blocks. */
    @Nullable
    @Override
    public <T> T getCapability(BlockCapability<T, ?> capability) {
        return null;
    }

    @Override
    public <T> boolean hasCapability(BlockCapability<T, ?> capability) {
        return false;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putFloat("Speed", speed);
        return tag;
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        // Saves without Speed load as 0. Loading does not call the change callback.
        speed = tag.getFloat("Speed");
    }

    @Override
    public IPortStorage emptyCopy() {
        // The copy starts still, at speed 0, and its callback does nothing.
        return new CreateKineticPortStorage(model, () -> {
        });
    }

    @Override
    public IPortStorageModel getStorageModel() {
        return model;
    }

    @Override
    public List<PortContent> contents() {
        // The absolute speed is truncated for the gauge, so -95.7 RPM shows as 95.
        return List.of(PortContent.gauge(Component.translatable("port.mm.create_kinetic.name"), FILL_COLOR, (long) Math.abs(speed),
            model.maxSpeed(), "RPM"));
    }

    @Override
    public List<Component> describeContents() {
        return List.of(Component.translatable("gui.mm.port.create_kinetic.storage", (int) Math.abs(speed)));
    }

    @Override
    public double fillRatio() {
        // Returns -1 when maxSpeed is 0 or less, and caps at 1 above it: -128 RPM against 256
        // gives 0.5.
        return model.maxSpeed() <= 0 ? -1 : Math.min(1, Math.abs(speed) / model.maxSpeed());
    }

    @Override
    public int fillColor() {
        return FILL_COLOR;
    }

    @Override
    public JsonObject debugDump() {
        JsonObject json = new JsonObject();
        json.addProperty("uid", storageUid.toString());
        json.addProperty("speed", speed);
        return json;
    }
}
