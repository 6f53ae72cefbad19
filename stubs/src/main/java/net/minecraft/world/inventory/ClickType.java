// Stand-in for Minecraft's net.minecraft.world.inventory.ClickType, written from this mod's callers.
package net.minecraft.world.inventory;

/** The kinds of slot clicks AbstractContainerMenu.clicked handles. */
public enum ClickType {
    /** Left (button 0) or right (button 1) click: pick up, place or swap with the carried stack. */
    PICKUP,
    /** Shift-click: runs the menu's quickMoveStack. */
    QUICK_MOVE,
    /** Number key: swaps the slot with hotbar slot {@code button} (0-8). */
    SWAP,
    /** Drop key: throws one item (button 0) or the whole stack (button 1) from the slot. */
    THROW,
    /** Double-click: gathers matching items from all slots onto the carried stack. */
    PICKUP_ALL
}
