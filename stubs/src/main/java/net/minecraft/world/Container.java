// Stand-in for Minecraft's net.minecraft.world.Container, written from this mod's callers.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Numbered item slots. */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** Takes up to {@code amount} items out of the slot; EMPTY if there is nothing. */
    ItemStack removeItem(int slot, int amount);

    void setChanged();

    void clearContent();

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) {
            if (!getItem(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Takes the whole slot out without telling anyone. */
    default ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    default int getMaxStackSize() {
        return 99;
    }

    /**
     * Always true in this stub; Minecraft's Container leaves this check to each implementer.
     */
    default boolean stillValid(Player player) {
        return true;
    }

    /** A menu over this container opened for the player. */
    default void startOpen(Player player) {
    }

    /** That menu closed. */
    default void stopOpen(Player player) {
    }
}
