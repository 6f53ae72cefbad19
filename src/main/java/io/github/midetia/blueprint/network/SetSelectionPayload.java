/*
 * Network payload naming which selection corner to set and at which block position; the corner is
 * sent as one boolean followed by the encoded position.
 */
package io.github.midetia.blueprint.network;

import io.github.midetia.blueprint.data.blueprint.SelectionCorner;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SetSelectionPayload(SelectionCorner corner, BlockPos position) implements CustomPacketPayload {

    public static final Type<SetSelectionPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "set_selection"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetSelectionPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.BOOL,
            payload -> payload.corner() == SelectionCorner.FIRST,
            BlockPos.STREAM_CODEC,
            SetSelectionPayload::position,
            (first, position) -> new SetSelectionPayload(first ? SelectionCorner.FIRST : SelectionCorner.SECOND, position)
        );

    public SetSelectionPayload {
        // Copies a mutable position, so later changes to the caller's object do not alter the
        // payload; a null position throws here.
        position = position.immutable();
    }

    @Override
    public Type<SetSelectionPayload> type() {
        return TYPE;
    }
}
