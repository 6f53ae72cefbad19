/*
 * Checks that every rotation and mirror keeps a block's horizontal facing in step with where its
 * cells move. For each rotation and mirror pair, a stair's transformed facing must point from its
 * transformed cell to the transformed neighbour it faced, and it must equal the direction
 * transformed on its own.
 */
package io.github.midetia.blueprint.projection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.midetia.blueprint.data.projection.ProjectionMirror;
import io.github.midetia.blueprint.data.projection.ProjectionRotation;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

class ProjectionTransformsTest {
    @Test
    void facingsFollowTheirCellsUnderEveryRotationAndMirror() {
        // A stair at (0,0,0) of a 2x1 footprint faces east, towards the cell (1,0,0); after any
        // transform it must still face the cell that one became.
        BlockState stairs = Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST);
        for (ProjectionRotation rotation : ProjectionRotation.values()) {
            for (ProjectionMirror mirror : ProjectionMirror.values()) {
                ProjectionTransform transform = new ProjectionTransform(rotation, mirror);
                // Both cells are moved with the same footprint arguments (2, 1) and the same
                // transform, so their new positions can be compared.
                BlockPos from = ProjectionTransforms.transform(BlockPos.ZERO, 2, 1, transform);
                BlockPos to = ProjectionTransforms.transform(new BlockPos(1, 0, 0), 2, 1, transform);
                Direction facing = ProjectionTransforms.transformState(stairs, transform).getValue(BlockStateProperties.HORIZONTAL_FACING);
                // If, say, the cells end at (1,0,0) and (0,0,0), facing must be WEST, because
                // (1,0,0).relative(WEST) is (0,0,0).
                assertEquals(to, from.relative(facing), transform.toString());
                // Transforming the block state and transforming the bare direction must agree; the
                // transform's text names any pair that fails.
                assertEquals(facing, ProjectionTransforms.transformDirection(Direction.EAST, transform), transform.toString());
            }
        }
    }
}
