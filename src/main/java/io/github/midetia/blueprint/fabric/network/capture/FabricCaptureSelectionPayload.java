/*
 * Carries two optional block positions as one payload. Each position is written after a presence
 * flag, and only when it is set.
 */
package io.github.midetia.blueprint.fabric.network.capture;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FabricCaptureSelectionPayload(
    Optional<BlockPos> first,
    Optional<BlockPos> second
) implements CustomPacketPayload {
    public static final Type<FabricCaptureSelectionPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("mod_blueprint", "capture_selection")
    );

    /**
     * ByteBufCodecs.optional writes a boolean first. An empty side costs one byte, and a present
     * side adds the eight-byte packed position after that flag.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FabricCaptureSelectionPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.optional(BlockPos.STREAM_CODEC),
        FabricCaptureSelectionPayload::first,
        ByteBufCodecs.optional(BlockPos.STREAM_CODEC),
        FabricCaptureSelectionPayload::second,
        FabricCaptureSelectionPayload::new
    );

    /**
     * Each present position is copied to an immutable BlockPos and an empty Optional stays empty,
     * but a null Optional throws.
     */
    public FabricCaptureSelectionPayload {
        first = first.map(BlockPos::immutable);
        second = second.map(BlockPos::immutable);
    }

    @Override
    public Type<FabricCaptureSelectionPayload> type() {
        return TYPE;
    }
}
