/*
 * Carries three integer radii, one for each axis, as a single payload.
 */
package io.github.midetia.blueprint.network.construction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record MasterTableRegionPayload(
        int radiusX,
        int radiusY,
        int radiusZ
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MasterTableRegionPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("mod_blueprint", "master_table_region")
    );

    /**
     * Each radius is a VarInt, written in X, Y, Z order, and values up to 127 fit in one byte. For
     * example, radii 4, 3, 4 encode as three bytes, while a negative radius takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MasterTableRegionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            MasterTableRegionPayload::radiusX,
            ByteBufCodecs.VAR_INT,
            MasterTableRegionPayload::radiusY,
            ByteBufCodecs.VAR_INT,
            MasterTableRegionPayload::radiusZ,
            MasterTableRegionPayload::new
    );

    @Override
    public CustomPacketPayload.Type<MasterTableRegionPayload> type() {
        return TYPE;
    }
}
