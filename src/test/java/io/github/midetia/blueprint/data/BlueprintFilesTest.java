/*
 * Checks blueprint file import. A structure exported with BlueprintFileCodec must parse back
 * through BlueprintImportCodec with the same size, blocks, entities and workspace minimum. A
 * hand-built compressed litematic NBT tree must yield its blocks at region-relative positions.
 * Broken, oversized or unknown files must return a Failure carrying a message key.
 */
package io.github.midetia.blueprint.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintFileCodec;
import io.github.midetia.blueprint.data.blueprint.BlueprintFileCodec.ParseResult;
import io.github.midetia.blueprint.data.blueprint.BlueprintImportCodec;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import org.junit.jupiter.api.Test;

class BlueprintFilesTest {
    @Test
    void exportedBlueprintImportsAsTheSameStructure() throws Exception {
        // Stairs with non-default facing and half check that block state properties survive the
        // round trip, not only the block.
        BlockState stairs = Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                .setValue(BlockStateProperties.HALF, Half.TOP);
        CompoundTag data = new CompoundTag();
        data.putString("CustomName", "guard");
        // The entity carries its own NBT and the structure a workspace minimum, so both fields
        // take part in the comparison below.
        BlueprintStructure structure = new BlueprintStructure(UUID.randomUUID(), new WorkspaceSize(3, 2, 2),
                List.of(new BlueprintBlock(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState()),
                        new BlueprintBlock(new BlockPos(2, 1, 1), stairs),
                        new BlueprintBlock(new BlockPos(1, 0, 1), Blocks.CHEST.defaultBlockState()
                                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH))),
                List.of(new BlueprintEntity(Identifier.parse("minecraft:armor_stand"), 1.5, 0, 0.5, 90F, 0F, data)),
                Optional.of(new BlockPos(1024, 64, 0)));

        byte[] bytes = BlueprintFileCodec.toBytes(structure, "Tower", "Steve");
        // The path uses backslashes and an upper-case extension, yet parse is expected to treat it
        // as a blueprint file and return Success.
        ParseResult.Success success = assertInstanceOf(ParseResult.Success.class,
                BlueprintImportCodec.parse(bytes, "C:\\files\\tower.BLUEPRINT"));

        assertEquals("Tower", success.name());
        assertEquals(structure.size(), success.structure().size());
        assertEquals(structure.blocks(), success.structure().blocks());
        assertEquals(structure.entities(), success.structure().entities());
        assertEquals(structure.workspaceMinimum(), success.structure().workspaceMinimum());
    }

    @Test
    void litematicImportsItsBlocksAtTheirPositions() throws Exception {
        // One region of 3x1x2 (x, y, z) with a palette of air, stone and dirt.
        ListTag palette = new ListTag();
        palette.add(paletteEntry("minecraft:air"));
        palette.add(paletteEntry("minecraft:stone"));
        palette.add(paletteEntry("minecraft:dirt"));
        // Two bits per entry, X fastest, then Z: (0,0,0)=stone, (2,0,0)=dirt, (1,0,1)=stone.
        long packed = 1L | (2L << 4) | (1L << 8);
        CompoundTag region = new CompoundTag();
        // The region's Position is not carried into the result: the blocks come back relative to
        // the region, starting at (0, 0, 0).
        region.put("Position", vector(5, 64, 5));
        region.put("Size", vector(3, 1, 2));
        region.put("BlockStatePalette", palette);
        // With 3 cells along x, a cell's index is x + 3 * z at two bits each. (0,0,0) is index 0
        // with value 1 in bits 0-1, (2,0,0) is index 2 with value 2 shifted by 4, and (1,0,1) is
        // index 4 with value 1 shifted by 8. Indices 1, 3 and 5 stay 0, which is air.
        region.put("BlockStates", new LongArrayTag(new long[] {packed}));
        CompoundTag regions = new CompoundTag();
        regions.put("main", region);
        CompoundTag metadata = new CompoundTag();
        metadata.putString("Name", "Hut");
        CompoundTag root = new CompoundTag();
        root.putInt("Version", 6);
        root.put("Metadata", metadata);
        root.put("Regions", regions);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        NbtIo.writeCompressed(root, file);

        ParseResult.Success success = assertInstanceOf(ParseResult.Success.class,
                BlueprintImportCodec.parse(file.toByteArray(), "hut.litematic"));

        assertEquals("Hut", success.name());
        // A region sized x 3, y 1, z 2 is expected to come back as WorkspaceSize(3, 2, 1).
        assertEquals(new WorkspaceSize(3, 2, 1), success.structure().size());
        // The three air cells are absent, and the other blocks come back in index order.
        assertEquals(List.of(
                new BlueprintBlock(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState()),
                new BlueprintBlock(new BlockPos(2, 0, 0), Blocks.DIRT.defaultBlockState()),
                new BlueprintBlock(new BlockPos(1, 0, 1), Blocks.STONE.defaultBlockState())),
                success.structure().blocks());
    }

    @Test
    void badFilesGiveTheirMessageKeys() {
        // The same three bytes are reported as corrupt under either of the two supported
        // extensions.
        assertFailure("message.mod_blueprint.transfer.file_corrupt",
                BlueprintImportCodec.parse(new byte[] {1, 2, 3}, "broken.blueprint"));
        assertFailure("message.mod_blueprint.transfer.file_corrupt",
                BlueprintImportCodec.parse(new byte[] {1, 2, 3}, "broken.litematic"));
        // An array one byte longer than 16 * 1024 * 1024 is expected to fail as too big rather
        // than as corrupt.
        assertFailure("message.mod_blueprint.transfer.file_too_big",
                BlueprintImportCodec.parse(new byte[16 * 1024 * 1024 + 1], "huge.blueprint"));
        assertFailure("message.mod_blueprint.transfer.unsupported_file_type",
                BlueprintImportCodec.parse(new byte[] {1}, "notes.txt"));
    }

    private static void assertFailure(String messageKey, ParseResult result) {
        assertEquals(messageKey, assertInstanceOf(ParseResult.Failure.class, result).messageKey());
    }

    /**
     * Only a Name is set, with no Properties, and the expected blocks are the default states.
     */
    private static CompoundTag paletteEntry(String name) {
        CompoundTag entry = new CompoundTag();
        entry.putString("Name", name);
        return entry;
    }

    private static CompoundTag vector(int x, int y, int z) {
        CompoundTag vector = new CompoundTag();
        vector.putInt("x", x);
        vector.putInt("y", y);
        vector.putInt("z", z);
        return vector;
    }
}
