// Stand-in for Minecraft's DataComponentPatch: components set (with a value) or removed (empty) on top
// of an item's defaults. Its codec reads {"ns:component": value, "!ns:removed": {}}.
package net.minecraft.core.component;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    public static final Codec<DataComponentPatch> CODEC = Codec.of(DataComponentPatch::decode, DataComponentPatch::encode);

    private final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        return map.size();
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return map.entrySet();
    }

    /** Null when the patch doesn't name the component; empty when it removes it. */
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) map.get(type);
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DataComponentPatch decode(JsonElement json) {
        Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
            boolean removed = e.getKey().startsWith("!");
            ResourceLocation id = ResourceLocation.parse(removed ? e.getKey().substring(1) : e.getKey());
            DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
            // An unknown component id throws here, where Minecraft's codec reports it as a failed
            // decoding result instead of throwing.
            if (type == null || type.codec() == null) throw new IllegalArgumentException("Unknown component: " + id);
            map.put(type, removed ? Optional.empty() : Optional.of(type.codec().decode(e.getValue())));
        }
        return new DataComponentPatch(map);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static JsonElement encode(DataComponentPatch patch) {
        JsonObject json = new JsonObject();
        patch.map.forEach((type, value) -> {
            String id = String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
            if (value.isPresent()) json.add(id, ((DataComponentType) type).codec().encode(value.get()));
            else json.add("!" + id, new JsonObject());
        });
        return json;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && p.map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(map);
        }
    }
}
