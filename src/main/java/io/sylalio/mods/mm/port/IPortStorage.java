package io.sylalio.mods.mm.port;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.BlockSlotsMenu;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/** What one placed port holds, as recipes, automation, screens and saves see it. */
public interface IPortStorage {
    /** The handler this storage offers for a capability, or null. */
    @Nullable
    <T> T getCapability(BlockCapability<T, ?> capability);

    <T> boolean hasCapability(BlockCapability<T, ?> capability);

    CompoundTag save(CompoundTag tag, HolderLookup.Provider provider);

    void load(CompoundTag tag, HolderLookup.Provider provider);

    IPortStorageModel getStorageModel();

    UUID getStorageUid();

    List<PortContent> contents();

    List<Component> describeContents();

    /** How full, from 0 to 1; -1 when the storage has no capacity. */
    double fillRatio();

    int fillColor();

    JsonObject debugDump();

    /** Adds the storage's slots to its port's menu; this adds the player's inventory below them. */
    default void setupContainer(AbstractContainerMenu container, Inventory inv, PortModel model) {
        BlockSlotsMenu.addPlayerInventory(container, inv);
    }

    /** Outputs fill higher priorities first. */
    default int getPriority() {
        return 0;
    }

    default void setPriority(int priority) {
    }

    /** A detached copy that outputs can be tried against: what this storage saves, loaded into an {@link #emptyCopy}. */
    @Nullable
    default IPortStorage simulationCopy(HolderLookup.Provider provider) {
        IPortStorage copy = emptyCopy();
        if (copy != null) {
            copy.load(save(new CompoundTag(), provider), provider);
        }
        return copy;
    }

    /** An empty storage of the same definition that tells no one of its changes, or null when the storage can't be copied. */
    @Nullable
    default IPortStorage emptyCopy() {
        return null;
    }
}
