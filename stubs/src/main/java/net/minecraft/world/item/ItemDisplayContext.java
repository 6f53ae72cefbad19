// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext, written from this mod's callers (added by H8 for the client renderers).
package net.minecraft.world.item;

/** Where an item model is shown; FIXED is a framed/placed display. */
public enum ItemDisplayContext {
    /**
     * Minecraft has more contexts.
     */
    FIXED
}
