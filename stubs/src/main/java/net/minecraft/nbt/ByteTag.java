// Stand-in for Minecraft's net.minecraft.nbt.ByteTag, written from this mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Prints ByteTag[value=1]; Minecraft prints SNBT, 1b.
 */
public record ByteTag(byte value) implements NumericTag {
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    public byte getId() {
        return TAG_BYTE;
    }

    public ByteTag copy() {
        return this;
    }

    public Number box() {
        return value;
    }

    public void write(DataOutput output) throws IOException {
        output.writeByte(value);
    }
}
