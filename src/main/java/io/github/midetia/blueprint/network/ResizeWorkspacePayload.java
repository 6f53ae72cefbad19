/*
 * Network payload carrying three integers, width, length and terrain layers, each sent as a VarInt
 * in that order.
 */
package io.github.midetia.blueprint.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ResizeWorkspacePayload(int width, int length, int terrainLayers) implements CustomPacketPayload {

    public static final Type<ResizeWorkspacePayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "resize_workspace"));

    /**
     * No range check is made here; a VarInt takes fewer bytes for small non-negative values, while
     * a negative number always takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResizeWorkspacePayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            ResizeWorkspacePayload::width,
            ByteBufCodecs.VAR_INT,
            ResizeWorkspacePayload::length,
            ByteBufCodecs.VAR_INT,
            ResizeWorkspacePayload::terrainLayers,
            ResizeWorkspacePayload::new
        );

    @Override
    public Type<ResizeWorkspacePayload> type() {
        return TYPE;
    }
}
