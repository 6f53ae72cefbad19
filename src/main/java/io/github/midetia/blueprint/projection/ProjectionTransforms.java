/*
 * Maps positions, yaws, facings and block states from a structure's own frame into a frame turned
 * by a quarter-turn rotation and then optionally mirrored, so a projected structure keeps its
 * shape and its facings together. Every method applies the rotation before the mirror, and the
 * mirror flips across the rotated footprint, whose width and length trade places for quarter
 * turns. transform handles whole block cells and transformPosition handles continuous coordinates,
 * while transformYaw and transformDirection turn headings the same way. computeAnchor places the
 * rotated footprint in the world.
 */
package io.github.midetia.blueprint.projection;

import io.github.midetia.blueprint.data.projection.ProjectionMirror;
import io.github.midetia.blueprint.data.projection.ProjectionRotation;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ProjectionTransforms {
    private ProjectionTransforms() {
    }

    /**
     * Cells run 0..width-1 on x and 0..length-1 on z, hence the -1 terms that keep results inside
     * the new footprint. Example: width 3, length 5, CLOCKWISE_90, cell (0,y,0) gives x = 5-1-0 =
     * 4, z = 0 in a 5-wide result; adding LEFT_RIGHT then gives x = 5-1-4 = 0. Y passes through
     * unchanged.
     */
    public static BlockPos transform(BlockPos relative, int width, int length, ProjectionTransform transform) {
        int x;
        int z;
        int transformedWidth;
        int transformedLength;

        switch (transform.rotation()) {
            case NONE -> {
                x = relative.getX();
                z = relative.getZ();
                transformedWidth = width;
                transformedLength = length;
            }
            case CLOCKWISE_90 -> {
                x = length - 1 - relative.getZ();
                z = relative.getX();
                transformedWidth = length;
                transformedLength = width;
            }
            case CLOCKWISE_180 -> {
                x = width - 1 - relative.getX();
                z = length - 1 - relative.getZ();
                transformedWidth = width;
                transformedLength = length;
            }
            case COUNTERCLOCKWISE_90 -> {
                x = relative.getZ();
                z = width - 1 - relative.getX();
                transformedWidth = length;
                transformedLength = width;
            }
            // The default branch lets the compiler treat x, z and both sizes as assigned after the
            // switch; a rotation outside the four cases throws.
            default -> throw new IllegalStateException("未知的投影旋转状态");
        }

        // Mirroring uses the rotated sizes, so the flip is across the footprint the rotation just
        // produced, and only one mirror axis applies.
        if (transform.mirror() == ProjectionMirror.LEFT_RIGHT) {
            x = transformedWidth - 1 - x;
        } else if (transform.mirror() == ProjectionMirror.FRONT_BACK) {
            z = transformedLength - 1 - z;
        }

        return new BlockPos(x, relative.getY(), z);
    }

    /**
     * Works on continuous coordinates measured from the corner, so it subtracts from the full size
     * rather than size-1. Example: width 3, length 5, CLOCKWISE_90, point (0.5, y, 0.5) gives tx =
     * 5-0.5 = 4.5, tz = 0.5, the centre of cell (4,0), which matches transform.
     */
    public static Vec3 transformPosition(double x, double y, double z, int width, int length, ProjectionTransform transform) {
        double tx;
        double tz;
        double transformedWidth;
        double transformedLength;

        switch (transform.rotation()) {
            case NONE -> {
                tx = x;
                tz = z;
                transformedWidth = width;
                transformedLength = length;
            }
            case CLOCKWISE_90 -> {
                tx = length - z;
                tz = x;
                transformedWidth = length;
                transformedLength = width;
            }
            case CLOCKWISE_180 -> {
                tx = width - x;
                tz = length - z;
                transformedWidth = width;
                transformedLength = length;
            }
            case COUNTERCLOCKWISE_90 -> {
                tx = z;
                tz = width - x;
                transformedWidth = length;
                transformedLength = width;
            }
            default -> throw new IllegalStateException("未知的投影旋转状态");
        }

        if (transform.mirror() == ProjectionMirror.LEFT_RIGHT) {
            tx = transformedWidth - tx;
        } else if (transform.mirror() == ProjectionMirror.FRONT_BACK) {
            tz = transformedLength - tz;
        }
        return new Vec3(tx, y, tz);
    }

    /**
     * Turns the yaw into a horizontal heading vector (-sin, cos), where yaw 0 points to +z,
     * rotates and mirrors that vector like a position but without the translation, then reads the
     * angle back. Example: yaw 0 gives (0,1); CLOCKWISE_90 gives (-1,0); atan2(1,0) returns 90.
     * The result lies in -180..180.
     */
    public static float transformYaw(float yaw, ProjectionTransform transform) {
        double radians = Math.toRadians(yaw);
        double x = -Math.sin(radians);
        double z = Math.cos(radians);
        double tx;
        double tz;

        switch (transform.rotation()) {
            case NONE -> {
                tx = x;
                tz = z;
            }
            case CLOCKWISE_90 -> {
                tx = -z;
                tz = x;
            }
            case CLOCKWISE_180 -> {
                tx = -x;
                tz = -z;
            }
            case COUNTERCLOCKWISE_90 -> {
                tx = z;
                tz = -x;
            }
            default -> throw new IllegalStateException("未知的投影旋转状态");
        }

        if (transform.mirror() == ProjectionMirror.LEFT_RIGHT) {
            tx = -tx;
        } else if (transform.mirror() == ProjectionMirror.FRONT_BACK) {
            tz = -tz;
        }
        return (float) Math.toDegrees(Math.atan2(-tx, tz));
    }

    /**
     * Rotate first, then mirror, matching the order used for positions.
     */
    public static Direction transformDirection(Direction direction, ProjectionTransform transform) {
        return toVanillaMirror(transform.mirror())
                .mirror(toVanillaRotation(transform.rotation()).rotate(direction));
    }

    /**
     * Places the footprint's minimum corner so the rotated footprint is centred on the point that
     * lies distance along look from eye, with its bottom layer at that point's block height.
     * Example: rotated width 5 and target.x 10.3 give floor(10.3-2.5+0.5) = 8, so x spans 8..12
     * around cell 10; width 4 gives floor(8.8) = 8, spanning 8..11.
     */
    public static BlockPos computeAnchor(Vec3 eye, Vec3 look, double distance, int width, int length, ProjectionTransform transform) {
        Vec3 target = eye.add(look.scale(distance));
        // Quarter turns swap width and length, the same swap that transform makes.
        boolean swapped = transform.rotation() == ProjectionRotation.CLOCKWISE_90
                || transform.rotation() == ProjectionRotation.COUNTERCLOCKWISE_90;
        int tWidth = swapped ? length : width;
        int tLength = swapped ? width : length;
        int x = Mth.floor(target.x - tWidth / 2.0D + 0.5D);
        int y = Mth.floor(target.y);
        int z = Mth.floor(target.z - tLength / 2.0D + 0.5D);
        return new BlockPos(x, y, z);
    }

    /**
     * Same rotate-then-mirror order as transformDirection, so block facings agree with the
     * transformed positions.
     */
    public static BlockState transformState(BlockState state, ProjectionTransform transform) {
        return state
                .rotate(toVanillaRotation(transform.rotation()))
                .mirror(toVanillaMirror(transform.mirror()));
    }

    /**
     * A switch expression over the enum, so no default is needed; each constant maps to the
     * vanilla one of the same name.
     */
    private static Rotation toVanillaRotation(ProjectionRotation rotation) {
        return switch (rotation) {
            case NONE -> Rotation.NONE;
            case CLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            case CLOCKWISE_180 -> Rotation.CLOCKWISE_180;
            case COUNTERCLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /**
     * LEFT_RIGHT flips x positions, which vanilla's FRONT_BACK does for facings, and the other way
     * round.
     */
    private static Mirror toVanillaMirror(ProjectionMirror mirror) {
        return switch (mirror) {
            case NONE -> Mirror.NONE;
            case LEFT_RIGHT -> Mirror.FRONT_BACK;
            case FRONT_BACK -> Mirror.LEFT_RIGHT;
        };
    }
}
