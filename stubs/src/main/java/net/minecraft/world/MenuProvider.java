// Stand-in for Minecraft's net.minecraft.world.MenuProvider, written from this mod's callers.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Something a player can open a menu on: builds the menu and names its window. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
