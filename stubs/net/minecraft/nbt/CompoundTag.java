// Stand-in for Minecraft's CompoundTag: named NBT values; a missing or mistyped key reads as the empty value.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keys iterate in insertion order here, so getAllKeys, getAsString and NbtIo.write follow the
     * order of puts, while Minecraft's CompoundTag keeps its tags in a hash map, whose order does
     * not follow insertion.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public void putByte(String key, byte v) {
        tags.put(key, new ValueTag(TAG_BYTE, v));
    }

    public void putShort(String key, short v) {
        tags.put(key, new ValueTag(TAG_SHORT, v));
    }

    public void putInt(String key, int v) {
        tags.put(key, new ValueTag(TAG_INT, v));
    }

    public void putLong(String key, long v) {
        tags.put(key, new ValueTag(TAG_LONG, v));
    }

    public void putFloat(String key, float v) {
        tags.put(key, new ValueTag(TAG_FLOAT, v));
    }

    public void putDouble(String key, double v) {
        tags.put(key, new ValueTag(TAG_DOUBLE, v));
    }

    public void putString(String key, String v) {
        tags.put(key, new ValueTag(TAG_STRING, v));
    }

    public void putBoolean(String key, boolean v) {
        putByte(key, (byte) (v ? 1 : 0));
    }

    public void putIntArray(String key, int[] v) {
        tags.put(key, new ValueTag(TAG_INT_ARRAY, v.clone()));
    }

    public void putLongArray(String key, long[] v) {
        tags.put(key, new ValueTag(TAG_LONG_ARRAY, v.clone()));
    }

    public void putUUID(String key, UUID id) {
        putIntArray(key, new int[] {(int) (id.getMostSignificantBits() >> 32), (int) id.getMostSignificantBits(),
            (int) (id.getLeastSignificantBits() >> 32), (int) id.getLeastSignificantBits()});
    }

    public boolean hasUUID(String key) {
        return contains(key, TAG_INT_ARRAY) && getIntArray(key).length == 4;
    }

    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    private Number number(String key) {
        return tags.get(key) instanceof ValueTag v ? v.number() : 0;
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public short getShort(String key) {
        return number(key).shortValue();
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public String getString(String key) {
        return tags.get(key) instanceof ValueTag v && v.id() == TAG_STRING ? (String) v.value() : "";
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof ValueTag v && v.id() == TAG_INT_ARRAY ? ((int[]) v.value()).clone() : new int[0];
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof ValueTag v && v.id() == TAG_LONG_ARRAY ? ((long[]) v.value()).clone() : new long[0];
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType) ? l : new ListTag();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        if (type == TAG_ANY_NUMERIC) return tag.getId() >= TAG_BYTE && tag.getId() <= TAG_DOUBLE;
        return tag.getId() == type;
    }

    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public CompoundTag merge(CompoundTag other) {
        // A nested compound present on both sides is replaced by a merged copy here, so other
        // holders of the old nested compound do not see the merge; Minecraft merges into the
        // existing nested compound in place.
        other.tags.forEach((k, v) -> tags.put(k, v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine
            ? mine.copy().merge(c) : v.copy()));
        return this;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("{");
        tags.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(k).append(':').append(v.getAsString()));
        return out.append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
