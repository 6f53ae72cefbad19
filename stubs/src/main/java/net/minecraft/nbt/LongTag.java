// Stand-in for Minecraft's net.minecraft.nbt.LongTag, written from this mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Prints LongTag[value=1]; Minecraft prints SNBT, 1L.
 */
public record LongTag(long value) implements NumericTag {
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    public byte getId() {
        return TAG_LONG;
    }

    public LongTag copy() {
        return this;
    }

    public Number box() {
        return value;
    }

    public void write(DataOutput output) throws IOException {
        output.writeLong(value);
    }
}
