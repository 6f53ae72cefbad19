// Stand-in helper (own design) behind NeoForge's client payload handling: handlers by payload type, written for this mod's callers.
package net.neoforged.neoforge.client.network;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The client handlers registered through RegisterClientPayloadHandlersEvent, one per server-to-client payload type. */
public final class ClientPayloadHandlers {
    private static final Map<Identifier, IPayloadHandler<?>> HANDLERS = new HashMap<>();

    private ClientPayloadHandlers() {
    }

    public static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        Identifier id = type.id();
        NetworkRegistry.Registration<?> registration = NetworkRegistry.get(id);
        if (registration == null || registration.toServer()) {
            throw new IllegalStateException("Client handler for " + id + ", which is not a registered server-to-client payload");
        }
        if (HANDLERS.putIfAbsent(id, handler) != null) {
            throw new IllegalStateException("Client handler for " + id + " registered twice");
        }
    }

    /** Runs the client handler of the payload's type; a payload without one is an error (as a real client would disconnect). */
    @SuppressWarnings("unchecked")
    public static void handle(CustomPacketPayload payload, IPayloadContext context) {
        IPayloadHandler<CustomPacketPayload> handler;
        synchronized (ClientPayloadHandlers.class) {
            handler = (IPayloadHandler<CustomPacketPayload>) HANDLERS.get(payload.type().id());
        }
        if (handler == null) {
            throw new IllegalStateException("No client handler for payload " + payload.type().id());
        }
        handler.handle(payload, context);
    }
}
