// Stand-in for Minecraft's net.minecraft.nbt.NbtIo, written from this mod's callers.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes the binary NBT format: big-endian, a root compound named "" as
 * (id 10, name, payload), strings in modified UTF-8. The compressed forms are gzip.
 */
public final class NbtIo {
    private NbtIo() {
    }

    /** Writes gzip-compressed NBT; finishes the gzip stream but leaves the caller's stream open. */
    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(output);
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(gzip));
        write(tag, data);
        data.flush();
        // Finishing rather than closing keeps the caller's stream open; Minecraft's version closes
        // it.
        gzip.finish();
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream output = Files.newOutputStream(path)) {
            writeCompressed(tag, output);
        }
    }

    /** Reads gzip-compressed NBT; the accounter limits the decompressed bytes consumed. */
    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(input))), accounter);
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return readCompressed(input, accounter);
        }
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        tag.write(output);
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        // Each read here charges the encoded size of what it consumes, such as 4 for an int;
        // Minecraft charges estimated in-memory sizes instead, so one quota admits different data
        // in the two.
        accounter.accountBytes(1);
        byte type = input.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag, got id " + type);
        }
        readString(input, accounter);
        return (CompoundTag) readPayload(input, type, accounter);
    }

    private static Tag readPayload(DataInput input, byte type, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                accounter.accountBytes(1);
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT:
                accounter.accountBytes(2);
                return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT:
                accounter.accountBytes(4);
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                accounter.accountBytes(8);
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                accounter.accountBytes(4);
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                accounter.accountBytes(8);
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] values = new byte[readLength(input, accounter, 1)];
                input.readFully(values);
                return new ByteArrayTag(values);
            }
            case Tag.TAG_STRING:
                return StringTag.valueOf(readString(input, accounter));
            case Tag.TAG_LIST:
                return readList(input, accounter);
            case Tag.TAG_COMPOUND:
                return readCompound(input, accounter);
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[readLength(input, accounter, 4)];
                for (int i = 0; i < values.length; i++) {
                    values[i] = input.readInt();
                }
                return new IntArrayTag(values);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] values = new long[readLength(input, accounter, 8)];
                for (int i = 0; i < values.length; i++) {
                    values[i] = input.readLong();
                }
                return new LongArrayTag(values);
            }
            default:
                throw new IOException("Invalid tag id: " + type);
        }
    }

    /** Reads an array length and accounts for the whole array before it is allocated. */
    private static int readLength(DataInput input, NbtAccounter accounter, int elementSize) throws IOException {
        accounter.accountBytes(4);
        int length = input.readInt();
        if (length < 0) {
            throw new IOException("Negative array length: " + length);
        }
        accounter.accountBytes((long) length * elementSize);
        return length;
    }

    private static ListTag readList(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(1);
        byte elementType = input.readByte();
        int length = readLength(input, accounter, 0);
        if (elementType == Tag.TAG_END && length > 0) {
            throw new IOException("Missing type on ListTag");
        }
        accounter.pushDepth();
        ListTag list = new ListTag();
        for (int i = 0; i < length; i++) {
            Tag element = readPayload(input, elementType, accounter);
            if (element instanceof CompoundTag compound && ListTag.isWrapper(compound)) {
                element = compound.get("");
            }
            list.add(element);
        }
        accounter.popDepth();
        return list;
    }

    private static CompoundTag readCompound(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.pushDepth();
        CompoundTag compound = new CompoundTag();
        while (true) {
            accounter.accountBytes(1);
            byte type = input.readByte();
            if (type == Tag.TAG_END) {
                break;
            }
            String name = readString(input, accounter);
            compound.put(name, readPayload(input, type, accounter));
        }
        accounter.popDepth();
        return compound;
    }

    /** Reads a modified-UTF-8 string and accounts for its exact encoded size. */
    private static String readString(DataInput input, NbtAccounter accounter) throws IOException {
        String value = input.readUTF();
        long bytes = 2;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            bytes += c >= 1 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
        }
        accounter.accountBytes(bytes);
        return value;
    }
}
