// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor, written from this mod's callers.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Sends server-to-client payloads through NetworkRegistry (encoded and decoded with their codec). */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload next : more) {
            NetworkRegistry.sendToClient(player, next);
        }
    }

    /** Every player in the server set with NetworkRegistry.setServer. */
    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        // Needs NetworkRegistry.setServer first, unlike NeoForge, which looks up the current
        // server itself.
        for (ServerPlayer player : java.util.List.copyOf(NetworkRegistry.getServer().getPlayerList().getPlayers())) {
            sendToPlayer(player, payload, more);
        }
    }
}
