/*
 * Bundles a book identifier, a blueprint identifier, an off-hand flag, a ProjectionTransform and a
 * distance into one payload. STREAM_CODEC writes the fields in declaration order and hands the
 * transform to ProjectionTransform.STREAM_CODEC. It reads them back in the same order through the
 * canonical constructor.
 */
package io.github.midetia.blueprint.fabric.network.book;

import io.github.midetia.blueprint.data.projection.ProjectionTransform;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FabricBookConfirmProjectionPayload(
    UUID bookId,
    UUID blueprintId,
    boolean offHand,
    ProjectionTransform transform,
    double distance
) implements CustomPacketPayload {
    public static final Type<FabricBookConfirmProjectionPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("mod_blueprint", "fabric_book_confirm_projection")
    );

    /**
     * The distance goes out as a full eight-byte double with no bounds applied here, so any value,
     * NaN or infinity included, passes through unchanged. The boolean takes one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FabricBookConfirmProjectionPayload> STREAM_CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC,
        FabricBookConfirmProjectionPayload::bookId,
        UUIDUtil.STREAM_CODEC,
        FabricBookConfirmProjectionPayload::blueprintId,
        ByteBufCodecs.BOOL,
        FabricBookConfirmProjectionPayload::offHand,
        ProjectionTransform.STREAM_CODEC,
        FabricBookConfirmProjectionPayload::transform,
        ByteBufCodecs.DOUBLE,
        FabricBookConfirmProjectionPayload::distance,
        FabricBookConfirmProjectionPayload::new
    );

    @Override
    public Type<FabricBookConfirmProjectionPayload> type() {
        return TYPE;
    }
}
