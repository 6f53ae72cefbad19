// Stand-in for Minecraft's net.minecraft.world.InteractionHand, written from this mod's callers.
package net.minecraft.world;

/** The hand a player uses. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
