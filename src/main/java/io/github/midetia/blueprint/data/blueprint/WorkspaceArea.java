/*
 * Lays out workspaces on a fixed grid and answers which positions belong to one. allocate turns a
 * slot number into a grid origin at a fixed height. The terrain reaches downward from the origin
 * by the workspace height, and the usable space extends 64 layers above the origin. All tests
 * share a half-open X/Z footprint of the workspace width and length.
 */
package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record WorkspaceArea(BlockPos origin, WorkspaceSize size) {
    public static final int ORIGIN_Y = 64;

    /**
     * Example: slot 4097 gives column 1 and row 1, so the origin is (1024, 64, 1024); each row
     * holds 4096 slots.
     */
    private static final int GRID_STRIDE = 1_024;
    private static final int GRID_WIDTH = 4_096;

    public static final Codec<WorkspaceArea> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        BlockPos.CODEC.fieldOf("origin").forGetter(WorkspaceArea::origin),
        WorkspaceSize.CODEC.fieldOf("size").forGetter(WorkspaceArea::size)
    ).apply(instance, WorkspaceArea::new));

    public WorkspaceArea {
        origin = origin.immutable();
    }

    public static WorkspaceArea allocate(int slot, WorkspaceSize size) {
        if (slot < 0) {
            throw new IllegalArgumentException("工作区编号不能为负数");
        }
        int column = Math.floorMod(slot, GRID_WIDTH);
        int row = Math.floorDiv(slot, GRID_WIDTH);
        long x = Math.multiplyExact((long) column, GRID_STRIDE);
        long z = Math.multiplyExact((long) row, GRID_STRIDE);
        if (x > Integer.MAX_VALUE || z > Integer.MAX_VALUE) {
            throw new IllegalStateException("工作区编号超出世界坐标范围");
        }
        return new WorkspaceArea(new BlockPos((int) x, ORIGIN_Y, (int) z), size);
    }

    /**
     * The position is the center of the footprint, one block above the origin; for example, width
     * 16 adds 8.0 to the origin X.
     */
    public Vec3 spawnPosition() {
        return new Vec3(
            origin.getX() + size.width() / 2.0,
            origin.getY() + 1.0,
            origin.getZ() + size.length() / 2.0
        );
    }

    /**
     * Example: height 10 gives bottom Y 55, so the terrain layers 55 through 64 number exactly 10.
     */
    public int terrainBottomY() {
        return origin.getY() - size.height() + 1;
    }

    public boolean isBottomTerrainLayer(BlockPos position) {
        return containsFootprint(position) && position.getY() == terrainBottomY();
    }

    public boolean isTerrainPosition(BlockPos position) {
        return containsFootprint(position)
            && position.getY() >= terrainBottomY()
            && position.getY() <= origin.getY();
    }

    /**
     * Covers the terrain plus the 63 layers above the origin; the top bound is exclusive.
     */
    public boolean contains(BlockPos position) {
        return containsFootprint(position)
            && position.getY() >= terrainBottomY()
            && position.getY() < origin.getY() + 64;
    }

    private boolean containsFootprint(BlockPos position) {
        return position.getX() >= origin.getX()
            && position.getX() < origin.getX() + size.width()
            && position.getZ() >= origin.getZ()
            && position.getZ() < origin.getZ() + size.length();
    }
}
