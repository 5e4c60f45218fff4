/*
 * Holds a fluid port's tanks as two parallel arrays, one of contents and one of lock fluids.
 * Recipes use an unrestricted handler, while automation gets a second handler that allows only the
 * port's direction. Filling, draining, setLocked, dump and setPriority report changes through the
 * callback given at construction; load does not. save and load write and read the tanks, locks,
 * lock flag and priority as NBT, and the screen and debug methods only read the same arrays.
 */
package io.sylalio.mods.mm.port.fluid;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.sylalio.mods.mm.cap.MMCapabilities;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.ILockablePortStorage;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The tanks of a fluid port. Recipes fill and drain them through {@link #getHandler()}; automation may
 * only fill an input port and only drain an output port. A locked port keeps each tank for the fluid it
 * held, even once the tank runs empty; a tank empty when locked takes the first fluid that comes.
 */
public class FluidPortStorage implements IPortStorage, ILockablePortStorage {
    private final FluidPortStorageModel model;
    @Getter private final UUID storageUid = UUID.randomUUID();
    /**
     * One entry per tank, rows * columns of them. The constructor fills the array with
     * FluidStack.EMPTY, so an empty tank holds that value rather than null.
     */
    private final FluidStack[] tanks;
    /**
     * The lock fluid of each tank, matched to tanks by index. Fluids.EMPTY means the tank is bound
     * to nothing, and the array is consulted only while locked is true.
     */
    private final Fluid[] lockedFluids;
    private final INotifyChangeFunction changed;
    /**
     * The unrestricted view of the tanks. automation wraps it, and only automation is handed out
     * through getCapability.
     */
    @Getter private final IFluidHandler handler = new Tanks();
    private final Automation automation = new Automation();
    /**
     * Set by the block entity from the port model; it decides which direction Automation allows.
     */
    @Setter private boolean input;
    @Getter private boolean locked;
    @Getter private int priority;

    public FluidPortStorage(FluidPortStorageModel model, INotifyChangeFunction changed) {
        this.model = model;
        this.changed = changed;
        this.tanks = new FluidStack[model.tanks()];
        this.lockedFluids = new Fluid[model.tanks()];
        Arrays.fill(tanks, FluidStack.EMPTY);
        Arrays.fill(lockedFluids, Fluids.EMPTY);
        this.priority = model.priority();
    }

    public int getCapacity() {
        return model.tankCapacity();
    }

    @Override
    public void setPriority(int priority) {
        // Clamped to 0..10, so 15 is stored as 10 and -3 as 0.
        this.priority = Math.max(0, Math.min(10, priority));
        changed.call();
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
        for (int i = 0; i < tanks.length; i++) {
            // Locking records each tank's current fluid. An empty tank records Fluids.EMPTY, so it
            // takes the first fluid filled into it. Unlocking clears every record.
            lockedFluids[i] = locked ? tanks[i].getFluid() : Fluids.EMPTY;
        }
        changed.call();
    }

    @Override
    public void dump() {
        // Only the contents are cleared. Lock records stay, so a locked port still keeps each tank
        // for its fluid.
        Arrays.fill(tanks, FluidStack.EMPTY);
        changed.call();
    }

    /** Whether a tank may take the fluid: it holds that fluid, or it is empty and not locked to another. */
    private boolean accepts(int tank, FluidStack resource) {
        if (!tanks[tank].isEmpty()) {
            // A tank that holds something must match both fluid and components, whatever the lock
            // says.
            return FluidStack.isSameFluidSameComponents(tanks[tank], resource);
        }
        // An empty tank is open when the port is unlocked, when the tank is locked to nothing, or
        // when it is locked to this very fluid. Components are not compared for empty tanks.
        return !locked || lockedFluids[tank] == Fluids.EMPTY || lockedFluids[tank] == resource.getFluid();
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCapability(BlockCapability<T, ?> capability) {
        // Both handlers work on the same arrays; only the direction-limited wrapper goes out.
        return hasCapability(capability) ? (T) automation : null;
    }

    @Override
    public <T> boolean hasCapability(BlockCapability<T, ?> capability) {
        return capability == MMCapabilities.FLUID;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        ListTag locks = new ListTag();
        for (int i = 0; i < tanks.length; i++) {
            // Empty tanks are saved as empty compounds, so that list index i stays tank i when
            // loading.
            list.add(tanks[i].isEmpty() ? new CompoundTag() : tanks[i].save(provider));
            // An unlocked tank is written as the registry key of Fluids.EMPTY.
            locks.add(StringTag.valueOf(BuiltInRegistries.FLUID.getKey(lockedFluids[i]).toString()));
        }
        tag.put("Tanks", list);
        tag.put("LockedFluids", locks);
        tag.putBoolean("Locked", locked);
        tag.putInt("Priority", priority);
        return tag;
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = tag.getList("Tanks", Tag.TAG_COMPOUND);
        ListTag locks = tag.getList("LockedFluids", Tag.TAG_STRING);
        for (int i = 0; i < tanks.length; i++) {
            // Entries beyond the saved list load empty, as when the definition now has more tanks
            // than were saved.
            FluidStack stack = i < list.size() ? FluidStack.parseOptional(provider, list.getCompound(i)) : FluidStack.EMPTY;
            // A definition whose tanks shrank keeps what still fits.
            tanks[i] = stack.getAmount() > model.tankCapacity() ? stack.copyWithAmount(model.tankCapacity()) : stack;
            // tryParse gives null for text that is not a resource location, and such a tank loads
            // unlocked.
            ResourceLocation lock = ResourceLocation.tryParse(locks.getString(i));
            lockedFluids[i] = lock == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(lock);
        }
        locked = tag.getBoolean("Locked");
        // A save without a Priority key falls back to the model's starting priority.
        priority = tag.contains("Priority") ? tag.getInt("Priority") : model.priority();
    }

    @Override
    public IPortStorage emptyCopy() {
        // The copy shares the model but starts empty and unlocked, with a callback that does
        // nothing.
        return new FluidPortStorage(model, () -> {
        });
    }

    @Override
    public IPortStorageModel getStorageModel() {
        return model;
    }

    @Override
    public List<PortContent> contents() {
        List<PortContent> contents = new ArrayList<>();
        for (FluidStack tank : tanks) {
            // Copies are handed out, so changing a PortContent does not change the tanks.
            contents.add(PortContent.fluid(tank.copy(), model.tankCapacity()));
        }
        return contents;
    }

    @Override
    public List<Component> describeContents() {
        List<Component> lines = new ArrayList<>();
        for (FluidStack tank : tanks) {
            lines.add(tank.isEmpty() ? Component.translatable("gui.mm.port.tank.empty")
                : Component.translatable("gui.mm.port.fluid.entry", tank.getHoverName(), tank.getAmount(), model.tankCapacity()));
        }
        return lines;
    }

    @Override
    public double fillRatio() {
        long held = 0;
        for (FluidStack tank : tanks) {
            held += tank.getAmount();
        }
        // The capacity is computed as a long so that the product cannot overflow int: 9 tanks of
        // 2,000,000,000 mB give 1.8e10. As an example, two tanks of 1000 mB holding 500 and 0 give
        // a ratio of 0.25; zero capacity gives -1.
        long capacity = (long) tanks.length * model.tankCapacity();
        return capacity <= 0 ? -1 : Math.min(1, (double) held / capacity);
    }

    @Override
    public int fillColor() {
        for (FluidStack tank : tanks) {
            if (!tank.isEmpty()) {
                // The colour comes from the first tank that holds something; an all-empty port
                // uses the fixed colour below.
                return tank.getFluid().tint();
            }
        }
        return 0xFF3F76E4;
    }

    @Override
    public JsonObject debugDump() {
        JsonObject json = new JsonObject();
        json.addProperty("uid", storageUid.toString());
        json.addProperty("tankCapacity", model.tankCapacity());
        json.addProperty("locked", locked);
        JsonArray list = new JsonArray();
        for (FluidStack tank : tanks) {
            list.add(tank.isEmpty() ? "" : tank.toString());
        }
        json.add("tanks", list);
        return json;
    }

    /** The tanks as one fluid handler: fills go to tanks of the same fluid first, then to empty ones. */
    private class Tanks implements IFluidHandler {
        @Override
        public int getTanks() {
            return tanks.length;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            // Returns the stored stack itself, not a copy.
            return tanks[tank];
        }

        @Override
        public int getTankCapacity(int tank) {
            return model.tankCapacity();
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return accepts(tank, stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) {
                return 0;
            }
            int left = resource.getAmount();
            // Pass 0 tops up tanks that already hold fluid and pass 1 opens empty ones, so a fill
            // joins existing contents before it takes a new tank. Example: with capacity 1000 and
            // tanks [water 800, empty], filling 500 water puts 200 into tank 0 and 300 into tank
            // 1.
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int i = 0; i < tanks.length && left > 0; i++) {
                    // Skips empty tanks on pass 0, filled tanks on pass 1, and any tank that
                    // accepts refuses.
                    if (tanks[i].isEmpty() == (pass == 0) || !accepts(i, resource)) {
                        continue;
                    }
                    int moved = Math.min(left, model.tankCapacity() - tanks[i].getAmount());
                    // A full tank leaves no room and is skipped.
                    if (moved <= 0) {
                        continue;
                    }
                    left -= moved;
                    // A simulated fill changes nothing, but left still falls, so it returns what
                    // an executed fill would move.
                    if (action.execute()) {
                        tanks[i] = resource.copyWithAmount(tanks[i].getAmount() + moved);
                        // A locked tank that was empty when the port was locked is bound to the
                        // first fluid that lands in it.
                        if (locked && lockedFluids[i] == Fluids.EMPTY) {
                            lockedFluids[i] = resource.getFluid();
                        }
                    }
                }
            }
            int filled = resource.getAmount() - left;
            if (action.execute() && filled > 0) {
                changed.call();
            }
            // With voidExcess on, the whole resource is reported as taken even when less fit, so
            // the surplus is lost instead of being left with the sender.
            return model.voidExcess().getAsBoolean() ? resource.getAmount() : filled;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            int left = resource.getAmount();
            for (int i = 0; i < tanks.length && left > 0; i++) {
                // Takes from every tank holding the same fluid and components, first tank first,
                // until the amount is met. For example, 600 from two tanks of 400 takes 400 and
                // then 200.
                if (!tanks[i].isEmpty() && FluidStack.isSameFluidSameComponents(tanks[i], resource)) {
                    left -= take(i, left, action);
                }
            }
            int drained = resource.getAmount() - left;
            return drained <= 0 ? FluidStack.EMPTY : resource.copyWithAmount(drained);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            for (int i = 0; i < tanks.length; i++) {
                if (!tanks[i].isEmpty()) {
                    // Drains the fluid of the first tank that holds something, possibly across
                    // several tanks that hold the same fluid.
                    return drain(tanks[i].copyWithAmount(maxDrain), action);
                }
            }
            return FluidStack.EMPTY;
        }

        private int take(int tank, int amount, FluidAction action) {
            int taken = Math.min(amount, tanks[tank].getAmount());
            if (action.execute() && taken > 0) {
                int rest = tanks[tank].getAmount() - taken;
                // A tank drained to zero is set back to EMPTY, so accepts treats it as open again.
                tanks[tank] = rest <= 0 ? FluidStack.EMPTY : tanks[tank].copyWithAmount(rest);
                changed.call();
            }
            return taken;
        }
    }

    /** What automation sees: an input port only takes fluid in, an output port only gives it out. */
    private class Automation implements IFluidHandler {
        @Override
        public int getTanks() {
            return handler.getTanks();
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return handler.getFluidInTank(tank);
        }

        @Override
        public int getTankCapacity(int tank) {
            return handler.getTankCapacity(tank);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            // An output port reports no tank as valid, which keeps this check in step with fill.
            return input && handler.isFluidValid(tank, stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // An input port takes fluid but never gives it out; an output port does the reverse.
            return input ? handler.fill(resource, action) : 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return input ? FluidStack.EMPTY : handler.drain(resource, action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            return input ? FluidStack.EMPTY : handler.drain(maxDrain, action);
        }
    }
}
