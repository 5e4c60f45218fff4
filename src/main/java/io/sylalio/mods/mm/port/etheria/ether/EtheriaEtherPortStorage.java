package io.sylalio.mods.mm.port.etheria.ether;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.cap.MMCapabilities;
import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import it.mralxart.etheria.items.base.IEtherEntryItem;
import it.mralxart.etheria.utils.EtherUtils;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The runtime port storage backing an Etheria Ether port.
 *
 * <p>The Ether value is held in an internal long accumulator. A <em>vessel slot</em>
 * lets Ether be moved into or out of an Ether item each tick:
 * <ul>
 *   <li><b>Input port</b> - the vessel is drained into the port.</li>
 *   <li><b>Output port</b> - the port is drained into the vessel.</li>
 * </ul>
 * Transfer quantity is rate-limited by the storage model's vessel rate.</p>
 *
 * <p>This storage only exposes an item capability, never a fluid one.</p>
 */
public class EtheriaEtherPortStorage implements IPortStorage {

    /** Port gauge fill colour (ARGB, fully opaque). */
    public static final int FILL_COLOR = 0xFF9B6BE8;

    /** Pixel position of the vessel slot within the machine-rendered port UI. */
    public static final int VESSEL_SLOT_X = 79;
    public static final int VESSEL_SLOT_Y = 28;

    private final EtheriaEtherPortStorageModel model;
    private final INotifyChangeFunction changed;
    /**
     * A new uid is made on every construction and is never saved, so it differs after a reload.
     */
    private final UUID uid = UUID.randomUUID();

    @Getter
    private final long capacity;

    /**
     * receive and extract keep this within 0..capacity.
     */
    @Getter
    private long stored = 0L;

    /** True when this port is an input port (drains the vessel into the port). */
    @Setter
    private boolean input = false;

    /** Holds the single vessel used for ether intake/outtake. */
    @Getter
    private final ItemStackHandler vessel;
    /**
     * Capabilities hand out this wrapper, never the raw handler, so automation goes through its
     * extraction rule.
     */
    private final VesselAccess vesselAccess = new VesselAccess();

    public EtheriaEtherPortStorage(EtheriaEtherPortStorageModel model, INotifyChangeFunction changed) {
        this.model = model;
        this.changed = changed;
        // A negative configured capacity becomes 0. fillRatio then reports -1.
        this.capacity = Math.max(0, model.capacity());
        this.vessel = new ItemStackHandler(1) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return isVessel(stack);
            }

            @Override
            public int getSlotLimit(int slot) {
                // Only one vessel fits. tickVessel reads and writes the Ether of that single
                // stack.
                return 1;
            }

