// Stand-in for Minecraft's net.minecraft.client.player.RemotePlayer, written from this mod's callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

/** Another player's body on this client (the caller gives it an id and adds it with ClientLevel.addEntity). */
public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
