/*
 * Holds one Mekanism chemical tank for a port and exposes it in two ways. Recipes use the public
 * chemicalTank field directly, while Mekanism pipes reach it through the inner Automation handler,
 * which is returned for the chemical block capability. The input flag, set by the block entity
 * after construction, decides whether that handler accepts inserts or allows extraction. Tank
 * changes and priority changes both run the change callback given at construction. save and load
 * round-trip the tank and the priority through NBT, and the model supplies the capacity for gauges
 * and the fill ratio.
 */
package io.sylalio.mods.mm.port.mekanism.chemical;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.cap.MekCapabilities;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.chemical.BasicChemicalTank;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;
import mekanism.api.chemical.IChemicalTank;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/**
 * The one tank of a chemical port. Recipes take from and put into it directly; Mekanism's pipes may only
 * fill an input port and only drain an output port.
 */
public class MekanismChemicalPortStorage implements IPortStorage {
    private final MekanismChemicalPortStorageModel model;
    /**
     * Each storage instance gets a fresh random id; save doesn't write it, so a loaded storage
     * carries a new one.
     */
    @Getter private final UUID storageUid = UUID.randomUUID();
    private final INotifyChangeFunction changed;
    public final IChemicalTank chemicalTank;
    private final Automation automation = new Automation();
    /**
     * Stays false until setInput is called, so until then the pipe handler refuses inserts and
     * allows extraction.
     */
    @Setter private boolean input;
    /**
     * Within 0 to 10 whenever it is set through setPriority.
     */
    @Getter private int priority;

    public MekanismChemicalPortStorage(MekanismChemicalPortStorageModel model, INotifyChangeFunction changed) {
        this.model = model;
        this.changed = changed;
        // The tank runs the change callback on each content change, so the owner hears of pipe
        // transfers and recipe transfers alike.
        this.chemicalTank = BasicChemicalTank.create(model.capacity(), changed::call);
    }

    @Override
    public void setPriority(int priority) {
        // Clamped to 0 to 10 before the change is announced: 15 becomes 10 and -3 becomes 0.
        this.priority = Math.max(0, Math.min(10, priority));
        changed.call();
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCapability(BlockCapability<T, ?> capability) {
        // The only capability this storage reports gets the Automation instance; any other
        // capability yields null.
        return hasCapability(capability) ? (T) automation : null;
    }

    @Override
    public <T> boolean hasCapability(BlockCapability<T, ?> capability) {
        return capability == MekCapabilities.CHEMICAL;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.put("Tank", chemicalTank.serializeNBT(provider));
        tag.putInt("Priority", priority);
        return tag;
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        // A missing Tank tag reads as an empty compound, and a missing Priority reads as 0.
        chemicalTank.deserializeNBT(provider, tag.getCompound("Tank"));
        priority = tag.getInt("Priority");
    }

    @Override
    public IPortStorage emptyCopy() {
        // The copy shares the model but starts with an empty tank, priority 0, a new id, input
        // false and a callback that does nothing.
        return new MekanismChemicalPortStorage(model, () -> {
        });
    }

    @Override
    public IPortStorageModel getStorageModel() {
        return model;
    }

    @Override
    public List<PortContent> contents() {
        ChemicalStack stack = chemicalTank.getStack();
        // An empty tank has no chemical, so the gauge gets no name.
        Component name = stack.isEmpty() ? null : stack.getChemical().getTextComponent();
        return List.of(PortContent.gauge(name, fillColor(), stack.getAmount(), model.capacity(), "mB"));
    }

    @Override
    public List<Component> describeContents() {
        ChemicalStack stack = chemicalTank.getStack();
        return List.of(stack.isEmpty() ? Component.translatable("gui.mm.port.tank.empty")
            : Component.translatable("gui.mm.port.chemical.entry", stack.getChemical().getTextComponent(), stack.getAmount(), model.capacity()));
    }

    @Override
    public double fillRatio() {
        // Stored amount over capacity, capped at 1: 250 in a tank of 1000 gives 0.25. A capacity
        // of 0 or less gives -1.
        return model.capacity() <= 0 ? -1 : Math.min(1, (double) chemicalTank.getStored() / model.capacity());
    }

    /** The chemical's own tint, opaque. */
    @Override
    public int fillColor() {
        // Setting the alpha byte to 0xFF makes the tint draw opaque.
        return 0xFF000000 | chemicalTank.getStack().getChemical().getTint();
    }

    @Override
    public JsonObject debugDump() {
        JsonObject json = new JsonObject();
        json.addProperty("uid", storageUid.toString());
        // An empty tank dumps an empty string for the chemical.
        json.addProperty("chemical", chemicalTank.isEmpty() ? "" : chemicalTank.getStack().getTypeRegistryName().toString());
        json.addProperty("stored", chemicalTank.getStored());
        json.addProperty("capacity", model.capacity());
        return json;
    }

    /** What Mekanism's pipes see: one tank, filled only when input, drained only when output. */
    private class Automation implements IChemicalHandler {
        @Override
        public int getChemicalTanks() {
            return 1;
        }

        @Override
        public ChemicalStack getChemicalInTank(int tank) {
            // The tank index is ignored; every index maps to the single tank.
            return chemicalTank.getStack();
        }

        @Override
        public void setChemicalInTank(int tank, ChemicalStack stack) {
            // This writes the tank directly, without the input check that the insert and extract
            // paths make.
            chemicalTank.setStack(stack);
        }

        @Override
        public long getChemicalTankCapacity(int tank) {
            return chemicalTank.getCapacity();
        }

        @Override
        public boolean isValid(int tank, ChemicalStack stack) {
            // On an output port every chemical is reported invalid, so pipes see nothing they
            // could push in.
            return input && chemicalTank.isValid(stack);
        }

        @Override
        public ChemicalStack insertChemical(int tank, ChemicalStack stack, Action action) {
            // On an output port the whole stack comes back as the remainder, meaning none was
            // accepted. EXTERNAL has the tank apply its rules for outside automation.
            return input ? chemicalTank.insert(stack, action, AutomationType.EXTERNAL) : stack;
        }

        @Override
        public ChemicalStack extractChemical(int tank, long amount, Action action) {
            // An input port hands out nothing, so pipes can only drain output ports.
            return input ? ChemicalStack.EMPTY : chemicalTank.extract(amount, action, AutomationType.EXTERNAL);
        }
    }
}
