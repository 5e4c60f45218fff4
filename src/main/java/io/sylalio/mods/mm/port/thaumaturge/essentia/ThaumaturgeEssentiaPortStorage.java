/*
 * Keeps one essentia aspect with an amount up to the model's capacity, and exposes it to
 * neighbours through three views chosen in getCapability: a directional conduit, a transactional
 * storage view and a report-only aspect container. The conduit and the simulate-style
 * insert/extract change the fields at once and call the change callback. The transactional path
 * records a Snapshot through Journal before each change, so an uncommitted transaction rolls back
 * aspect, amount, lock pin and revision. The callback fires once when the root transaction
 * commits. The input flag set by attach decides direction: input ports only accept essentia and
 * output ports only release it.
 */
package io.sylalio.mods.mm.port.thaumaturge.essentia;

import com.google.gson.JsonObject;
import com.leclowndu93150.thaumaturge.api.aspect.AspectInstance;
import com.leclowndu93150.thaumaturge.api.aspect.AspectList;
import com.leclowndu93150.thaumaturge.api.aspect.IAspect;
import com.leclowndu93150.thaumaturge.api.aspect.IAspectContainer;
import com.leclowndu93150.thaumaturge.api.essentia.EssentiaPull;
import com.leclowndu93150.thaumaturge.api.essentia.IEssentiaConduit;
import com.leclowndu93150.thaumaturge.api.essentia.IEssentiaStorage;
import com.leclowndu93150.thaumaturge.api.transaction.SnapshotJournal;
import com.leclowndu93150.thaumaturge.api.transaction.Transaction;
import com.leclowndu93150.thaumaturge.api.transaction.TransactionContext;

import io.sylalio.mods.mm.cap.ThaumaturgeCapabilities;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.ILockablePortStorage;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/**
 * A multiblock port that holds, moves, and locks a single essentia aspect.
 */
public class ThaumaturgeEssentiaPortStorage implements IPortStorage, ILockablePortStorage {

    private final ThaumaturgeEssentiaPortStorageModel model;
    /**
     * Callback run after each committed change to contents, lock or priority.
     */
    private final INotifyChangeFunction changed;
    /**
     * Random per instance, so even an emptyCopy gets a different uid.
     */
    private final UUID uid = UUID.randomUUID();
    /**
     * The three capability views are inner classes that read and write this object's fields
     * directly, so all of them see the same contents.
     */
    private final Conduit conduit = new Conduit();
    private final View view = new View();
    private final Container container = new Container();
    private final Journal journal = new Journal();
    /**
     * Returns null until attach supplies the real level, and aspect names, colours and holders are
     * looked up through it.
     */
    private Supplier<Level> level = () -> null;
    /**
     * Stays false until attach runs, so the port behaves as an output until then.
     */
    private boolean input = false;

    /** The aspect currently held. {@code null} while empty. */
    @Nullable
    private ResourceKey<IAspect> aspect;
    /**
     * The aspect this port last held, kept after the port drains so the fill
     * gauge can still pick a colour for it.
     */
    @Nullable
    private ResourceKey<IAspect> lastAspect;
    /** The aspect the tube is pinned to, if any. {@code null} while unlocked. */
    @Nullable
    private ResourceKey<IAspect> lockedAspect;
    /**
     * Kept between 0 and capacity by spaceFor and take.
     */
    private int amount = 0;
    /**
     * Can be true while lockedAspect is still null; put then pins the first aspect that arrives.
     */
    private boolean locked = false;
    private int priority = 0;
    /**
     * Bumped on every content change and exposed through
     * {@code IEssentiaStorage.contentRevision}. Restored by the journal when a
     * transaction is not committed.
     */
    private long revision = 0;

    public ThaumaturgeEssentiaPortStorage(ThaumaturgeEssentiaPortStorageModel model, INotifyChangeFunction changed) {
        this.model = model;
        this.changed = changed;
    }

    /**
     * Must be called before the conduit or views are used, because it supplies the level and the
     * port's direction.
     */
    public void attach(Supplier<Level> level, boolean input) {
        this.level = level;
        this.input = input;
    }

