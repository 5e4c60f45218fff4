// Stand-in for DataFixerUpper's MapCodec: one named field of a record's JSON object.
package com.mojang.serialization;

import com.google.gson.JsonObject;

import java.util.function.BiConsumer;
import java.util.function.Function;

import com.mojang.serialization.codecs.RecordCodecBuilder;

public abstract class MapCodec<A> {
    public abstract A decode(JsonObject json);

    public abstract void encode(A value, JsonObject json);

    /** The field of a record, read from the record with getter. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    static <A> MapCodec<A> of(Function<JsonObject, A> decode, BiConsumer<A, JsonObject> encode) {
        return new MapCodec<>() {
            @Override
            public A decode(JsonObject json) {
                return decode.apply(json);
            }

            @Override
            public void encode(A value, JsonObject json) {
                encode.accept(value, json);
            }
        };
    }
}
