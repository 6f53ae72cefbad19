// Stand-in for NeoForge's net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent, written from this mod's callers.
package net.neoforged.neoforge.client.network.event;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.network.ClientPayloadHandlers;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Mod bus, once, after RegisterPayloadHandlersEvent: client handlers for server-to-client payloads. */
public class RegisterClientPayloadHandlersEvent extends Event {
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        ClientPayloadHandlers.register(type, handler);
    }
}
