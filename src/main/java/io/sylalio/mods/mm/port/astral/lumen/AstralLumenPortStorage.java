/*
 * Stores several lumen types against one shared capacity, keyed by id, with one integer amount per
 * type. Recipe ingredients call receive and extract directly. Other blocks reach the same methods
 * through LumenHandler, exposed as the lumen block capability, which only fills when the storage
 * is marked input and only drains when it is not. Each real change calls the change callback.
 * Recipe demand pushed by setRecipeDemand and the controller recorded by attachController feed
 * wantedLumen, which ranks the types to fill. Amounts persist in NBT under "lumen" and are
 * reported as a gauge, text lines and debug JSON.
 */
package io.sylalio.mods.mm.port.astral.lumen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hellfirepvp.astralsorcery.common.lib.RegistriesAS;
import hellfirepvp.astralsorcery.common.lumen.ILumenHandler;
import hellfirepvp.astralsorcery.common.lumen.Lumen;
import hellfirepvp.astralsorcery.common.lumen.LumenLike;
import hellfirepvp.astralsorcery.common.lumen.LumenStack;

import io.sylalio.mods.mm.compat.astralsorcery.AstralSorceryNames;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.port.IControllerAwareStorage;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.IRecipeDemandListener;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;
import io.sylalio.mods.mm.recipe.MachineRecipeManager;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.input.consume.ConsumeRecipeIngredientEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

public class AstralLumenPortStorage implements IPortStorage, IRecipeDemandListener, IControllerAwareStorage {
    /** Gauge and fill color for lumen. */
    public static final int FILL_COLOR = 0xFFB27CE8;

    /** How long after the latest recipe poll a demand stays authoritative. */
    private static final long DEMAND_TIMEOUT = 100L;

    private final AstralLumenPortStorageModel model;
    /**
     * Called after each real change made by receive or extract; load does not call it.
     */
    private final INotifyChangeFunction changed;
    @Getter private final UUID storageUid = UUID.randomUUID();

    // Insertion-ordered so debug dumps are deterministic.
    private final Map<ResourceLocation, Integer> stored = new LinkedHashMap<>();
    /**
     * One handler per storage, handed out for every capability query, so all callers share it.
     */
    private final LumenHandler handler = new LumenHandler();
    @Getter private final int capacity;
    /**
     * Defaults to false, so until set, the handler lets outside blocks drain this storage but
     * never fill it.
     */
    @Setter private boolean input = false;

    /** The latest recipe this storage's controller asked about (push demand). */
    @Nullable private RecipeModel demandRecipe;
    /**
     * Half of Long.MIN_VALUE keeps "gameTime - demandTick" from overflowing: at gameTime 0 it is
     * about 4.6e18, well past the timeout, so nothing counts as fresh yet. With Long.MIN_VALUE the
     * subtraction would wrap negative and look fresh.
     */
    private long demandTick = Long.MIN_VALUE / 2;

    /** Controller to poll for wanted lumen when no push demand is fresh. */
    private WeakReference<MachineControllerBlockEntity> controller = new WeakReference<>(null);
    /**
     * Uses the same half-minimum start as demandTick, for the same overflow reason.
     */
    private long controllerSeen = Long.MIN_VALUE / 2;

    public AstralLumenPortStorage(AstralLumenPortStorageModel model, INotifyChangeFunction changed) {
        this.model = model;
        this.changed = changed;
        this.capacity = model.capacity();
    }

    /**
     * Sums all types. Capacity limits this total, not any single type.
     */
    public int getTotal() {
        int total = 0;
        for (int amount : stored.values()) {
            total += amount;
        }
        return total;
    }

    public int getStored(ResourceLocation lumen) {
        return stored.getOrDefault(lumen, 0);
    }

    public Map<ResourceLocation, Integer> getStoredByLumen() {
        // Returns the backing map itself, not a copy.
        return stored;
    }

    public ILumenHandler getHandler() {
        return handler;
    }

    /**
     * @return true if this storage's filter allows the lumen type at all.
     * An empty filter accepts every lumen type.
     */
    public boolean accepts(ResourceLocation lumen) {
        return model.filter().isEmpty() || model.filter().contains(lumen);
    }