            @Override
            protected void onContentsChanged(int slot) {
                // Changes to the slot are reported through the same callback as changes to the
                // stored amount.
                changed.call();
            }
        };
    }

    public static boolean isVessel(ItemStack stack) {
        return stack.getItem() instanceof IEtherEntryItem;
    }

    /** Maximum Ether moved to/from a vessel per tick (0 = unlimited). */
    private long vesselLimit(long amount) {
        // Example: with rate 100, a request of 250 gives 100. With rate 0 or below, it gives the
        // full 250.
        return model.vesselRate() > 0 ? Math.min(amount, model.vesselRate()) : amount;
    }

    /**
     * Per-tick vessel intake/outtake.
     * Input port: drain the vessel into the port.
     * Output port: fill the vessel from the port.
     */
    public void tickVessel() {
        ItemStack stack = vessel.getStackInSlot(0);
        // Skips anything that is not an Ether item, however it got into the slot.
        if (stack.isEmpty() || !isVessel(stack)) return;
        int current = EtherUtils.getEther(stack);
        if (input) {
            // moved is capped by current, vesselRate and the free room, so it never exceeds
            // current and the int cast below cannot go negative. Example: with current 500, rate
            // 100 and room 60, 60 is moved and the vessel keeps 440.
            long moved = receive(vesselLimit(current), false);
            if (moved > 0) {
                // The stack is changed in place rather than through setStackInSlot, so
                // onContentsChanged does not fire. The explicit call below is needed.
                EtherUtils.setEther(stack, current - (int) moved);
                changed.call();
            }
        } else {
            long max = EtherUtils.getMaxEther(stack);
            // A vessel already at or above its max gives 0 room rather than a negative request.
            long room = Math.max(0, max - current);
            long moved = extract(vesselLimit(room), false);
            if (moved > 0) {
                // moved never exceeds room, so the vessel ends at most at its max.
                EtherUtils.setEther(stack, current + (int) moved);
                changed.call();
            }
        }
    }

    /** True when the vessel has reached the appropriate fill/empty state. */
    private boolean vesselDone(ItemStack stack) {
        int current = EtherUtils.getEther(stack);
        // An input vessel counts as done when empty, and an output vessel when full.
        return input ? current <= 0 : current >= EtherUtils.getMaxEther(stack);
    }

    @Override
    public void setupContainer(AbstractContainerMenu container, Inventory inv, PortModel model) {
        // The slot is added before the default setup, so it takes the first index in the menu. The
        // +1 places the item inside the 18x18 frame the screen draws at VESSEL_SLOT_X/Y.
        container.addSlot(new SlotItemHandler(vessel, 0, VESSEL_SLOT_X + 1, VESSEL_SLOT_Y + 1));
        IPortStorage.super.setupContainer(container, inv, model);
    }

    /** Adds up to {@code amount} Ether to the accumulator. Returns the amount accepted. */
    public long receive(long amount, boolean simulate) {
        long room = capacity - stored;
        // A negative request counts as 0. room stays >= 0 as long as stored <= capacity.
        long moved = Math.min(room, Math.max(0, amount));
        // Simulation returns the same count with no state change and no notification.
        if (!simulate && moved > 0) {
            stored += moved;
            changed.call();
        }
        return moved;
    }

    /** Removes up to {@code amount} Ether from the accumulator. Returns the amount removed. */
    public long extract(long amount, boolean simulate) {
        long moved = Math.min(stored, Math.max(0, amount));
        if (!simulate && moved > 0) {
            stored -= moved;
            changed.call();
        }
        return moved;
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getCapability(BlockCapability<T, ?> blockCapability) {
        // Only the item capability returns a handler. Every other capability gets null.
        return hasCapability(blockCapability) ? (T) vesselAccess : null;
    }

    @Override
    public <T> boolean hasCapability(BlockCapability<T, ?> blockCapability) {
        // Expose an item handler for automation to feed/drain the vessel slot.
        // No FluidHandler is ever exposed.
        return blockCapability == MMCapabilities.ITEM;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // The uid is not written, and capacity comes from the model, not the tag.
        tag.putLong("stored", stored);
        tag.put("vessel", vessel.serializeNBT(provider));
        return tag;
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        // The value is clamped to the current capacity, so lowering capacity in config drops the
        // excess on load. A missing key reads as 0.
        this.stored = Math.min(capacity, tag.getLong("stored"));
        // Without a "vessel" entry, the slot stays as it was.
        if (tag.contains("vessel")) {
            vessel.deserializeNBT(provider, tag.getCompound("vessel"));
        }
    }

    @Override
    public IPortStorage emptyCopy() {
        return new EtheriaEtherPortStorage(model, () -> {
        });
    }

    @Override
    public IPortStorageModel getStorageModel() {
        return model;
    }

    @Override
    public UUID getStorageUid() {
        return uid;
    }

    @Override
    public List<PortContent> contents() {
        // 0x9B6BE8 is FILL_COLOR without its alpha byte.
        return List.of(PortContent.gauge(
                Component.translatable("port.mm.etheria_ether.name"),
                0x9B6BE8, stored, capacity, "Ether"));
    }

    @Override
    public List<Component> describeContents() {
        return List.of(Component.translatable("gui.mm.port.etheria_ether.storage", stored, capacity));
    }

    @Override
    public double fillRatio() {
        // -1 marks a port with no capacity and avoids dividing by zero. Example: 250 of 1000 gives
        // 0.25. An overfill is capped at 1.0.
        return capacity <= 0 ? -1.0 : Math.min(1.0, (double) stored / capacity);
    }

    @Override
    public int fillColor() {
        return FILL_COLOR;
    }

    @Override
    public JsonObject debugDump() {
        JsonObject json = new JsonObject();
        json.addProperty("uid", uid.toString());
        json.addProperty("stored", stored);
        json.addProperty("capacity", capacity);
        json.addProperty("vesselRate", model.vesselRate());
        return json;
    }

    /** Restricts extraction to vessels that have reached empty (input) / full (output). */
    private class VesselAccess implements IItemHandler {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return vessel.getStackInSlot(slot);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Insertion goes through the handler's isItemValid and slot limit of 1.
            return vessel.insertItem(slot, stack, simulate);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack current = vessel.getStackInSlot(slot);
            // Automation can only remove a vessel once it is done. A partly drained or filled
            // vessel stays in place.
            if (current.isEmpty() || !vesselDone(current)) return ItemStack.EMPTY;
            return vessel.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return vessel.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return vessel.isItemValid(slot, stack);
        }
    }
}
