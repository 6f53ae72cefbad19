/*
 * Draws projected blocks as cuboid gizmos, both for the preview at an anchor the caller supplies
 * and for each placed projection at its stored anchor and transform. Both paths map each block's
 * relative position through ProjectionTransforms.transform and offset it by the anchor. They drop
 * blocks that are farther than 128 blocks from the camera or outside the frustum, and stop after a
 * fixed number of drawn blocks. Nothing is drawn while ProjectionClientState reports a build in
 * progress. Placed projections also read per-block statuses to pick a style or to skip matched
 * blocks.
 */
package io.github.midetia.blueprint.client.projection;

import io.github.midetia.blueprint.client.construction.BuildModeClientState;
import io.github.midetia.blueprint.data.projection.ProjectionBlockVisualStatus;
import io.github.midetia.blueprint.data.projection.ProjectionPlacement;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.network.projection.ClientProjectionBlock;
import io.github.midetia.blueprint.projection.ProjectionTransforms;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ProjectionRenderer {
    /**
     * Only drawn blocks count toward this limit, not culled ones; once it is reached, the
     * remaining blocks in list order are left out for that frame.
     */
    private static final int MAX_BLOCKS_PER_FRAME = 32_768;
    /**
     * Compared against squared distances, which avoids a square root; the limit is 128 blocks from
     * the camera to the block centre.
     */
    private static final double MAX_RENDER_DISTANCE_SQUARED = 128.0 * 128.0;
    private static final GizmoStyle GHOST_STYLE = GizmoStyle.fill(0x333D8DFF);
    private static final GizmoStyle DISPLACED_STYLE = GizmoStyle.fill(0x40FF5555);
    private static final GizmoStyle ERROR_STYLE = GizmoStyle.strokeAndFill(0xFFFF5555, 1.0F, 0x66B51F1F);

    private ProjectionRenderer() {
    }

    public static void renderPreview(Frustum frustum, BlockPos anchor) {
        if (ProjectionClientState.buildInProgress()) {
            return;
        }
        ProjectionClientState.preview().ifPresent(preview -> renderPreviewBlocks(preview.data(), preview.transform(), anchor, frustum));
    }

    private static void renderPreviewBlocks(
            io.github.midetia.blueprint.client.projection.ProjectionRenderData data,
            io.github.midetia.blueprint.data.projection.ProjectionTransform transform,
            BlockPos anchor,
            Frustum frustum
    ) {
        int rendered = 0;
        for (ClientProjectionBlock block : data.blocks()) {
            BlockPos worldPosition = anchor.offset(ProjectionTransforms.transform(
                    block.relativePosition(),
                    data.width(),
                    data.length(),
                    transform
            ));
            if (distanceSquaredToCamera(worldPosition) > MAX_RENDER_DISTANCE_SQUARED || !frustum.isVisible(new AABB(worldPosition))) {
                continue;
            }
            Gizmos.cuboid(worldPosition, GHOST_STYLE);
            rendered++;
            if (rendered >= MAX_BLOCKS_PER_FRAME) {
                return;
            }
        }
    }

    public static void renderActive(Frustum frustum) {
        if (ProjectionClientState.buildInProgress()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        // Only projections in the player's current dimension are drawn.
        for (ProjectionClientState.ActiveProjection active : ProjectionClientState.actives()) {
            if (!active.placement().dimensionId().equals(minecraft.level.dimension().identifier())) {
                continue;
            }
            render(active, frustum);
        }
    }

    private static void render(ProjectionClientState.ActiveProjection active, Frustum frustum) {
        ProjectionRenderData data = active.data();
        ProjectionPlacement placement = active.placement();
        UUID projectionId = placement.projectionId();
        int rendered = 0;
        for (ClientProjectionBlock block : data.blocks()) {
            GizmoStyle style = GHOST_STYLE;
            ProjectionBlockVisualStatus status = ProjectionClientState.activeStatus(projectionId, block.relativePosition());
            // Matched blocks are skipped before the transform is computed, so correctly placed
            // blocks disappear from the overlay.
            if (status == ProjectionBlockVisualStatus.MATCHED) {
                continue;
            } else if (status == ProjectionBlockVisualStatus.WRONG) {
                style = ERROR_STYLE;
            }
            BlockPos worldPosition = placement.anchor().offset(ProjectionTransforms.transform(
                    block.relativePosition(),
                    data.width(),
                    data.length(),
                    placement.transform()
            ));
            // Displaced styling applies only to NORMAL blocks, so WRONG blocks keep the error
            // style.
            if (status == ProjectionBlockVisualStatus.NORMAL && BuildModeClientState.isDisplaced(worldPosition)) {
                style = DISPLACED_STYLE;
            }
            if (distanceSquaredToCamera(worldPosition) > MAX_RENDER_DISTANCE_SQUARED || !frustum.isVisible(new AABB(worldPosition))) {
                continue;
            }
            Gizmos.cuboid(worldPosition, style);
            rendered++;
            if (rendered >= MAX_BLOCKS_PER_FRAME) {
                return;
            }
        }
    }

    private static double distanceSquaredToCamera(BlockPos position) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Measured to the block centre: block (10,64,10) against a camera at (10.5,64.5,0.5) gives
        // 0+0+100 = 100, which is a distance of 10.
        return camera.distanceToSqr(position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5);
    }
}
