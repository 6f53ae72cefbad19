/*
 * Names a book and a blueprint by UUID and carries nothing else. STREAM_CODEC writes the two ids
 * in order, bookId first, and decodes them back into a new record.
 */
package io.github.midetia.blueprint.network.book;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RequestBookProjectionPayload(UUID bookId, UUID blueprintId) implements CustomPacketPayload {
    public static final Type<RequestBookProjectionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "request_book_projection"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestBookProjectionPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, RequestBookProjectionPayload::bookId,
            UUIDUtil.STREAM_CODEC, RequestBookProjectionPayload::blueprintId,
            RequestBookProjectionPayload::new
    );

    @Override
    public Type<RequestBookProjectionPayload> type() {
        return TYPE;
    }
}
