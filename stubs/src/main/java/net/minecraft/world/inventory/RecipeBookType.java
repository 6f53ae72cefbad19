// Stand-in for Minecraft's net.minecraft.world.inventory.RecipeBookType, written from this mod's callers.
package net.minecraft.world.inventory;

/** The recipe books a menu can show (InventoryMenu: CRAFTING). */
public enum RecipeBookType {
    CRAFTING,
    FURNACE,
    BLAST_FURNACE,
    SMOKER
}
