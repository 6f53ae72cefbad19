// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu, written from this mod's callers.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The menu a player always has open when no other menu is: menu slots 0-26 are the main inventory
 * (inventory indices 9-35), 27-35 the hotbar (inventory indices 0-8). Container id 0, no menu type.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public static final int CONTAINER_ID = 0;
    public static final int HOTBAR_START = 27;
    public static final int SLOT_COUNT = 36;

    /**
     * Only the 36 storage slots, unlike Minecraft, whose inventory menu also has crafting, armor
     * and offhand slots, with main 9-35 and hotbar 36-44.
     */
    public InventoryMenu(Inventory inventory) {
        super(null, CONTAINER_ID);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, 9 + column + row * 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }
    }

    /** Which recipe book the inventory screen shows. */
    public RecipeBookType getRecipeBookType() {
        return RecipeBookType.CRAFTING;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /** Main inventory to hotbar and back. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        boolean moved = index < HOTBAR_START
                ? moveItemStackTo(stack, HOTBAR_START, SLOT_COUNT, false)
                : moveItemStackTo(stack, 0, HOTBAR_START, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }
}
