// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry (own host-facing design), written from this mod's callers.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Keeps every registered payload type with its StreamCodec, direction and server handler, and moves
 * payloads between the server and the (stand-in) client:
 * <ul>
 * <li>{@link #setServer} -- the host sets the running server (PacketDistributor.sendToAllPlayers uses it).</li>
 * <li>{@link #sendToClient} -- S2C: the payload is written (type id + codec) into a RegistryFriendlyByteBuf,
 *     read back, and the decoded copy is appended to {@code player.connection}'s inbox.</li>
 * <li>{@link #sendToServer} -- C2S: the host names the sending player explicitly; the payload is written and
 *     read back the same way and the registered server handler runs at once (the host is single-threaded,
 *     so "on the server thread" is the caller's thread) with a context whose player() is the sender.</li>
 * </ul>
 * Codec limits therefore hold, and a decode failure or unread trailing bytes throw like a broken packet.
 */
public final class NetworkRegistry {
    /**
     * version is stored but never compared here, unlike NeoForge, which checks it against the
     * other side.
     */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, String version, boolean toServer,
            IPayloadHandler<T> serverHandler) {
    }

    private record Context(Player player) implements IPayloadContext {
    }

    private static final Map<Identifier, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();
    private static MinecraftServer server;

    private NetworkRegistry() {
    }

    static synchronized void add(Registration<?> registration) {
        Identifier id = registration.type().id();
        if (REGISTRATIONS.containsKey(id)) {
            throw new IllegalStateException("Payload type registered twice: " + id);
        }
        REGISTRATIONS.put(id, registration);
    }

    public static synchronized Registration<?> get(Identifier id) {
        return REGISTRATIONS.get(id);
    }

    public static synchronized Collection<Registration<?>> registrations() {
        return Collections.unmodifiableCollection(REGISTRATIONS.values());
    }

    public static void setServer(MinecraftServer running) {
        server = running;
    }

    public static MinecraftServer getServer() {
        if (server == null) {
            throw new IllegalStateException("No server set (NetworkRegistry.setServer)");
        }
        return server;
    }

    /** Server to client: encode, decode, and put the decoded copy into the player's connection inbox. */
    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = transfer(player, payload, false);
        player.connection.receivePayload(received);
    }

    /** Client to server: encode, decode, and run the server handler with sender as context player. */
    public static void sendToServer(ServerPlayer sender, CustomPacketPayload payload) {
        CustomPacketPayload received = transfer(sender, payload, true);
        handle(registration(received.type().id(), true), received, sender);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(Registration<T> registration, CustomPacketPayload payload, ServerPlayer sender) {
        registration.serverHandler().handle((T) payload, new Context(sender));
    }

    private static Registration<?> registration(Identifier id, boolean toServer) {
        Registration<?> registration = get(id);
        if (registration == null) {
            throw new IllegalStateException("Unregistered payload type: " + id);
        }
        if (registration.toServer() != toServer) {
            throw new IllegalStateException("Payload " + id + " is not registered for " + (toServer ? "client-to-server" : "server-to-client"));
        }
        return registration;
    }

    private static CustomPacketPayload transfer(ServerPlayer player, CustomPacketPayload payload, boolean toServer) {
        Registration<?> registration = registration(payload.type().id(), toServer);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
        try {
            Identifier.STREAM_CODEC.encode(buf, payload.type().id());
            encode(registration, buf, payload);
            Identifier id = Identifier.STREAM_CODEC.decode(buf);
            CustomPacketPayload decoded = registration(id, toServer).codec().decode(buf);
            if (buf.readableBytes() != 0) {
                throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " unread bytes");
            }
            return decoded;
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void encode(Registration<T> registration, RegistryFriendlyByteBuf buf, CustomPacketPayload payload) {
        registration.codec().encode(buf, (T) payload);
    }
}
