// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen, written from this mod's callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/** The survival inventory: the player's own InventoryMenu, 176x166. Closing it does not close a container. */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"), 176, 166);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(null);
    }
}
