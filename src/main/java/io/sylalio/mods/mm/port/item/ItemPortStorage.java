/*
 * Holds the item slots of one port and serves two kinds of caller. Recipe code calls extract,
 * insert and their simulating can- variants, which go straight to the internal handler. Automation
 * gets the private Automation wrapper through getCapability, and that wrapper lets items only in
 * for an input port and only out for an output port. The input flag is set after construction, and
 * the wrapper reads it on every call. The handler gets the same change callback that priority
 * changes fire, and save and load carry slot contents and priority through NBT.
 */
package io.sylalio.mods.mm.port.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.sylalio.mods.mm.cap.MMCapabilities;
import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The slots of an item port. Recipes take from and put into them directly; automation may only put
 * into an input port and only take from an output port.
 */
public class ItemPortStorage implements IPortStorage {
    private final ItemPortStorageModel model;
    /**
     * save never writes this id, so a reloaded or copied storage gets a fresh one.
     */
    @Getter private final UUID storageUid = UUID.randomUUID();
    @Getter private final ItemPortHandler handler;
    private final Automation automation = new Automation();
    private final INotifyChangeFunction changed;
    /**
     * Starts false, so until setInput runs the Automation wrapper treats the port as an output.
     */
    @Setter private boolean input;
    @Getter private int priority;

    public ItemPortStorage(ItemPortStorageModel model, INotifyChangeFunction changed) {
        this.model = model;
        this.changed = changed;
        this.handler = new ItemPortHandler(model.slots(), model.slotCapacity(), changed);
        this.priority = model.priority();
    }

    @Override
    public void setPriority(int priority) {
        // Clamped to 0 to 10 before notifying, so 15 is stored as 10 and -3 as 0.
        this.priority = Math.max(0, Math.min(10, priority));
        changed.call();
    }

    /** Whether any slot holds the item. */
    public boolean holds(Item item) {
        for (int i = 0; i < handler.getSlots(); i++) {
            if (handler.getStackInSlot(i).is(item)) {
                return true;
            }
        }
        return false;
    }

    /** Takes up to amount matching items; returns how many are still missing. */
    public int extract(Predicate<ItemStack> matches, int amount) {
        // The amount taken is subtracted from the amount asked: asking for 10 when 6 match returns
        // 4.
        return amount - handler.extractMatching(matches, amount, false);
    }

    /** Like {@link #extract}, taking nothing. */
    public int canExtract(Predicate<ItemStack> matches, int amount) {
        return amount - handler.extractMatching(matches, amount, true);
    }

    /** Puts amount of the stack's item in, onto equal stacks first; returns how many did not fit (none when excess is voided). */
    public int insert(ItemStack stack, int amount) {
        return put(stack, amount, false);
    }

    /** Like {@link #insert}, putting nothing in. */
    public int canInsert(ItemStack stack, int amount) {
        return put(stack, amount, true);
    }

    private int put(ItemStack stack, int amount, boolean simulate) {
        // Pass 0 only touches non-empty slots holding the same item with the same components. Pass
        // 1 only touches empty slots. Slots holding something else are skipped in both passes.
        // With slots [5 iron, empty, 3 gold] and a slot limit of 16, inserting 20 iron puts 11
        // into slot 0 and the remaining 9 into slot 1.
        for (int pass = 0; pass < 2 && amount > 0; pass++) {
            for (int i = 0; i < handler.getSlots() && amount > 0; i++) {
                ItemStack there = handler.getStackInSlot(i);
                // Equal stacks fill first, so one kind of output doesn't spread over every slot.
                if (pass == 0 ? there.isEmpty() || !ItemStack.isSameItemSameComponents(there, stack) : !there.isEmpty()) {
                    continue;
                }
                // A fresh copy sized to what is still left is offered each time, so the caller's
                // stack is never handed to the handler. The remainder becomes the new amount.
                ItemStack left = handler.insertItem(i, stack.copyWithCount(amount), simulate);
                amount = left.getCount();
            }
        }
        // With voidExcess on this is 0 even when simulating, so canInsert reports that everything
        // fits and insert drops what did not.
        return model.voidExcess().getAsBoolean() ? 0 : amount;
    }

