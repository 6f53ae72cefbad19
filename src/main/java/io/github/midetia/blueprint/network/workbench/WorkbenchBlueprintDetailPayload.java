/*
 * Describes one selected blueprint for the workbench screen. It holds a header with the
 * blueprint's name and size, required versus available materials, a block snapshot, item-based
 * entity markers, and a flag telling whether the block list was cut short. Each nested record has
 * its own stream codec, and the payload codec writes them in declaration order, decoding each list
 * into an immutable copy. empty() stands for the state with nothing to show.
 */
package io.github.midetia.blueprint.network.workbench;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WorkbenchBlueprintDetailPayload(
        Header header,
        List<MaterialEntry> materials,
        List<SnapshotBlock> blocks,
        List<SnapshotEntity> entities,
        boolean truncated) implements CustomPacketPayload {

    /**
     * hasSelection tells the screen whether the rest of the header describes a blueprint. The name
     * codec caps the name at 64 characters.
     */
    public record Header(boolean hasSelection, String name, int width, int height, int length) {

        public static final StreamCodec<RegistryFriendlyByteBuf, Header> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Header::hasSelection,
                ByteBufCodecs.stringUtf8(64), Header::name,
                ByteBufCodecs.VAR_INT, Header::width,
                ByteBufCodecs.VAR_INT, Header::height,
                ByteBufCodecs.VAR_INT, Header::length,
                Header::new);
    }

    /**
     * required and available are item counts for the same item id.
     */
    public record MaterialEntry(Identifier item, int required, int available) {

        public static final StreamCodec<RegistryFriendlyByteBuf, MaterialEntry> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, MaterialEntry::item,
                ByteBufCodecs.VAR_INT, MaterialEntry::required,
                ByteBufCodecs.VAR_INT, MaterialEntry::available,
                MaterialEntry::new);
    }

    /**
     * A block position packed into one int, paired with the numeric id of its block state.
     */
    public record SnapshotBlock(int packedPos, int stateId) {

        public static final StreamCodec<RegistryFriendlyByteBuf, SnapshotBlock> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, SnapshotBlock::packedPos,
                ByteBufCodecs.INT, SnapshotBlock::stateId,
                SnapshotBlock::new);

        // 7 bits per axis: x in bits 0-6, z in bits 7-13, y in bits 14-20
        public static int pack(int x, int y, int z) {
            // Each coordinate must lie in 0..127 to come back unchanged from the accessors.
            // Example: pack(3, 2, 1) = 3 | 128 | 32768 = 32899. Then x() = 32899 & 127 = 3, z() =
            // (32899 >> 7) & 127 = 257 & 127 = 1, and y() = 32899 >> 14 = 2.
            return x | (z << 7) | (y << 14);
        }

        public int x() {
            return packedPos & 0x7F;
        }

        public int z() {
            return (packedPos >> 7) & 0x7F;
        }

        public int y() {
            return (packedPos >> 14) & 0x7F;
        }
    }

    /**
     * An entity marker shown by the item that represents it, at a position stored as floats.
     */
    public record SnapshotEntity(Identifier item, float x, float y, float z) {

        public static final StreamCodec<RegistryFriendlyByteBuf, SnapshotEntity> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, SnapshotEntity::item,
                ByteBufCodecs.FLOAT, SnapshotEntity::x,
                ByteBufCodecs.FLOAT, SnapshotEntity::y,
                ByteBufCodecs.FLOAT, SnapshotEntity::z,
                SnapshotEntity::new);
    }

    public static final CustomPacketPayload.Type<WorkbenchBlueprintDetailPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "workbench_blueprint_detail"));

    /**
     * Lists are decoded into ArrayLists and then frozen with List.copyOf. On encode, any list is
     * first copied into an ArrayList.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorkbenchBlueprintDetailPayload> STREAM_CODEC = StreamCodec.composite(
            Header.STREAM_CODEC,
            WorkbenchBlueprintDetailPayload::header,
            ByteBufCodecs.collection(ArrayList::new, MaterialEntry.STREAM_CODEC).map(List::copyOf, ArrayList::new),
            WorkbenchBlueprintDetailPayload::materials,
            ByteBufCodecs.collection(ArrayList::new, SnapshotBlock.STREAM_CODEC).map(List::copyOf, ArrayList::new),
            WorkbenchBlueprintDetailPayload::blocks,
            ByteBufCodecs.collection(ArrayList::new, SnapshotEntity.STREAM_CODEC).map(List::copyOf, ArrayList::new),
            WorkbenchBlueprintDetailPayload::entities,
            ByteBufCodecs.BOOL, WorkbenchBlueprintDetailPayload::truncated,
            WorkbenchBlueprintDetailPayload::new);

    /**
     * Placeholder with no selection, an empty name, zero size, empty lists and the truncated flag
     * off.
     */
    public static WorkbenchBlueprintDetailPayload empty() {
        return new WorkbenchBlueprintDetailPayload(new Header(false, "", 0, 0, 0), List.of(), List.of(), List.of(), false);
    }

    @Override
    public CustomPacketPayload.Type<WorkbenchBlueprintDetailPayload> type() {
        return TYPE;
    }
}
