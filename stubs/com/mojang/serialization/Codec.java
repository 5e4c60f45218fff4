// Stand-in for DataFixerUpper's Codec: reads a value from, and writes it to, its JSON form.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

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
        return DataResult.success((T) encode(value));
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of(j -> to.apply(decode(j)), b -> encode(from.apply(b)));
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