    /**
     * Receives lumen up to remaining capacity.
     * @return the amount actually accepted (or acceptable, when simulating).
     */
    public int receive(ResourceLocation lumen, int amount, boolean simulate) {
        if (!accepts(lumen)) {
            return 0;
        }
        // The sign of the amount is ignored, so an argument of -50 is handled as 50.
        int absAmount = Math.abs(amount);
        // Free space is capped by the request. For example, with capacity 1000, total 950 and a
        // request of 100, the result is 50. If the total already exceeds capacity (load does not
        // check it), max(0, …) gives 0.
        int space = Math.max(0, Math.min(capacity - getTotal(), absAmount));
        if (!simulate && space > 0) {
            // Adds to an existing entry of this type or creates a new one.
            stored.merge(lumen, space, Integer::sum);
            changed.call();
        }
        return space;
    }

    /**
     * Extracts lumen up to the stored amount.
     * @return the amount actually extracted (or extractable, when simulating).
     */
    public int extract(ResourceLocation lumen, int amount, boolean simulate) {
        // The filter is not applied here; any stored type can be extracted.
        int current = stored.getOrDefault(lumen, 0);
        int absAmount = Math.abs(amount);
        int extracted = Math.min(current, absAmount);
        if (!simulate && extracted > 0) {
            // A type that reaches zero is removed, so the map only holds positive amounts, the
            // same rule load applies.
            if (current == extracted) {
                stored.remove(lumen);
            } else {
                stored.put(lumen, current - extracted);
            }
            changed.call();
        }
        return extracted;
    }

    @Override
    public void setRecipeDemand(long gameTime, @Nullable RecipeModel recipe) {
        // Always overwrite, even with null.
        this.demandRecipe = recipe;
        // The tick is stored for the freshness test in wantedLumen.
        this.demandTick = gameTime;
    }

    @Override
    public void attachController(MachineControllerBlockEntity controller, long gameTime) {
        // A new reference is made only when the controller changes; otherwise only the last-seen
        // tick is refreshed.
        if (this.controller.get() != controller) {
            this.controller = new WeakReference<>(controller);
        }
        this.controllerSeen = gameTime;
    }

    /**
     * The lumen types this storage wants filled, ordered by priority.
     * <p>Priority: the freshest recipe demand (via {@link #setRecipeDemand}) wins,
     * restricted to the filter; then the filter itself; then — when the storage is
     * unfiltered — the union of lumen types asked by recipes of the attached controller.
     */
    public List<ResourceLocation> wantedLumen(long gameTime) {
        List<ResourceLocation> wanted = new ArrayList<>();
        // A demand is fresh while gameTime - demandTick ≤ 100. For example, a demand set at tick
        // 1000 still wins at tick 1100 but not at 1101. A null demand always falls through,
        // however recent.
        if (demandRecipe != null && gameTime - demandTick <= DEMAND_TIMEOUT) {
            collectLumen(demandRecipe, wanted);
            // A fresh demand returns even when its recipe has no accepted lumen input, giving an
            // empty list rather than the filter.
            return wanted;
        }
        if (!model.filter().isEmpty()) {
            // Configured filter order is kept.
            wanted.addAll(model.filter());
            return wanted;
        }
        MachineControllerBlockEntity be = controller.get();
        // Recipe polling needs the controller to be alive and not removed, seen within the
        // timeout, and to have a structure.
        if (be != null && !be.isRemoved() && gameTime - controllerSeen <= DEMAND_TIMEOUT
            && be.getStructure() != null) {
            // Collects types across every recipe of the structure, in recipe order, without
            // duplicates.
            for (RecipeModel recipe : MachineRecipeManager.getRecipesByStructureId(be.getStructure().id())) {
                collectLumen(recipe, wanted);
            }
        }
        return wanted;
    }

    private void collectLumen(RecipeModel recipe, List<ResourceLocation> wanted) {
        for (IRecipeIngredientEntry entry : recipe.inputs().inputs()) {
            // Only consumed input entries count; other entry kinds and non-lumen ingredients are
            // skipped.
            if (entry instanceof ConsumeRecipeIngredientEntry
                && ((ConsumeRecipeIngredientEntry) entry).getIngredient() instanceof AstralLumenPortIngredient ingredient) {
                ResourceLocation lumen = ingredient.getLumen();
                // The accepts test filters push demand by the filter; on the polling path the
                // filter is empty, so every type passes.
                if (accepts(lumen) && !wanted.contains(lumen)) {
                    wanted.add(lumen);
                }
            }
        }
    }

    @Override
    @Nullable
    public <T> T getCapability(BlockCapability<T, ?> capability) {
        // The unchecked cast is only reached with a non-null value for ILumenHandler.BLOCK; every
        // other capability yields null.
        return (T) (hasCapability(capability) ? handler : null);
    }

