/*
 * Holds a book identifier, a slot number and a carried blueprint identifier as one payload.
 * STREAM_CODEC writes them in that order: a full UUID, a VarInt slot, then a second full UUID.
 */
package io.github.midetia.blueprint.fabric.network.book;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FabricBlueprintBookSlotPayload(
    UUID bookId,
    int slot,
    UUID carriedBlueprintId
) implements CustomPacketPayload {
    public static final UUID EMPTY_BLUEPRINT_ID = new UUID(0L, 0L);
    public static final Type<FabricBlueprintBookSlotPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("mod_blueprint", "fabric_blueprint_book_slot")
    );

    /**
     * No range is applied to slot here, so any int round-trips. Negative values take five VarInt
     * bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FabricBlueprintBookSlotPayload> STREAM_CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC,
        FabricBlueprintBookSlotPayload::bookId,
        ByteBufCodecs.VAR_INT,
        FabricBlueprintBookSlotPayload::slot,
        UUIDUtil.STREAM_CODEC,
        FabricBlueprintBookSlotPayload::carriedBlueprintId,
        FabricBlueprintBookSlotPayload::new
    );

    @Override
    public Type<FabricBlueprintBookSlotPayload> type() {
        return TYPE;
    }
}
