// Stand-in for Minecraft's net.minecraft.nbt.ShortTag, written from this mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {
    public static ShortTag valueOf(short value) {
        // Creates a new tag on every call; Minecraft's valueOf hands back shared cached instances
        // for small values, so identity comparisons can differ.
        return new ShortTag(value);
    }

    public byte getId() {
        return TAG_SHORT;
    }

    public ShortTag copy() {
        return this;
    }

    public Number box() {
        return value;
    }

    public void write(DataOutput output) throws IOException {
        output.writeShort(value);
    }
}
