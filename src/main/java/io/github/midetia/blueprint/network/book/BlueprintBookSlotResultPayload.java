/*
 * Sent by the server after a swap succeeds, naming the book and slot, and carrying the stack that
 * moved from that slot onto the cursor. The client can use it to show the new cursor stack for
 * that book.
 */
package io.github.midetia.blueprint.network.book;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record BlueprintBookSlotResultPayload(UUID bookId, int slot, ItemStack carried) implements CustomPacketPayload {
    public static final Type<BlueprintBookSlotResultPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "blueprint_book_slot_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintBookSlotResultPayload> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC,
                    BlueprintBookSlotResultPayload::bookId,
                    ByteBufCodecs.VAR_INT,
                    BlueprintBookSlotResultPayload::slot,
                    ItemStack.OPTIONAL_STREAM_CODEC,
                    BlueprintBookSlotResultPayload::carried,
                    BlueprintBookSlotResultPayload::new
            );

    @Override
    public Type<BlueprintBookSlotResultPayload> type() {
        return TYPE;
    }
}
