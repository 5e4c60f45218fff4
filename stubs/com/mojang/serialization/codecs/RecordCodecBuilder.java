// Stand-in for DataFixerUpper's RecordCodecBuilder: a record's codec built from its fields, as a JSON object.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Function3;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, Built<O>> builder) {
        Built<O> built = builder.apply(new Instance<>());
        return Codec.of(json -> built.make.apply(json.getAsJsonObject()), value -> {
            JsonObject json = new JsonObject();
            built.fields.forEach(f -> f.write(value, json));
            return json;
        });
    }

    private void write(O value, JsonObject json) {
        field.encode(getter.apply(value), json);
    }

    /** What apply gives: how to read the record, and its fields to write it. */
    public static final class Built<O> {
        private final Function<JsonObject, O> make;
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Built(Function<JsonObject, O> make, List<RecordCodecBuilder<O, ?>> fields) {
            this.make = make;
            this.fields = fields;
        }
    }

    /**
     * Only groups of two or three fields exist here, while DataFixerUpper's builder takes up to
     * sixteen.
     */
    public static final class Instance<O> {
        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b) {
            return new P2<>(a, b);
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b, RecordCodecBuilder<O, F3> c) {
            return new P3<>(a, b, c);
        }
    }

    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b) {
        public Built<O> apply(Instance<O> instance, BiFunction<F1, F2, O> make) {
            return new Built<>(j -> make.apply(a.field.decode(j), b.field.decode(j)), List.of(a, b));
        }
    }

    public record P3<O, F1, F2, F3>(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b, RecordCodecBuilder<O, F3> c) {
        public Built<O> apply(Instance<O> instance, Function3<F1, F2, F3, O> make) {
            return new Built<>(j -> make.apply(a.field.decode(j), b.field.decode(j), c.field.decode(j)), List.of(a, b, c));
        }
    }
}
