/*
 * Sends a list of entries as one payload, where each entry holds two UUIDs, a name, an anchor
 * position and a flag. The payload codec is the entry list codec mapped onto the record. On the
 * wire the payload is therefore just an element count followed by the entries, with nothing
 * wrapped around them.
 */
package io.github.midetia.blueprint.network.construction;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record MasterTableProjectionsPayload(
        List<Entry> projections
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MasterTableProjectionsPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("mod_blueprint", "master_table_projections")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, MasterTableProjectionsPayload> STREAM_CODEC =
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list()).map(MasterTableProjectionsPayload::new, MasterTableProjectionsPayload::projections);

    /**
     * One element of the list. Its codec writes the two UUIDs as 16 bytes each, the name as a
     * length-prefixed UTF-8 string, the anchor as a packed long and the flag as one byte.
     */
    public record Entry(
            UUID projectionId,
            UUID blueprintId,
            String name,
            BlockPos anchor,
            boolean working
    ) {
        /**
         * The order of fields here fixes the byte layout, so reordering the components changes
         * what the other side reads.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC,
                Entry::projectionId,
                UUIDUtil.STREAM_CODEC,
                Entry::blueprintId,
                ByteBufCodecs.STRING_UTF8,
                Entry::name,
                BlockPos.STREAM_CODEC,
                Entry::anchor,
                ByteBufCodecs.BOOL,
                Entry::working,
                Entry::new
        );
    }

    @Override
    public CustomPacketPayload.Type<MasterTableProjectionsPayload> type() {
        return TYPE;
    }
}
