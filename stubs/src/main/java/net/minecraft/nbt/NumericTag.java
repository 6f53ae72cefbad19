// Stand-in for Minecraft's net.minecraft.nbt.NumericTag, written from this mod's callers.
package net.minecraft.nbt;

/** A numeric NBT value (byte, short, int, long, float, double). */
public interface NumericTag extends Tag {
    /**
     * Minecraft's interface also has typed getters; this has only box().
     */
    Number box();
}
