/*
 * Bundles a flag, a block position, four integers and two lists of positions into one payload so
 * the whole set travels together. STREAM_CODEC writes and reads the eight components strictly in
 * declaration order, and the encoding and decoding sides must use that same order.
 */
package io.github.midetia.blueprint.network.construction;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BuildModeStatePayload(
        boolean active,
        BlockPos tablePos,
        int radiusX,
        int radiusZ,
        int minY,
        int maxY,
        List<BlockPos> excavatedMarkers,
        List<BlockPos> displacedMarkers
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BuildModeStatePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("mod_blueprint", "build_mode_state")
    );

    /**
     * VAR_INT uses fewer bytes for small non-negative numbers: 5 takes one byte and 300 takes two,
     * while any negative value, such as a minY below zero, takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BuildModeStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL,
            BuildModeStatePayload::active,
            BlockPos.STREAM_CODEC,
            BuildModeStatePayload::tablePos,
            ByteBufCodecs.VAR_INT,
            BuildModeStatePayload::radiusX,
            ByteBufCodecs.VAR_INT,
            BuildModeStatePayload::radiusZ,
            ByteBufCodecs.VAR_INT,
            BuildModeStatePayload::minY,
            ByteBufCodecs.VAR_INT,
            BuildModeStatePayload::maxY,
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()),
            BuildModeStatePayload::excavatedMarkers,
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()),
            BuildModeStatePayload::displacedMarkers,
            BuildModeStatePayload::new
    );

    @Override
    public CustomPacketPayload.Type<BuildModeStatePayload> type() {
        return TYPE;
    }
}
