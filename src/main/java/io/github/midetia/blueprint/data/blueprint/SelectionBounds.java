package io.github.midetia.blueprint.data.blueprint;

import net.minecraft.core.BlockPos;

/**
 * An axis-aligned box between two corners; both corners are inclusive.
 */
public record SelectionBounds(BlockPos minimum, BlockPos maximum) {
    /**
     * Takes the per-axis minimum and maximum, so the corners may come in either order.
     */
    public static SelectionBounds between(BlockPos first, BlockPos second) {
        return new SelectionBounds(
            new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()),
                Math.min(first.getZ(), second.getZ())),
            new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()),
                Math.max(first.getZ(), second.getZ()))
        );
    }

    /**
     * Throws IllegalArgumentException when a span exceeds the workspace limits.
     */
    public WorkspaceSize size() {
        // The arguments go in the order X, Z, Y, and each span counts both corners. For example,
        // (0,64,0) to (3,66,1) gives X 4, Z 2 and Y 3.
        return new WorkspaceSize(
            maximum.getX() - minimum.getX() + 1,
            maximum.getZ() - minimum.getZ() + 1,
            maximum.getY() - minimum.getY() + 1
        );
    }
}
