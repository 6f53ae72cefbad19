// Stand-in for NeoForge's net.neoforged.neoforge.client.network.ClientPacketDistributor, written from this mod's callers.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client to server: through the connection, i.e. NetworkRegistry.sendToServer with the connected ServerPlayer as sender. */
public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Not connected to a server (Minecraft.connect)");
        }
        connection.send(payload);
        for (CustomPacketPayload next : more) {
            connection.send(next);
        }
    }
}