    @Override
    public void setupContainer(AbstractContainerMenu container, Inventory inv, PortModel model) {
        for (int i = 0; i < handler.getSlots(); i++) {
            // this.model is the storage model, and the parameter model is the port model passed on
            // to super. Slot i sits at column i % columns and row i / columns: with 9 columns,
            // slot 10 lands at (26, 69). These slots are added before whatever the super call
            // adds, and ItemPortScreen reads menu slots 0 to slots-1 as the port's.
            container.addSlot(new SlotItemHandler(handler, i, 8 + i % this.model.columns() * 18, 51 + i / this.model.columns() * 18));
        }
        IPortStorage.super.setupContainer(container, inv, model);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCapability(BlockCapability<T, ?> capability) {
        // Only MMCapabilities.ITEM is served, and it gets the Automation wrapper rather than the
        // raw handler, so the input/output rule applies to every outside access.
        return hasCapability(capability) ? (T) automation : null;
    }

    @Override
    public <T> boolean hasCapability(BlockCapability<T, ?> capability) {
        return capability == MMCapabilities.ITEM;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.put("Items", handler.serializeNBT(provider));
        tag.putInt("Priority", priority);
        return tag;
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        CompoundTag items = tag.getCompound("Items");
        // A definition that now has fewer or more slots keeps what still fits.
        items.putInt("Size", handler.getSlots());
        handler.deserializeNBT(provider, items);
        // Saves written without Priority fall back to the model's starting priority.
        priority = tag.contains("Priority") ? tag.getInt("Priority") : model.priority();
    }

    @Override
    public IPortStorage emptyCopy() {
        // Same model with a no-op callback: the copy notifies nobody, starts with input false and
        // takes its priority from the model.
        return new ItemPortStorage(model, () -> {
        });
    }

    @Override
    public IPortStorageModel getStorageModel() {
        return model;
    }

    @Override
    public List<PortContent> contents() {
        List<PortContent> contents = new ArrayList<>();
        for (int i = 0; i < handler.getSlots(); i++) {
            if (!handler.getStackInSlot(i).isEmpty()) {
                // Copies are returned so callers cannot change what sits in the slots.
                contents.add(PortContent.item(handler.getStackInSlot(i).copy()));
            }
        }
        return contents;
    }

    @Override
    public List<Component> describeContents() {
        List<Component> lines = new ArrayList<>();
        for (PortContent content : contents()) {
            lines.add(Component.translatable("gui.mm.port.item.entry", content.item().getHoverName(), content.amount()));
        }
        return lines;
    }

    @Override
    public double fillRatio() {
        long held = 0;
        for (int i = 0; i < handler.getSlots(); i++) {
            held += handler.getActualCount(i);
        }
        long capacity = (long) handler.getSlots() * model.slotCapacity();
        // Returns -1 when there is no capacity, and caps the ratio at 1. The long cast keeps slots
        // times capacity from overflowing an int. Two slots of 64 holding 96 items give 0.75.
        return capacity <= 0 ? -1 : Math.min(1, (double) held / capacity);
    }

    @Override
    public int fillColor() {
        return 0xFFC6C6C6;
    }

    @Override
    public JsonObject debugDump() {
        JsonObject json = new JsonObject();
        json.addProperty("uid", storageUid.toString());
        json.addProperty("slotCapacity", model.slotCapacity());
        JsonArray slots = new JsonArray();
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            // An empty slot still adds an empty entry, so each array index matches its slot index;
            // other slots read as count then item id.
            slots.add(stack.isEmpty() ? "" : stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
        json.add("slots", slots);
        return json;
    }

    /** What automation sees: an input port only takes items in, an output port only gives them out. */
    private class Automation implements IItemHandler {
        @Override
        public int getSlots() {
            return handler.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return handler.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // An output port returns the whole stack, meaning nothing was inserted.
            return input ? handler.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // An input port gives nothing out.
            return input ? ItemStack.EMPTY : handler.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return handler.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Reports every item invalid for an output port, which matches insertItem refusing
            // them.
            return input && handler.isItemValid(slot, stack);
        }
    }
}
