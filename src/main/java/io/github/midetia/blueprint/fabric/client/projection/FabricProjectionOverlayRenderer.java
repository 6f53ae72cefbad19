/*
 * Draws see-through cuboids for projection blocks. It draws the current preview first, anchored
 * where the player is looking, then every active projection placed in the player's current
 * dimension. Each block's relative position is transformed and offset from its anchor. Blocks that
 * already match the world are skipped, distant or off-frustum ones are culled, and the rest are
 * styled by status. Nothing at all is drawn while a build is in progress.
 */
package io.github.midetia.blueprint.fabric.client.projection;

import io.github.midetia.blueprint.client.projection.ProjectionClientState;
import io.github.midetia.blueprint.client.projection.ProjectionRenderData;
import io.github.midetia.blueprint.data.projection.ProjectionBlockVisualStatus;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.fabric.client.FabricBuildModeClientState;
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

final class FabricProjectionOverlayRenderer {
    /**
     * The counter is local to each renderBlocks call, so the preview and each active projection
     * get their own limit.
     */
    private static final int MAX_BLOCKS_PER_FRAME = 32_768;
    /**
     * Kept squared so it compares directly with distanceToSqr; it is 128 blocks from the camera to
     * the block centre.
     */
    private static final double MAX_RENDER_DISTANCE_SQUARED = 128.0D * 128.0D;
    /**
     * Ghost style is the default, displaced style marks positions that build mode reports as
     * displaced, and error style, with an outline, marks WRONG blocks.
     */
    private static final GizmoStyle GHOST_STYLE = GizmoStyle.fill(0x333D8DFF);
    private static final GizmoStyle DISPLACED_STYLE = GizmoStyle.fill(0x40FF5555);
    private static final GizmoStyle ERROR_STYLE = GizmoStyle.strokeAndFill(0xFFFF5555, 1.0f, 0x66B51F1F);

    private FabricProjectionOverlayRenderer() {
    }

    static void render(Frustum frustum) {
        if (frustum == null || ProjectionClientState.buildInProgress()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }

        ProjectionClientState.preview().ifPresent(preview -> {
            BlockPos anchor = ProjectionTransforms.computeAnchor(
                    minecraft.player.getEyePosition(),
                    minecraft.player.getLookAngle(),
                    ProjectionClientState.previewDistance(),
                    preview.data().width(),
                    preview.data().length(),
                    preview.transform());
            // A null projection id marks the preview, so every one of its blocks is treated as
            // NORMAL.
            renderBlocks(preview.data(), preview.transform(), anchor, null, frustum);
        });

        for (ProjectionClientState.ActiveProjection active : ProjectionClientState.actives()) {
            // Placements in other dimensions are skipped, because their anchor coordinates belong
            // to another level.
            if (active.placement().dimensionId().equals(minecraft.level.dimension().identifier())) {
                renderBlocks(
                        active.data(),
                        active.placement().transform(),
                        active.placement().anchor(),
                        active.placement().projectionId(),
                        frustum);
            }
        }
    }

    private static void renderBlocks(
            ProjectionRenderData data,
            ProjectionTransform transform,
            BlockPos anchor,
            UUID projectionId,
            Frustum frustum) {
        int rendered = 0;
        for (ClientProjectionBlock block : data.blocks()) {
            // Status is looked up by the untransformed relative position, the same key the active
            // projection state uses.
            ProjectionBlockVisualStatus status = projectionId == null
                    ? ProjectionBlockVisualStatus.NORMAL
                    : ProjectionClientState.activeStatus(projectionId, block.relativePosition());
            if (status == ProjectionBlockVisualStatus.MATCHED) {
                continue;
            }
            // For example, anchor (100, 64, 200) with a transformed offset of (2, 0, 3) gives
            // world position (102, 64, 203).
            BlockPos worldPosition = anchor.offset(ProjectionTransforms.transform(
                    block.relativePosition(),
                    data.width(),
                    data.length(),
                    transform));
            // The cheap distance test runs first, so the frustum is tested only for blocks within
            // 128 blocks.
            if (distanceSquaredToCamera(worldPosition) > MAX_RENDER_DISTANCE_SQUARED
                    || !frustum.isVisible(new AABB(worldPosition))) {
                continue;
            }
            // WRONG wins over displaced, and displaced wins over the plain ghost style.
            GizmoStyle style = status == ProjectionBlockVisualStatus.WRONG
                    ? ERROR_STYLE
                    : FabricBuildModeClientState.isDisplaced(worldPosition)
                    ? DISPLACED_STYLE
                    : GHOST_STYLE;
            Gizmos.cuboid(worldPosition, style);
            // The pre-increment counts this cuboid before the check, so exactly
            // MAX_BLOCKS_PER_FRAME cuboids are drawn before the method returns.
            if (++rendered >= MAX_BLOCKS_PER_FRAME) {
                return;
            }
        }
    }

    private static double distanceSquaredToCamera(BlockPos position) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Measures to the block centre by adding 0.5 on each axis.
        return camera.distanceToSqr(
                position.getX() + 0.5D,
                position.getY() + 0.5D,
                position.getZ() + 0.5D);
    }
}
