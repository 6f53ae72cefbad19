// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounterException, written from this mod's callers.
package net.minecraft.nbt;

/** Thrown when reading NBT goes over the byte quota or the nesting limit. */
public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
