// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar, written from this mod's callers.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers payload types (with their codec and server handler) of one network version into NetworkRegistry. */
public class PayloadRegistrar {
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    /** Client-to-server payload; the handler runs on the server with the sender as context player. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.add(new NetworkRegistry.Registration<>(type, codec, version, true, handler));
        return this;
    }

    /** Server-to-client payload; its client handler is registered by the client side (later). */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        NetworkRegistry.add(new NetworkRegistry.Registration<>(type, codec, version, false, null));
        return this;
    }
}
