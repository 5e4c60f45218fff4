// Stand-in for DataFixerUpper's Codec: reads a value from, and writes it to, its JSON form.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    Codec<Integer> INT = of(j -> j.getAsJsonPrimitive().isNumber() ? j.getAsInt() : fail("Not a number: " + j), JsonPrimitive::new);
    Codec<Boolean> BOOL = of(j -> j.getAsJsonPrimitive().isBoolean() ? j.getAsBoolean() : fail("Not a boolean: " + j), JsonPrimitive::new);
    Codec<String> STRING = of(j -> j.getAsJsonPrimitive().isString() ? j.getAsString() : fail("Not a string: " + j), JsonPrimitive::new);

    A decode(JsonElement json);

    JsonElement encode(A value);

    @SuppressWarnings("unchecked")
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(decode((JsonElement) input));
        } catch (RuntimeException e) {
            return DataResult.error(e::getMessage);
        }
    }

    @SuppressWarnings("unchecked")
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        // ops is ignored here too: the result is always JSON cast to T unchecked, and an encoder
        // that throws throws here instead of giving an error result.
        return DataResult.success((T) encode(value));
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of(j -> to.apply(decode(j)), b -> encode(from.apply(b)));
    }

    /** A JSON array of the values. */
    default Codec<List<A>> listOf() {
        return of(j -> {
            List<A> list = new ArrayList<>();
            j.getAsJsonArray().forEach(e -> list.add(decode(e)));
            return list;
        }, list -> {
            JsonArray array = new JsonArray();
            list.forEach(v -> array.add(encode(v)));
            return array;
        });
    }

    /** A JSON object; the keys' codec must write strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return of(j -> {
            Map<K, V> map = new LinkedHashMap<>();
            j.getAsJsonObject().entrySet().forEach(e -> map.put(keys.decode(new JsonPrimitive(e.getKey())), values.decode(e.getValue())));
            return map;
        }, map -> {
            JsonObject object = new JsonObject();
            map.forEach((k, v) -> object.add(keys.encode(k).getAsString(), values.encode(v)));
            return object;
        });
    }

    /** The value as a named field of a record's object. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of(o -> {
            if (!o.has(name)) throw new IllegalArgumentException("No key " + name);
            return decode(o.get(name));
        }, (v, o) -> o.add(name, encode(v)));
    }

    /** A named field that may be left out. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.of(o -> o.has(name) ? Optional.of(decode(o.get(name))) : Optional.empty(),
            (v, o) -> v.ifPresent(value -> o.add(name, encode(value))));
    }

    static <A> Codec<A> of(Function<JsonElement, A> decode, Function<A, JsonElement> encode) {
        return new Codec<>() {
            @Override
            public A decode(JsonElement json) {
                return decode.apply(json);
            }

            @Override
            public JsonElement encode(A value) {
                return encode.apply(value);
            }
        };
    }

    private static <A> A fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
