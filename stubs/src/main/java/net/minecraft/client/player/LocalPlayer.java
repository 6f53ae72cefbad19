// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer, written from this mod's callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The player this client controls. Its position, rotation and inventory follow the server's player
 * (ClientPacketListener copies them every client tick); containerMenu is the client copy of the open menu.
 */
public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    private final ClientRecipeBook recipeBook = new ClientRecipeBook();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    public ClientRecipeBook getRecipeBook() {
        return recipeBook;
    }

    /** Closes the open container on the server too, then here. */
    public void closeContainer() {
        if (minecraft.getConnection() != null) {
            minecraft.getConnection().sendContainerClose(containerMenu.containerId);
        }
        clientSideCloseContainer();
    }

    /** Back to the inventory menu, no screen. */
    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        minecraft.gui.setScreen(null);
    }
}
