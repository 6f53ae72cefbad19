/*
 * Carries a book's identifier and a list of per-slot entries, each holding a blueprint identifier,
 * a name, three dimensions and lists of block and entity snapshots. STREAM_CODEC writes the book
 * identifier first and then the entry list. The compact constructor stores the entry list as an
 * unmodifiable copy, so later changes to the caller's list do not reach the payload.
 */
package io.github.midetia.blueprint.fabric.network.book;

import io.github.midetia.blueprint.book.FabricBlueprintBookService;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableDetailPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FabricBlueprintBookContentsPayload(
    UUID bookId,
    List<Entry> entries
) implements CustomPacketPayload {
    public static final Type<FabricBlueprintBookContentsPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("mod_blueprint", "fabric_blueprint_book_contents")
    );

    /**
     * The entry list is capped at FabricBlueprintBookService.SLOT_COUNT elements. The list codec
     * checks that count when writing and when reading, so a longer list fails instead of being cut
     * short.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FabricBlueprintBookContentsPayload> STREAM_CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC,
        FabricBlueprintBookContentsPayload::bookId,
        Entry.STREAM_CODEC.apply(ByteBufCodecs.list(FabricBlueprintBookService.SLOT_COUNT)),
        FabricBlueprintBookContentsPayload::entries,
        FabricBlueprintBookContentsPayload::new
    );

    /**
     * List.copyOf throws a NullPointerException on a null list or on null elements.
     */
    public FabricBlueprintBookContentsPayload {
        entries = List.copyOf(entries);
    }

    @Override
    public Type<FabricBlueprintBookContentsPayload> type() {
        return TYPE;
    }

    public record Entry(
        int slot,
        UUID blueprintId,
        String name,
        int width,
        int height,
        int length,
        List<FabricMasterTableDetailPayload.SnapshotBlock> blocks,
        List<FabricMasterTableDetailPayload.SnapshotEntity> entities,
        boolean truncated
    ) {
        /**
         * Fields go on the wire in declaration order, and VAR_INT keeps small values short: a slot
         * of 5 takes one byte. A name over 64 characters, more than 768 blocks or more than 64
         * entities fails the codec.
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
            FabricMasterTableDetailPayload.SnapshotBlock.STREAM_CODEC.apply(ByteBufCodecs.list(768)),
            Entry::blocks,
            FabricMasterTableDetailPayload.SnapshotEntity.STREAM_CODEC.apply(ByteBufCodecs.list(64)),
            Entry::entities,
            ByteBufCodecs.BOOL,
            Entry::truncated,
            Entry::new
        );
    }
}
