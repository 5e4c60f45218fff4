// Stand-in for Minecraft's ListTag: NBT values of one type in order.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public byte getElementType() {
        return list.isEmpty() ? TAG_END : list.get(0).getId();
    }

    @Override
    public boolean add(Tag tag) {
        if (!list.isEmpty() && tag.getId() != getElementType())
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + getElementType());
        return list.add(tag);
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public Tag set(int i, Tag tag) {
        // No element-type check on set here, unlike Minecraft's ListTag.set, which throws
        // UnsupportedOperationException for a tag of another type.
        return list.set(i, tag);
    }

    @Override
    public Tag remove(int i) {
        return list.remove(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof ValueTag v && v.id() == TAG_STRING ? (String) v.value() : "";
    }

    public int getInt(int i) {
        // Any numeric element is read here, truncated to int; Minecraft's ListTag.getInt returns 0
        // unless the element is an int tag.
        return i >= 0 && i < list.size() && list.get(i) instanceof ValueTag v ? v.number().intValue() : 0;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        list.forEach(t -> copy.list.add(t.copy()));
        return copy;
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("[");
        list.forEach(t -> out.append(out.length() > 1 ? "," : "").append(t.getAsString()));
        return out.append(']').toString();
    }
}
