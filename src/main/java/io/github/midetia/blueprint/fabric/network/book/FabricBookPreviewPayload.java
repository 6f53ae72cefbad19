/*
 * Pairs a book identifier and a blueprint identifier with an off-hand flag in one payload, which
 * STREAM_CODEC encodes in declaration order.
 */
package io.github.midetia.blueprint.fabric.network.book;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FabricBookPreviewPayload(
    UUID bookId,
    UUID blueprintId,
    boolean offHand
) implements CustomPacketPayload {
    public static final Type<FabricBookPreviewPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("mod_blueprint", "fabric_book_preview")
    );

    /**
     * This field order fixes the wire layout: two sixteen-byte UUIDs and then one boolean byte, 33
     * bytes in all. Reordering these entries changes what the other side reads.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FabricBookPreviewPayload> STREAM_CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC,
        FabricBookPreviewPayload::bookId,
        UUIDUtil.STREAM_CODEC,
        FabricBookPreviewPayload::blueprintId,
        ByteBufCodecs.BOOL,
        FabricBookPreviewPayload::offHand,
        FabricBookPreviewPayload::new
    );

    @Override
    public Type<FabricBookPreviewPayload> type() {
        return TYPE;
    }
}