    @Nullable
    public ResourceKey<IAspect> getAspect() {
        return aspect;
    }

    public int getAmount() {
        return amount;
    }

    public int getCapacity() {
        return model.capacity();
    }

    /**
     * A lock wins over the held aspect, so a locked port that has drained still reports its pinned
     * aspect.
     */
    @Nullable
    public ResourceKey<IAspect> getFilter() {
        return lockedAspect != null ? lockedAspect : aspect;
    }

    public IEssentiaConduit getConduit() {
        return conduit;
    }

    /**
     * Returns 0 for any aspect other than the one held, which also limits extract to the held
     * aspect.
     */
    public int amountOf(ResourceKey<IAspect> wanted) {
        return wanted.equals(aspect) ? amount : 0;
    }

    /** The most the tube can take of a given aspect, honouring a lock. */
    public int spaceFor(ResourceKey<IAspect> incoming) {
        // Example: locked to A, incoming B gives 0, even while the port is empty.
        if (lockedAspect != null && !lockedAspect.equals(incoming)) {
            return 0;
        }
        // A port can hold only one aspect at a time, so while A is held with amount 30, incoming B
        // gets 0.
        if (amount > 0 && !incoming.equals(aspect)) {
            return 0;
        }
        // Example: capacity 100 with 30 of A held gives 70 for A; max stops a negative result if
        // capacity is below the amount.
        return Math.max(0, model.capacity() - amount);
    }

    /** Inserts up to the requested amount, limited by {@link #spaceFor(ResourceKey)}. */
    public int insert(ResourceKey<IAspect> incoming, int requested, boolean simulate) {
        // Example: request 100 with 70 of space accepts 70; a request of zero or less returns 0
        // without notifying.
        int accepted = Math.min(requested, spaceFor(incoming));
        if (accepted <= 0) {
            return 0;
        }
        // With simulate set, the caller gets the accepted count but nothing changes.
        if (!simulate) {
            put(incoming, accepted);
            changed.call();
        }
        return accepted;
    }

    public int extract(ResourceKey<IAspect> wanted, int requested, boolean simulate) {
        // Example: holding 30 of A, a request for 50 of A takes 30, and a request for B takes 0.
        int taken = Math.min(requested, amountOf(wanted));
        if (taken <= 0) {
            return 0;
        }
        if (!simulate) {
            take(taken);
            changed.call();
        }
        return taken;
    }

    /**
     * Transactional sibling of {@link #insert(ResourceKey, int, boolean)}.
     * Journals a snapshot, then mutates, so an aborted transaction restores the
     * previous state.
     */
    private int insert(ResourceKey<IAspect> incoming, int requested, TransactionContext transaction) {
        // Unlike the simulate overload, this does not notify; Journal.onRootCommit does that when
        // the root transaction commits.
        int accepted = Math.min(requested, spaceFor(incoming));
        if (accepted <= 0) {
            return 0;
        }
        // The snapshot must be taken before put changes the fields, or a rollback would restore
        // the new state.
        journal.updateSnapshots(transaction);
        put(incoming, accepted);
        return accepted;
    }

    private int extract(ResourceKey<IAspect> wanted, int requested, TransactionContext transaction) {
        int taken = Math.min(requested, amountOf(wanted));
        if (taken <= 0) {
            return 0;
        }
        journal.updateSnapshots(transaction);
        take(taken);
        return taken;
    }

    /**
     * Setting lastAspect here lets fillColor keep a colour after take clears aspect.
     */
    private void put(ResourceKey<IAspect> incoming, int accepted) {
        aspect = incoming;
        lastAspect = incoming;
        amount += accepted;
        revision++;
        // A lock set while empty pins the first aspect that arrives.
        if (locked && lockedAspect == null) {
            lockedAspect = incoming;
        }
    }

    private void take(int taken) {
        amount -= taken;
        // Draining to zero clears aspect, so the next insert may bring a different aspect unless a
        // lock is set.
        if (amount <= 0) {
            amount = 0;
            aspect = null;
        }
        revision++;
    }

