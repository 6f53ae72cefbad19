// Stand-in for Minecraft's net.minecraft.world.inventory.MenuConstructor, written from this mod's callers.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** Builds a server-side menu for a player; SimpleMenuProvider takes one as a lambda. */
@FunctionalInterface
public interface MenuConstructor {
    AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);
}