    @Override
    public <T> boolean hasCapability(BlockCapability<T, ?> capability) {
        return capability == ILumenHandler.BLOCK;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        CompoundTag lumen = new CompoundTag();
        stored.forEach((id, amount) -> lumen.putInt(id.toString(), amount));
        tag.put("lumen", lumen);
        return tag;
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        // Clearing first stops types absent from the tag from surviving a reload.
        stored.clear();
        CompoundTag lumen = tag.getCompound("lumen");
        for (String key : lumen.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            // Keys that do not parse as ids and non-positive amounts are dropped. Amounts are not
            // checked against capacity.
            if (id != null && lumen.getInt(key) > 0) {
                stored.put(id, lumen.getInt(key));
            }
        }
    }

    @Override
    public IPortStorage emptyCopy() {
        // The copy shares the model but starts empty, with a new uid and a change callback that
        // does nothing.
        return new AstralLumenPortStorage(model, () -> {
        });
    }

    @Override
    public IPortStorageModel getStorageModel() {
        return model;
    }

    @Override
    public List<PortContent> contents() {
        return List.of(PortContent.gauge(Component.translatable("port.mm.astral_lumen.name"),
            FILL_COLOR, getTotal(), capacity, "Lumen"));
    }

    @Override
    public List<Component> describeContents() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.mm.port.astral_lumen.storage", getTotal(), capacity));
        stored.forEach((id, amount) -> lines.add(Component.translatable("gui.mm.port.astral_lumen.entry",
            AstralSorceryNames.lumen(id), amount)));
        return lines;
    }

    @Override
    public double fillRatio() {
        // Returns -1 when capacity ≤ 0 and clamps overfill. For example, 300 stored in a capacity
        // of 200 gives 1.0.
        return capacity <= 0 ? -1 : Math.min(1, (double) getTotal() / capacity);
    }

    @Override
    public int fillColor() {
        return FILL_COLOR;
    }

    @Override
    public JsonObject debugDump() {
        JsonObject json = new JsonObject();
        json.addProperty("uid", storageUid.toString());
        json.addProperty("capacity", capacity);
        JsonArray filter = new JsonArray();
        model.filter().forEach(id -> filter.add(id.toString()));
        json.add("filter", filter);
        JsonObject byLumen = new JsonObject();
        stored.forEach((id, amount) -> byLumen.addProperty(id.toString(), amount));
        json.add("stored", byLumen);
        return json;
    }

    /** Bridges the storage to Astral Sorcery's capability, honoring the input/output role. */
    private class LumenHandler implements ILumenHandler {
        @Override
        public List<LumenStack> getContainedLumen() {
            List<LumenStack> stacks = new ArrayList<>();
            // Types whose id is missing from the lumen registry are left out of the list.
            stored.forEach((id, amount) -> RegistriesAS.REGISTRY_LUMEN.getOptional(id)
                .ifPresent(lumen -> stacks.add(LumenStack.of(lumen, amount))));
            return stacks;
        }

        @Override
        public Optional<LumenStack> getContainedLumen(LumenLike type) {
            Lumen lumen = type.asLumen();
            ResourceLocation id = RegistriesAS.REGISTRY_LUMEN.getKey(lumen);
            // An unregistered type reads as 0 and so comes back empty.
            int amount = id == null ? 0 : stored.getOrDefault(id, 0);
            return amount > 0 ? Optional.of(LumenStack.of(lumen, amount)) : Optional.empty();
        }

        @Override
        public int getCapacity(LumenLike type) {
            // Reports the whole shared capacity for any type, however much other types already
            // fill.
            return capacity;
        }

        @Override
        public int fill(LumenStack lumenStack, Action action) {
            // Refuses to fill when the storage is not marked input, and refuses empty stacks.
            if (!input || lumenStack.isEmpty()) {
                return 0;
            }
            ResourceLocation id = RegistriesAS.REGISTRY_LUMEN.getKey(lumenStack.getLumen());
            // receive then applies the filter and the remaining shared space.
            return id == null ? 0 : receive(id, lumenStack.getAmount(), action.isSimulate());
        }

        @Override
        public LumenStack drain(LumenLike type, int maxDrain, Action action) {
            // Mirror of fill: only a storage not marked input can be drained.
            if (input || maxDrain <= 0) {
                return LumenStack.EMPTY;
            }
            Lumen lumen = type.asLumen();
            ResourceLocation id = RegistriesAS.REGISTRY_LUMEN.getKey(lumen);
            if (id == null) {
                return LumenStack.EMPTY;
            }
            // Lumen drained from outside bypasses the filter, as extract does.
            int drained = extract(id, maxDrain, action.isSimulate());
            return drained > 0 ? LumenStack.of(lumen, drained) : LumenStack.EMPTY;
        }
    }
}
