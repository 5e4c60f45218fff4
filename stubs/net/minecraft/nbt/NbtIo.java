// Stand-in for Minecraft's NbtIo: NBT compounds to bytes and back, in the game's binary layout.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        // Only the compound's body goes out here; Minecraft's NbtIo.write puts the compound type
        // id and an empty name ahead of it, and read expects them, so bytes do not cross between
        // the two.
        writeBody(tag, out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return (CompoundTag) readBody(Tag.TAG_COMPOUND, in);
    }

    private static void writeBody(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof CompoundTag c) {
            for (String key : c.getAllKeys()) {
                Tag t = c.get(key);
                out.writeByte(t.getId());
                out.writeUTF(key);
                writeBody(t, out);
            }
            out.writeByte(Tag.TAG_END);
        } else if (tag instanceof ListTag l) {
            out.writeByte(l.getElementType());
            out.writeInt(l.size());
            for (Tag t : l) writeBody(t, out);
        } else {
            Object v = ((ValueTag) tag).value();
            switch (tag.getId()) {
                case Tag.TAG_BYTE -> out.writeByte((Byte) v);
                case Tag.TAG_SHORT -> out.writeShort((Short) v);
                case Tag.TAG_INT -> out.writeInt((Integer) v);
                case Tag.TAG_LONG -> out.writeLong((Long) v);
                case Tag.TAG_FLOAT -> out.writeFloat((Float) v);
                case Tag.TAG_DOUBLE -> out.writeDouble((Double) v);
                case Tag.TAG_STRING -> out.writeUTF((String) v);
                case Tag.TAG_INT_ARRAY -> {
                    int[] a = (int[]) v;
                    out.writeInt(a.length);
                    for (int i : a) out.writeInt(i);
                }
                case Tag.TAG_LONG_ARRAY -> {
                    long[] a = (long[]) v;
                    out.writeInt(a.length);
                    for (long i : a) out.writeLong(i);
                }
                // Byte-array tags (TAG_BYTE_ARRAY) land here and fail with IOException in this
                // stub, while Minecraft reads and writes them.
                default -> throw new IOException("Unknown tag type " + tag.getId());
            }
        }
    }

    private static Tag readBody(byte id, DataInput in) throws IOException {
        switch (id) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    c.put(key, readBody(t, in));
                }
                return c;
            }
            case Tag.TAG_LIST -> {
                byte type = in.readByte();
                int n = in.readInt();
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(readBody(type, in));
                return l;
            }
            case Tag.TAG_BYTE -> {
                return new ValueTag(id, in.readByte());
            }
            case Tag.TAG_SHORT -> {
                return new ValueTag(id, in.readShort());
            }
            case Tag.TAG_INT -> {
                return new ValueTag(id, in.readInt());
            }
            case Tag.TAG_LONG -> {
                return new ValueTag(id, in.readLong());
            }
            case Tag.TAG_FLOAT -> {
                return new ValueTag(id, in.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                return new ValueTag(id, in.readDouble());
            }
            case Tag.TAG_STRING -> {
                return new ValueTag(id, in.readUTF());
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new ValueTag(id, a);
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new ValueTag(id, a);
            }
            default -> throw new IOException("Unknown tag type " + id);
        }
    }
}
