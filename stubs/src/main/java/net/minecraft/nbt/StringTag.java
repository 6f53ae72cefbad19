// Stand-in for Minecraft's net.minecraft.nbt.StringTag, written from this mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/** A string, stored as modified UTF-8 with a two-byte length. */
public record StringTag(String value) implements Tag {
    /**
     * Record toString gives StringTag[value=x], not quoted SNBT.
     */
    public StringTag {
        Objects.requireNonNull(value);
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    public byte getId() {
        return TAG_STRING;
    }

    public StringTag copy() {
        return this;
    }

    public void write(DataOutput output) throws IOException {
        output.writeUTF(value);
    }
}
