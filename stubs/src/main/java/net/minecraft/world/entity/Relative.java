// Stand-in for Minecraft's net.minecraft.world.entity.Relative, written from this mod's callers.
package net.minecraft.world.entity;

/** Teleport coordinates given relative to the current ones. */
public enum Relative {
    /**
     * Lacks Minecraft's delta and rotate-delta members.
     */
    X, Y, Z, Y_ROT, X_ROT
}
