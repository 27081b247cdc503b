// Stand-in for net.minecraft.nbt.NbtIo: binary form of a CompoundTag.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        // Only the payload is written; Minecraft first writes the compound's type byte and an
        // empty name, which read here does not expect.
        writePayload(tag, out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return (CompoundTag) readPayload(Tag.TAG_COMPOUND, in);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag.m_7060_()) {
            case Tag.TAG_BYTE -> out.writeByte(((NumericTag) tag).m_7063_());
            case Tag.TAG_INT -> out.writeInt(((NumericTag) tag).m_7047_());
            case Tag.TAG_LONG -> out.writeLong(((NumericTag) tag).m_7046_());
            case Tag.TAG_FLOAT -> out.writeFloat(((NumericTag) tag).m_7057_());
            case Tag.TAG_DOUBLE -> out.writeDouble(((NumericTag) tag).m_7061_());
            case Tag.TAG_STRING -> out.writeUTF(tag.m_7916_());
            case Tag.TAG_INT_ARRAY -> {
                int[] data = ((IntArrayTag) tag).m_128648_();
                out.writeInt(data.length);
                for (int v : data) {
                    out.writeInt(v);
                }
            }
            case Tag.TAG_LIST -> {
                ListTag list = (ListTag) tag;
                out.writeByte(list.m_7264_());
                out.writeInt(list.size());
                for (Tag element : list) {
                    writePayload(element, out);
                }
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = (CompoundTag) tag;
                for (String key : compound.m_128431_()) {
                    Tag value = compound.m_128423_(key);
                    out.writeByte(value.m_7060_());
                    out.writeUTF(key);
                    writePayload(value, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            // Any type without a case here fails; Minecraft's NBT writer handles every tag type.
            default -> throw new IOException("Unsupported tag type " + tag.m_7060_());
        }
    }

    private static Tag readPayload(int type, DataInput in) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE:
                return new NumericTag(Tag.TAG_BYTE, in.readByte());
            case Tag.TAG_INT:
                return new NumericTag(Tag.TAG_INT, in.readInt());
            case Tag.TAG_LONG:
                return new NumericTag(Tag.TAG_LONG, in.readLong());
            case Tag.TAG_FLOAT:
                return new NumericTag(Tag.TAG_FLOAT, in.readFloat());
            case Tag.TAG_DOUBLE:
                return new NumericTag(Tag.TAG_DOUBLE, in.readDouble());
            case Tag.TAG_STRING:
                return StringTag.m_129297_(in.readUTF());
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[in.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readInt();
                }
                return new IntArrayTag(data);
            }
            case Tag.TAG_LIST: {
                int elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(elementType, in));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (int id = in.readByte(); id != Tag.TAG_END; id = in.readByte()) {
                    String key = in.readUTF();
                    compound.m_128365_(key, readPayload(id, in));
                }
                return compound;
            }
            default:
                throw new IOException("Unsupported tag type " + type);
        }
    }
}
