/*
 * Carries two optional block positions in one custom payload under the mod_blueprint namespace,
 * and either or both may be absent. The codec writes each one as a presence flag followed by the
 * position. The compact constructor replaces any present position with an immutable copy before
 * the record stores it.
 */
package io.github.midetia.blueprint.network.capture;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CaptureSelectionPayload(
        Optional<BlockPos> first,
        Optional<BlockPos> second
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CaptureSelectionPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("mod_blueprint", "capture_selection")
    );

    /**
     * first is written before second and is read back in the same order, so both sides must agree
     * on this field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CaptureSelectionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.optional(BlockPos.STREAM_CODEC),
            CaptureSelectionPayload::first,
            ByteBufCodecs.optional(BlockPos.STREAM_CODEC),
            CaptureSelectionPayload::second,
            CaptureSelectionPayload::new
    );

    // Store immutable copies so mutable positions can't change after construction.
    public CaptureSelectionPayload {
        // An empty Optional stays empty, while a null Optional argument throws a
        // NullPointerException at this call.
        first = first.map(BlockPos::immutable);
        second = second.map(BlockPos::immutable);
    }

    @Override
    public CustomPacketPayload.Type<CaptureSelectionPayload> type() {
        return TYPE;
    }
}
