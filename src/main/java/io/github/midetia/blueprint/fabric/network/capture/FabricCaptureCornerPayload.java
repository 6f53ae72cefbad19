/*
 * Carries one block position as a payload, encoded through BlockPos.STREAM_CODEC.
 */
package io.github.midetia.blueprint.fabric.network.capture;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FabricCaptureCornerPayload(BlockPos position) implements CustomPacketPayload {
    public static final Type<FabricCaptureCornerPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("mod_blueprint", "capture_corner")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, FabricCaptureCornerPayload> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC,
        FabricCaptureCornerPayload::position,
        FabricCaptureCornerPayload::new
    );

    /**
     * immutable() turns a mutable position into a fixed BlockPos, so a caller that reuses a
     * MutableBlockPos cannot change the payload after construction. A null position throws here.
     */
    public FabricCaptureCornerPayload {
        position = position.immutable();
    }

    @Override
    public Type<FabricCaptureCornerPayload> type() {
        return TYPE;
    }
}
