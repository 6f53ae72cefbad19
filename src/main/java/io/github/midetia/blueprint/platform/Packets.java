/*
 * Wraps one Forge SimpleChannel. register binds a payload class to a codec, a direction and a
 * handler, and the send methods route payloads to the server, to one player or to all players.
 * Both sides accept only a peer whose version string is equal to VERSION.
 */
package io.github.midetia.blueprint.platform;

import io.netty.handler.codec.DecoderException;

import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Packets {
    private static final String VERSION = "printoria-forge-1";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mod_blueprint", "main"), () -> VERSION, VERSION::equals, VERSION::equals);
    /**
     * Ids are handed out in call order, so client and server must register the same types in the
     * same order for the ids to agree.
     */
    private static int nextId;

    private Packets() {}

    public static <T extends ModPayload> void register(Class<T> type, StreamCodec<FriendlyByteBuf, T> codec,
            NetworkDirection direction, BiConsumer<T, PayloadContext> handler) {
        CHANNEL.messageBuilder(type, nextId++, direction)
                .encoder((v, b) -> codec.encode(b, v))
                .decoder(b -> {
                    T value = codec.decode(b);
                    // Leftover bytes mean the codec read less than was written, so the message is
                    // rejected rather than half-decoded.
                    if (b.readableBytes() != 0) throw new DecoderException("trailing payload bytes");
                    return value;
                })
                .consumerMainThread((value, ctx) -> {
                    // The handler runs on the main thread, and the context carries the sender
                    // taken from Forge's network context.
                    handler.accept(value, new PayloadContext(ctx.get().getSender()));
                    // This is reached only after the handler returns without throwing.
                    ctx.get().setPacketHandled(true);
                })
                .add();
    }

    public static void sendToServer(ModPayload packet) {
        CHANNEL.sendToServer(packet);
    }

    public static void sendToPlayer(ServerPlayer player, ModPayload packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToAllPlayers(ModPayload packet) {
        CHANNEL.send(PacketDistributor.ALL.noArg(), packet);
    }
}
