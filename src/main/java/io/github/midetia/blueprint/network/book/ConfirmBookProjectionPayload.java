/*
 * Identifies a book and one of its blueprints by UUID, together with a hand flag, a
 * ProjectionTransform and a distance. STREAM_CODEC writes these five fields in declaration order.
 * The transform is encoded by its own codec.
 */
package io.github.midetia.blueprint.network.book;

import io.github.midetia.blueprint.data.projection.ProjectionTransform;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ConfirmBookProjectionPayload(UUID bookId, UUID blueprintId, boolean offHand, ProjectionTransform transform,
                                           double distance) implements CustomPacketPayload {
    public static final Type<ConfirmBookProjectionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "confirm_book_projection"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfirmBookProjectionPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, ConfirmBookProjectionPayload::bookId,
            UUIDUtil.STREAM_CODEC, ConfirmBookProjectionPayload::blueprintId,
            ByteBufCodecs.BOOL, ConfirmBookProjectionPayload::offHand,
            ProjectionTransform.STREAM_CODEC, ConfirmBookProjectionPayload::transform,
            ByteBufCodecs.DOUBLE, ConfirmBookProjectionPayload::distance,
            ConfirmBookProjectionPayload::new
    );

    @Override
    public Type<ConfirmBookProjectionPayload> type() {
        return TYPE;
    }
}
