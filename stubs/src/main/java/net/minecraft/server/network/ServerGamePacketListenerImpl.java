// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (own design: an in-process connection), written from this mod's callers.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * The server end of a player's connection. What the server sends is kept in an inbox the host/tests
 * read (receivedPayloads) and, when a client is attached (setClientListener), handed to it.
 */
public class ServerGamePacketListenerImpl {
    /** A client attached to this connection (the stand-in client's ClientPacketListener). */
    public interface ClientListener {
        void payload(CustomPacketPayload payload);

        void menuOpened(AbstractContainerMenu menu, Component title);

        void menuClosed(int containerId);
    }

    public final ServerPlayer player;
    private final List<CustomPacketPayload> inbox = new ArrayList<>();
    private ClientListener listener;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Moves the player within its level (a server-side correction). */
    public void teleport(double x, double y, double z, float yaw, float pitch) {
        // Sets position and rotation in place; Minecraft's teleport also sends the client a
        // position packet it must confirm.
        player.setPos(x, y, z);
        player.setYRot(yaw);
        player.setXRot(pitch);
    }

    /** A payload (already through its stream codec) arrives at the client. */
    public void receivePayload(CustomPacketPayload payload) {
        inbox.add(payload);
        if (listener != null) {
            listener.payload(payload);
        }
    }

    /** Everything received so far, oldest first; the host may clear it. */
    public List<CustomPacketPayload> receivedPayloads() {
        return inbox;
    }

    /** Attaches a client (null: none). */
    public void setClientListener(ClientListener listener) {
        this.listener = listener;
    }

    public ClientListener clientListener() {
        return listener;
    }
}
