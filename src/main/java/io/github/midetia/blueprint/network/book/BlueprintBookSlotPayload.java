/*
 * Asks the server to swap the cursor stack with one slot of the book named by bookId.
 * carriedBlueprintId is only read in creative mode, where the server rebuilds the carried stack
 * from it. EMPTY_BLUEPRINT_ID marks an empty cursor. The codec does not range-check slot, because
 * the server checks it against SLOT_COUNT.
 */
package io.github.midetia.blueprint.network.book;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BlueprintBookSlotPayload(UUID bookId, int slot, UUID carriedBlueprintId) implements CustomPacketPayload {
    public static final UUID EMPTY_BLUEPRINT_ID = new UUID(0L, 0L);
    public static final Type<BlueprintBookSlotPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "blueprint_book_slot"));
    /**
     * Fields are written in declaration order: book id, slot as a VarInt, then the carried id.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintBookSlotPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC,
            BlueprintBookSlotPayload::bookId,
            ByteBufCodecs.VAR_INT,
            BlueprintBookSlotPayload::slot,
            UUIDUtil.STREAM_CODEC,
            BlueprintBookSlotPayload::carriedBlueprintId,
            BlueprintBookSlotPayload::new
    );

    @Override
    public Type<BlueprintBookSlotPayload> type() {
        return TYPE;
    }
}
