// Stand-in for Minecraft's primitive NBT tags (int, long, double, string, ...): one immutable value and its type id.
package net.minecraft.nbt;

import java.util.Arrays;

record ValueTag(byte id, Object value) implements Tag {
    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        // Prints bare values, e.g. 5 or [1, 2, 3]; Minecraft's tags give SNBT with type suffixes
        // such as 5b or 2L, quoted strings and arrays like [I;1,2,3].
        if (value instanceof int[] a) return Arrays.toString(a);
        if (value instanceof long[] a) return Arrays.toString(a);
        return String.valueOf(value);
    }

    Number number() {
        return value instanceof Number n ? n : value instanceof Boolean b ? (b ? 1 : 0) : 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag t && t.id == id && (value instanceof int[] a ? Arrays.equals(a, (int[]) t.value)
            : value instanceof long[] l ? Arrays.equals(l, (long[]) t.value) : value.equals(t.value));
    }

    @Override
    public int hashCode() {
        return id * 31 + (value instanceof int[] a ? Arrays.hashCode(a) : value instanceof long[] l ? Arrays.hashCode(l) : value.hashCode());
    }
}