    /** The live contents as a single-aspect list, or {@link AspectList#EMPTY}. */
    private AspectList held() {
        // Also returns EMPTY when the aspect key cannot be resolved to a holder in the current
        // level.
        if (aspect == null || amount <= 0) {
            return AspectList.EMPTY;
        }
        Holder<IAspect> holder = EssentiaAspects.holder(level.get(), aspect);
        if (holder == null) {
            return AspectList.EMPTY;
        }
        return AspectList.of(new AspectInstance(holder, amount));
    }

    // === Lock ======================================================================

    @Override
    public boolean isLocked() {
        return locked;
    }

    /**
     * Locking pins the aspect held at that moment; locking an empty port leaves the pin unset
     * until put fills it.
     */
    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
        this.lockedAspect = locked ? aspect : null;
        changed.call();
    }

    /**
     * Empties the port without a snapshot, so no transaction can undo it; the lock and lastAspect
     * are kept.
     */
    @Override
    public void dump() {
        amount = 0;
        aspect = null;
        revision++;
        changed.call();
    }

    // === Boundary capabilities ====================================================

    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getCapability(BlockCapability<T, ?> capability) {
        // Each capability maps to one fixed inner object, and any other capability gives null;
        // hasCapability matches the same three.
        T result = null;
        if (capability == ThaumaturgeCapabilities.ESSENTIA_CONDUIT) {
            result = (T) conduit;
        } else if (capability == ThaumaturgeCapabilities.ESSENTIA_STORAGE) {
            result = (T) view;
        } else if (capability == ThaumaturgeCapabilities.ESSENTIA_CONTAINER) {
            result = (T) container;
        }
        return result;
    }

    @Override
    public <T> boolean hasCapability(BlockCapability<T, ?> capability) {
        return capability == ThaumaturgeCapabilities.ESSENTIA_CONDUIT
                || capability == ThaumaturgeCapabilities.ESSENTIA_STORAGE
                || capability == ThaumaturgeCapabilities.ESSENTIA_CONTAINER;
    }

    // === IPortStorage =============================================================

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // An empty port writes no Aspect or Amount keys, and load reads their absence as empty.
        if (aspect != null && amount > 0) {
            tag.putString("Aspect", aspect.location().toString());
            tag.putInt("Amount", amount);
        }
        tag.putInt("Priority", priority);
        // Locked and LockedAspect are written only while locked, so an unlocked port leaves both
        // keys out.
        if (locked) {
            tag.putBoolean("Locked", true);
            if (lockedAspect != null) {
                tag.putString("LockedAspect", lockedAspect.location().toString());
            }
        }
        return tag;
    }

    /**
     * Missing keys come back as 0 or false from CompoundTag, so a tag from an empty, unlocked port
     * restores exactly that state.
     */
    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        aspect = readKey(tag, "Aspect");
        // An amount saved without a readable aspect is discarded, so amount is never non-zero
        // while aspect is null.
        amount = aspect == null ? 0 : Math.max(0, tag.getInt("Amount"));
        if (aspect != null) {
            lastAspect = aspect;
        }
        // Example: a stored priority of 15 loads as 10 and -3 loads as 0, the same range
        // setPriority enforces.
        priority = Math.max(0, Math.min(10, tag.getInt("Priority")));
        locked = tag.getBoolean("Locked");
        // A stray LockedAspect is ignored unless Locked is also true.
        lockedAspect = locked ? readKey(tag, "LockedAspect") : null;
        // Advances the revision so views compare the reloaded contents as new; this method does
        // not run the change callback.
        revision++;
    }

    @Nullable
    private static ResourceKey<IAspect> readKey(CompoundTag tag, String name) {
        if (!tag.contains(name)) {
            return null;
        }
        // A malformed id makes tryParse return null, which is treated as a missing key.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(name));
        return id == null ? null : EssentiaAspects.key(id);
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = Math.max(0, Math.min(10, priority));
        changed.call();
    }

    /**
     * Shares the model but starts with no contents and a callback that does nothing.
     */
    @Override
    public IPortStorage emptyCopy() {
        return new ThaumaturgeEssentiaPortStorage(model, () -> {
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
        // Name stays null while empty; the gauge still shows amount against capacity.
        Component name = aspect == null ? null : EssentiaAspects.name(level.get(), aspect);
        return List.of(PortContent.gauge(name,
                EssentiaAspects.color(level.get(), aspect), amount, model.capacity(), ""));
    }

    @Override
    public List<Component> describeContents() {
        if (aspect == null || amount <= 0) {
            return List.of(Component.translatable("jade.mm.port.empty"));
        }
        return List.of(Component.translatable("jade.mm.port.amount",
                EssentiaAspects.name(level.get(), aspect), amount, model.capacity()));
    }

    /**
     * A capacity of zero or less returns -1 instead of dividing; example: 30 of 100 gives 0.3,
     * capped at 1.0.
     */
    @Override
    public double fillRatio() {
        if (model.capacity() <= 0) {
            return -1;
        }
        return Math.min(1.0, (double) amount / model.capacity());
    }

    @Override
    public int fillColor() {
        // Colour falls back from the held aspect to the lock pin, then to the last aspect held,
        // and is 0 when none was ever set.
        ResourceKey<IAspect> shown = aspect != null ? aspect
                : (lockedAspect != null ? lockedAspect : lastAspect);
        return shown == null ? 0 : EssentiaAspects.color(level.get(), shown);
    }

    @Override
    public JsonObject debugDump() {
        JsonObject json = new JsonObject();
        json.addProperty("uid", uid.toString());
        json.addProperty("aspect", aspect == null ? "none" : aspect.location().toString());
        json.addProperty("amount", amount);
        json.addProperty("capacity", model.capacity());
        json.addProperty("suction", model.suction());
        json.addProperty("locked", locked);
        json.addProperty("priority", priority);
        return json;
    }

    // === Snapshots ================================================================

    private record Snapshot(@Nullable ResourceKey<IAspect> aspect,
                            @Nullable ResourceKey<IAspect> lastAspect,
                            @Nullable ResourceKey<IAspect> lockedAspect,
                            int amount,
                            long revision) {
    }

    /**
     * Snapshots cover aspect, lastAspect, lockedAspect, amount and revision; the locked flag and
     * priority are not rolled back.
     */
    private final class Journal extends SnapshotJournal<Snapshot> {
        @Override
        protected Snapshot createSnapshot() {
            return new Snapshot(aspect, lastAspect, lockedAspect, amount, revision);
        }

        @Override
        protected void revertToSnapshot(Snapshot snapshot) {
            aspect = snapshot.aspect();
            lastAspect = snapshot.lastAspect();
            lockedAspect = snapshot.lockedAspect();
            amount = snapshot.amount();
            revision = snapshot.revision();
        }

        /**
         * Fires once per committed root transaction, however many transactional inserts or
         * extracts ran inside it.
         */
        @Override
        protected void onRootCommit(Snapshot original) {
            changed.call();
        }
    }

    // === Conduit ==================================================================

    private final class Conduit implements IEssentiaConduit {

        /**
         * Holders that do not map to a key and any call on an output port return 0.
         */
        public int insert(Holder<IAspect> incoming, int requested, Direction side, boolean simulate) {
            ResourceKey<IAspect> key = EssentiaAspects.key(incoming);
            return input && key != null ? ThaumaturgeEssentiaPortStorage.this.insert(key, requested, simulate) : 0;
        }

        public int extract(Holder<IAspect> wanted, int requested, Direction side, boolean simulate) {
            ResourceKey<IAspect> key = EssentiaAspects.key(wanted);
            return !input && key != null ? ThaumaturgeEssentiaPortStorage.this.extract(key, requested, simulate) : 0;
        }

        /**
         * Reports null instead of the leftover aspect once amount reaches 0.
         */
        @Override
        @Nullable
        public Holder<IAspect> heldAspect(@Nullable Direction side) {
            return amount > 0 ? EssentiaAspects.holder(level.get(), aspect) : null;
        }

        @Override
        public int heldAmount(@Nullable Direction side) {
            return amount;
        }

        /**
         * An output port or a full input port pulls nothing; otherwise it pulls the filter aspect
         * with the model's suction.
         */
        @Override
        public EssentiaPull pull(@Nullable Direction side) {
            if (!input || amount >= model.capacity()) {
                return EssentiaPull.NONE;
            }
            // Pull whatever this tube is pinned to or already carrying, so a locked
            // input draws its own aspect and never another.
            return EssentiaPull.of(EssentiaAspects.holder(level.get(), getFilter()), model.suction());
        }

        @Override
        public int pullThreshold() {
            return 0;
        }

        /**
         * Direction is all-or-nothing per port, and the side is not consulted; receivesOn gives
         * the opposite answer.
         */
        @Override
        public boolean releasesOn(Direction side) {
            return !input;
        }

        public boolean receivesOn(Direction side) {
            return input;
        }

        public boolean connectsOn(Direction side) {
            return true;
        }

        /**
         * Same rule as spaceFor, but 0 on an output port.
         */
        public int roomFor(Holder<IAspect> incoming, Direction side) {
            ResourceKey<IAspect> key = EssentiaAspects.key(incoming);
            return input && key != null ? spaceFor(key) : 0;
        }
    }

    // === Storage view =============================================================

    private final class View implements IEssentiaStorage {

        public AspectList contents() {
            return held();
        }

        /**
         * For a simulation the transaction is closed without commit, so the journal restores the
         * fields and no change callback fires.
         */
        public int insert(Holder<IAspect> incoming, int requested, boolean simulate) {
            try (Transaction transaction = Transaction.openRoot()) {
                // Resolves to View's own transactional overload, which converts the holder and
                // checks direction before reaching the outer method.
                int accepted = insert(incoming, requested, transaction);
                if (!simulate) {
                    transaction.commit();
                }
                return accepted;
            }
        }

        /**
         * Gives 0 for an output port, a holder without a key, or a request of zero or less.
         */
        public int insert(Holder<IAspect> incoming, int requested, TransactionContext transaction) {
            ResourceKey<IAspect> key = EssentiaAspects.key(incoming);
            if (input && key != null && requested > 0) {
                return ThaumaturgeEssentiaPortStorage.this.insert(key, requested, transaction);
            }
            return 0;
        }

        /**
         * Same commit-or-discard pattern as insert, so a simulated extract leaves the contents
         * unchanged.
         */
        public int extract(Holder<IAspect> wanted, int requested, boolean simulate) {
            try (Transaction transaction = Transaction.openRoot()) {
                int taken = extract(wanted, requested, transaction);
                if (!simulate) {
                    transaction.commit();
                }
                return taken;
            }
        }

        /**
         * Only an output port releases through this view.
         */
        public int extract(Holder<IAspect> wanted, int requested, TransactionContext transaction) {
            ResourceKey<IAspect> key = EssentiaAspects.key(wanted);
            if (!input && key != null && requested > 0) {
                return ThaumaturgeEssentiaPortStorage.this.extract(key, requested, transaction);
            }
            return 0;
        }

        /**
         * Callers can compare this value with one seen earlier to tell whether contents changed; a
         * rolled-back transaction restores it.
         */
        public long contentRevision() {
            return revision;
        }
    }

    // === Aspect container: a report only, never storage ===========================

    private final class Container implements IAspectContainer {

        /**
         * Shares held() with View, so both report the same single-aspect list.
         */
        public AspectList getAspects() {
            return held();
        }

        public void setAspects(AspectList aspects) {
            // The port owns its contents; writes through this view are ignored.
        }

        /**
         * Accepting nothing keeps other code from putting essentia in through this view.
         */
        public boolean accepts(Holder<IAspect> candidate) {
            return false;
        }

        public int fill(Holder<IAspect> candidate, int requested) {
            return requested;
        }

        public boolean drain(Holder<IAspect> candidate, int requested) {
            return false;
        }
    }
}
