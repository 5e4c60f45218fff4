/*
 * Holds starlight amounts per constellation under one shared capacity. receive and extract change
 * amounts and call the change callback on every real change. save and load round-trip the map
 * through NBT, and contents, describeContents and fillRatio turn it into gauge and tooltip data.
 * The map keeps insertion order, which sets the order of saved entries, tooltip lines and debug
 * output. No block capability is exposed.
 */
package io.sylalio.mods.mm.port.astral.starlight;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.compat.astralsorcery.AstralSorceryNames;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IPortStorageModel;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.INotifyChangeFunction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

public class AstralStarlightPortStorage implements IPortStorage {
    /**
     * One colour value shared by contents, fillColor and the screen, so the gauge colour matches
     * everywhere.
     */
    public static final int FILL_COLOR = -10845466;

    private final AstralStarlightPortStorageModel model;
    private final INotifyChangeFunction changed;
    private final UUID uid = UUID.randomUUID();
    /**
     * Keys are constellation ids in insertion order. extractFrom removes an entry once it is
     * drained to about zero.
     */
    private final Map<ResourceLocation, Double> stored = new LinkedHashMap<>();
    @Getter
    private final int capacity;

    public AstralStarlightPortStorage(AstralStarlightPortStorageModel model, INotifyChangeFunction changed) {
        this.model = model;
        this.changed = changed;
        this.capacity = model.capacity();
    }

    /**
     * Recomputed by summing every entry on each call, since no running total is kept.
     */
    public double getTotal() {
        double total = 0;
        for (double amount : stored.values()) {
            total += amount;
        }
        return total;
    }

    /**
     * Null asks for all constellations combined, and an id with no entry reports 0.
     */
    public double getStored(@Nullable ResourceLocation constellation) {
        if (constellation == null) {
            return getTotal();
        }
        return stored.getOrDefault(constellation, 0d);
    }

    /**
     * Returns the live map, not a copy, so writes through it skip the change callback.
     */
    public Map<ResourceLocation, Double> getStoredByConstellation() {
        return stored;
    }

    public double receive(ResourceLocation constellation, double amount, boolean simulate) {
        // The room left is shared across constellations. With capacity 1000 and 900 stored,
        // receiving 300 accepts 100. A negative amount counts by its magnitude, and a full store
        // or a zero amount returns 0 without calling the callback.
        double accepted = Math.min(capacity - getTotal(), Math.abs(amount));
        if (accepted <= 0) {
            return 0;
        }

        if (!simulate) {
            stored.merge(constellation, accepted, Double::sum);
            changed.call();
        }
        return accepted;
    }

    public double extract(@Nullable ResourceLocation constellation, double amount, boolean simulate) {
        if (constellation != null) {
            return extractFrom(constellation, amount, simulate);
        }

        // The keys are copied first because extractFrom can remove map entries during the loop.
        // Sorting by amount, largest first, drains the biggest stores first: with A=50 and B=200,
        // extracting 220 takes 200 from B and then 20 from A.
        ArrayList<ResourceLocation> order = new ArrayList<>(stored.keySet());
        order.sort(Comparator.<ResourceLocation>comparingDouble(key -> stored.get(key)).reversed());

        double drained = 0;
        for (ResourceLocation key : order) {
            // Stops as soon as the requested amount is reached. Each key is visited once, so
            // simulate mode adds up correct totals even though nothing is removed.
            if (drained >= amount) {
                break;
            }
            drained += extractFrom(key, amount - drained, simulate);
        }
        return drained;
    }

    private double extractFrom(ResourceLocation constellation, double amount, boolean simulate) {
        double current = stored.getOrDefault(constellation, 0d);
        // Limited to what this constellation holds. A negative request counts by its magnitude.
        double drained = Math.min(current, Math.abs(amount));
        if (simulate || drained <= 0) {
            return drained;
        }

        // Remainders within 1e-6 are dropped, so floating-point leftovers such as 10.0000005 minus
        // 10 don't stay behind as near-empty entries in the map, the tooltip or the saved data.
        if (current - drained <= 1.0E-6) {
            stored.remove(constellation);
        } else {
            stored.put(constellation, current - drained);
        }
        changed.call();
        return drained;
    }

    @Nullable
    @Override
    public <T> T getCapability(BlockCapability<T, ?> capability) {
        return null;
    }

    @Override
    public <T> boolean hasCapability(BlockCapability<T, ?> capability) {
        return false;
    }

    /**
     * Each entry becomes a compound with a "constellation" string and an "amount" double, stored
     * in a list under "starlight". load reads back the same keys.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        stored.forEach((constellation, amount) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("constellation", constellation.toString());
            entry.putDouble("amount", amount);
            list.add(entry);
        });
        tag.put("starlight", list);
        return tag;
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Clearing first makes load replace the contents rather than merge into them. Entries with
        // an unparsable id or an amount of zero or less are skipped, and the change callback is
        // not called.
        stored.clear();
        ListTag list = tag.getList("starlight", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation constellation = ResourceLocation.tryParse(entry.getString("constellation"));
            if (constellation != null && entry.getDouble("amount") > 0) {
                stored.put(constellation, entry.getDouble("amount"));
            }
        }
    }

    @Override
    public IPortStorage emptyCopy() {
        // The copy shares the model but gets a fresh random uid, empty amounts and a no-op change
        // callback.
        return new AstralStarlightPortStorage(model, () -> {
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
        // The gauge amount truncates the total to a long, so 99.9 stored shows as 99.
        return List.of(PortContent.gauge(
                Component.translatable("port.mm.astral_starlight.name"),
                FILL_COLOR,
                (long) getTotal(),
                capacity,
                "Starlight"
        ));
    }

    @Override
    public List<Component> describeContents() {
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.mm.port.astral_starlight.storage", (long) getTotal(), capacity));
        // Each constellation line shows its amount floored to a whole number. The line order
        // follows the map's insertion order.
        stored.forEach((constellation, amount) -> lines.add(Component.translatable(
                "gui.mm.port.astral_starlight.constellation",
                AstralSorceryNames.constellation(constellation),
                (long) Math.floor(amount)
        )));
        return lines;
    }

    @Override
    public double fillRatio() {
        // Returns -1 when capacity is zero or less; otherwise the ratio is clamped to at most 1.
        return capacity <= 0 ? -1 : Math.min(1, getTotal() / capacity);
    }

    @Override
    public int fillColor() {
        return FILL_COLOR;
    }

    @Override
    public JsonObject debugDump() {
        JsonObject json = new JsonObject();
        json.addProperty("uid", uid.toString());
        json.addProperty("capacity", capacity);
        JsonObject byConstellation = new JsonObject();
        stored.forEach((constellation, amount) -> byConstellation.addProperty(constellation.toString(), amount));
        json.add("stored", byConstellation);
        return json;
    }
}
