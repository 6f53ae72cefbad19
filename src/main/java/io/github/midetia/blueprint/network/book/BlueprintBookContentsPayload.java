/*
 * Carries one blueprint book's contents from server to client: the book id plus one Entry for each
 * slot that holds a blueprint known to the server. Each Entry has the blueprint's name and
 * bounding size, along with a capped snapshot of its blocks and entities. STREAM_CODEC writes the
 * book id first, then the entry list. The per-entry caps of 768 blocks and 64 entities equal the
 * limits BlueprintBookNetworkService applies while building entries. The truncated flag tells the
 * receiver that something was cut.
 */
package io.github.midetia.blueprint.network.book;

import io.github.midetia.blueprint.book.BlueprintBookService;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BlueprintBookContentsPayload(UUID bookId, List<Entry> entries) implements CustomPacketPayload {
    public static final Type<BlueprintBookContentsPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "blueprint_book_contents"));
    /**
     * The list codec fills an ArrayList when decoding, and List::copyOf then makes it immutable.
     * Encoding wraps the record's list back into an ArrayList. A decoded count above
     * BlueprintBookService.SLOT_COUNT is rejected rather than read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintBookContentsPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC,
            BlueprintBookContentsPayload::bookId,
            Entry.STREAM_CODEC.apply(ByteBufCodecs.collection(ArrayList::new, BlueprintBookService.SLOT_COUNT)).map(List::copyOf, ArrayList::new),
            BlueprintBookContentsPayload::entries,
            BlueprintBookContentsPayload::new
    );

    @Override
    public Type<BlueprintBookContentsPayload> type() {
        return TYPE;
    }

    /**
     * The slot is the index of the stack inside the book. Width, height and length are the
     * structure's size. Each block pairs a packed relative position with a block state id.
     */
    public record Entry(
            int slot,
            UUID blueprintId,
            String name,
            int width,
            int height,
            int length,
            List<WorkbenchBlueprintDetailPayload.SnapshotBlock> blocks,
            List<WorkbenchBlueprintDetailPayload.SnapshotEntity> entities,
            boolean truncated
    ) {
        /**
         * The name codec allows at most 64 characters. The block and entity list caps must stay
         * equal to MAX_BLOCKS_PER_ENTRY and MAX_ENTITIES_PER_ENTRY in the network service, or
         * encoding an entry that fills the sender's limit fails.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                Entry::slot,
                UUIDUtil.STREAM_CODEC,
                Entry::blueprintId,
                ByteBufCodecs.stringUtf8(64),
                Entry::name,
                ByteBufCodecs.VAR_INT,
                Entry::width,
                ByteBufCodecs.VAR_INT,
                Entry::height,
                ByteBufCodecs.VAR_INT,
                Entry::length,
                WorkbenchBlueprintDetailPayload.SnapshotBlock.STREAM_CODEC.apply(
                        ByteBufCodecs.collection(ArrayList::new, 768)).map(List::copyOf, ArrayList::new),
                Entry::blocks,
                WorkbenchBlueprintDetailPayload.SnapshotEntity.STREAM_CODEC.apply(
                        ByteBufCodecs.collection(ArrayList::new, 64)).map(List::copyOf, ArrayList::new),
                Entry::entities,
                ByteBufCodecs.BOOL,
                Entry::truncated,
                Entry::new
        );
    }
}
