/* Stand-in for Minecraft's net.minecraft.nbt.NbtIo (the game can't be fetched here): only readCompressed and writeCompressed,
   which read and write real gzip'd binary NBT (a named root compound; each tag is its id byte, its name in modified UTF-8,
   then its payload, all big-endian). */
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    static final byte END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, BYTE_ARRAY = 7,
            STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            byte id = in.readByte();
            if (id != COMPOUND) throw new IOException("Root tag must be a named compound tag, found id " + id + " in " + path);
            in.readUTF(); // the root's name, empty in game files
            return (CompoundTag) readPayload(in, id, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            out.writeByte(COMPOUND);
            out.writeUTF("");
            writePayload(out, tag);
        }
    }

    /**
     * Recursion into lists and compounds has no depth limit here, while the game's accounter,
     * unlimitedHeap included, rejects nesting deeper than 512 levels.
     */
    private static Tag readPayload(DataInput in, byte id, NbtAccounter accounter) throws IOException {
        switch (id) {
            // Only payload bytes are charged (1 for a byte, 2 per string character); the game also
            // charges each tag's own object size, so its totals run higher for the same data.
            case BYTE: accounter.accountBytes(1); return new NumberTag(id, in.readByte());
            case SHORT: accounter.accountBytes(2); return new NumberTag(id, in.readShort());
            case INT: accounter.accountBytes(4); return new NumberTag(id, in.readInt());
            case LONG: accounter.accountBytes(8); return new NumberTag(id, in.readLong());
            case FLOAT: accounter.accountBytes(4); return new NumberTag(id, in.readFloat());
            case DOUBLE: accounter.accountBytes(8); return new NumberTag(id, in.readDouble());
            case BYTE_ARRAY: {
                int length = readLength(in);
                accounter.accountBytes(length);
                byte[] data = new byte[length];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case STRING: {
                String value = in.readUTF();
                accounter.accountBytes(2L * value.length());
                return StringTag.valueOf(value);
            }
            case LIST: {
                byte elementId = in.readByte();
                int length = readLength(in);
                if (elementId == END && length > 0) throw new IOException("List of end tags with " + length + " elements");
                ListTag list = new ListTag();
                for (int i = 0; i < length; i++) list.add(readPayload(in, elementId, accounter));
                return list;
            }
            case COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte entryId = in.readByte(); entryId != END; entryId = in.readByte()) {
                    String name = in.readUTF();
                    accounter.accountBytes(2L * name.length());
                    compound.put(name, readPayload(in, entryId, accounter));
                }
                return compound;
            }
            case INT_ARRAY:
            case LONG_ARRAY: {
                int length = readLength(in);
                accounter.accountBytes((id == INT_ARRAY ? 4L : 8L) * length);
                long[] values = new long[length];
                for (int i = 0; i < length; i++) values[i] = id == INT_ARRAY ? in.readInt() : in.readLong();
                return new WideArrayTag(id, values);
            }
            default:
                throw new IOException("Unknown NBT tag id " + id);
        }
    }

    private static int readLength(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) throw new IOException("Negative NBT length " + length);
        return length;
    }

    private static byte idOf(Tag tag) {
        if (tag instanceof NumberTag number) return number.id;
        if (tag instanceof ByteArrayTag) return BYTE_ARRAY;
        if (tag instanceof StringTag) return STRING;
        if (tag instanceof ListTag) return LIST;
        if (tag instanceof CompoundTag) return COMPOUND;
        if (tag instanceof WideArrayTag array) return array.id;
        throw new IllegalArgumentException("Unknown tag type " + tag);
    }

    private static void writePayload(DataOutput out, Tag tag) throws IOException {
        if (tag instanceof NumberTag number) {
            switch (number.id) {
                case BYTE -> out.writeByte(number.value.byteValue());
                case SHORT -> out.writeShort(number.value.shortValue());
                case INT -> out.writeInt(number.value.intValue());
                case LONG -> out.writeLong(number.value.longValue());
                case FLOAT -> out.writeFloat(number.value.floatValue());
                default -> out.writeDouble(number.value.doubleValue());
            }
        } else if (tag instanceof ByteArrayTag array) {
            out.writeInt(array.data.length);
            out.write(array.data);
        } else if (tag instanceof StringTag string) {
            out.writeUTF(string.value);
        } else if (tag instanceof ListTag list) {
            out.writeByte(list.elements.isEmpty() ? END : idOf(list.elements.get(0)));
            out.writeInt(list.elements.size());
            for (Tag element : list.elements) writePayload(out, element);
        } else if (tag instanceof CompoundTag compound) {
            for (Map.Entry<String, Tag> entry : compound.tags.entrySet()) {
                out.writeByte(idOf(entry.getValue()));
                out.writeUTF(entry.getKey());
                writePayload(out, entry.getValue());
            }
            out.writeByte(END);
        } else if (tag instanceof WideArrayTag array) {
            out.writeInt(array.values.length);
            for (long value : array.values) {
                if (array.id == INT_ARRAY) out.writeInt((int) value);
                else out.writeLong(value);
            }
        } else {
            throw new IllegalArgumentException("Unknown tag type " + tag);
        }
    }
}
