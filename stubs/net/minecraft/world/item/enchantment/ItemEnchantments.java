// Stand-in for Minecraft's ItemEnchantments: the enchantments on an item with their levels. Its codec
// reads {"levels": {"minecraft:sharpness": 3}}.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    public static final Codec<ItemEnchantments> CODEC = Codec.of(ItemEnchantments::decode, ItemEnchantments::encode);

    final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

    /**
     * No check of the levels is made here; the game's constructor throws on a level below 0 or
     * above 255.
     */
    ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels) {
        this.levels = levels;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getInt(enchantment);
    }

    public Set<Holder<Enchantment>> keySet() {
        return java.util.Collections.unmodifiableSet(levels.keySet());
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return java.util.Collections.unmodifiableSet(levels.object2IntEntrySet());
    }

    public int size() {
        return levels.size();
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private static ItemEnchantments decode(JsonElement json) {
        JsonObject levels = json.getAsJsonObject().has("levels") ? json.getAsJsonObject().getAsJsonObject("levels") : json.getAsJsonObject();
        Registry<Enchantment> registry = (Registry<Enchantment>) BuiltInRegistries.REGISTRY.get(Registries.ENCHANTMENT.location());
        Mutable mutable = new Mutable(EMPTY);
        for (Map.Entry<String, JsonElement> e : levels.entrySet()) {
            Holder<Enchantment> holder = registry.getHolder(ResourceLocation.parse(e.getKey()))
                .orElseThrow(() -> new IllegalArgumentException("Unknown enchantment: " + e.getKey()));
            // Levels go through Mutable.set, so 300 becomes 255 and 0 drops the entry; the game's
            // codec rejects any level outside 0 to 255 instead.
            mutable.set(holder, e.getValue().getAsInt());
        }
        return mutable.toImmutable();
    }

    private static JsonElement encode(ItemEnchantments enchantments) {
        JsonObject levels = new JsonObject();
        enchantments.levels.forEach((holder, level) -> levels.addProperty(holder.unwrapKey().orElseThrow().location().toString(), level));
        JsonObject json = new JsonObject();
        json.add("levels", levels);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && e.levels.equals(levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    public static class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

        public Mutable(ItemEnchantments from) {
            this.levels = new Object2IntLinkedOpenHashMap<>(from.levels);
        }

        /** A level of 0 or less takes the enchantment off. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.removeInt(enchantment);
            else levels.put(enchantment, Math.min(level, 255));
        }

        public Set<Holder<Enchantment>> keySet() {
            return levels.keySet();
        }

        public ItemEnchantments toImmutable() {
            return levels.isEmpty() ? EMPTY : new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(levels));
        }
    }
}
