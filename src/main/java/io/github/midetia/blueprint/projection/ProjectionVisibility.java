/*
 * Computes the world box that a projected build occupies from its anchor, size and rotation. It
 * also tests whether a point lies within 128 blocks of that box.
 */
package io.github.midetia.blueprint.projection;

import io.github.midetia.blueprint.data.projection.ProjectionRotation;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public final class ProjectionVisibility {
    public static final double MAX_DISTANCE = 128.0;

    private ProjectionVisibility() {
    }

    public static AABB bounds(
        final BlockPos anchor,
        final int requirementWidth,
        final int requirementHeight,
        final int requirementLength,
        final ProjectionTransform transform
    ) {
        // A quarter turn swaps the horizontal extents: width 5 and length 3 rotated 90 degrees
        // give an x extent of 3 and a z extent of 5. The anchor stays the minimum corner either
        // way.
        final boolean quarterTurn = transform.rotation() == ProjectionRotation.CLOCKWISE_90
            || transform.rotation() == ProjectionRotation.COUNTERCLOCKWISE_90;
        final int width = quarterTurn ? requirementLength : requirementWidth;
        final int length = quarterTurn ? requirementWidth : requirementLength;
        return new AABB(
            anchor.getX(),
            anchor.getY(),
            anchor.getZ(),
            anchor.getX() + width,
            anchor.getY() + requirementHeight,
            anchor.getZ() + length
        );
    }

    public static boolean isWithinDistance(final AABB bounds, final double x, final double y, final double z) {
        // The per-axis gap is zero while the point lies inside that axis's range: for bounds with
        // x from 0 to 10, x = 15 gives dx = 5 and x = 4 gives dx = 0.
        final double dx = Math.max(0.0, Math.max(bounds.minX - x, x - bounds.maxX));
        final double dy = Math.max(0.0, Math.max(bounds.minY - y, y - bounds.maxY));
        final double dz = Math.max(0.0, Math.max(bounds.minZ - z, z - bounds.maxZ));
        // Squared values are compared, which avoids a square root: the distance limit of 128
        // becomes 16384, and a point exactly at the limit still counts as within.
        return dx * dx + dy * dy + dz * dz <= MAX_DISTANCE * MAX_DISTANCE;
    }
}
