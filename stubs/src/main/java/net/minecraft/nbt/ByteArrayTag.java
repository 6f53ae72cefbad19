// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag, written from this mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] values;

    public ByteArrayTag(byte[] values) {
        this.values = values;
    }

    public byte[] getAsByteArray() {
        return values;
    }

    public int size() {
        return values.length;
    }

    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    public ByteArrayTag copy() {
        return new ByteArrayTag(values.clone());
    }

    public void write(DataOutput output) throws IOException {
        output.writeInt(values.length);
        output.write(values);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArrayTag that && Arrays.equals(values, that.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        // Prints like [1, 2]; Minecraft prints SNBT such as [B;1B,2B].
        return Arrays.toString(values);
    }
}
