/*
 * Draws a projection's blocks as real block models attached to an anchor entity, either the client
 * preview anchor or one standing at an active projection's position. extractRenderState picks the
 * preview, or the active projection found by dimension and block position, and fills the state
 * from a one-entry model cache. That cache is rebuilt only when the data object or the transform
 * changes. submit translates to each block's transformed offset, skips matched and off-frustum
 * blocks, and stops at a limit. shouldRender culls the whole entity by the projection's bounds and
 * view distance.
 */
package io.github.midetia.blueprint.fabric.client.projection;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.midetia.blueprint.client.projection.ProjectionClientState;
import io.github.midetia.blueprint.client.projection.ProjectionRenderData;
import io.github.midetia.blueprint.data.projection.ProjectionBlockVisualStatus;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.network.projection.ClientProjectionBlock;
import io.github.midetia.blueprint.projection.ProjectionTransforms;
import io.github.midetia.blueprint.projection.ProjectionVisibility;
import io.github.midetia.blueprint.projection.entity.ProjectionAnchorEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

final class ProjectionAnchorRenderer extends EntityRenderer<ProjectionAnchorEntity, ProjectionAnchorRenderState> {
    /**
     * Caps both the number of models built into the cache and the number submitted in one submit
     * call.
     */
    private static final int MAX_MODELS = 32_768;
    private static final BlockDisplayContext DISPLAY_CONTEXT = BlockDisplayContext.create();
    private final BlockModelResolver blockModelResolver;
    /**
     * The cache holds a single entry for this renderer instance, so anchors with different data or
     * transforms that are drawn one after another cause a rebuild each time.
     */
    private ProjectionRenderData cachedData;
    private ProjectionTransform cachedTransform;
    private List<ProjectionAnchorRenderState.RenderedBlock> cachedBlocks = List.of();

    ProjectionAnchorRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blockModelResolver = context.getBlockModelResolver();
        // Anchor entities cast no shadow.
        shadowRadius = 0;
        shadowStrength = 0;
    }

    @Override
    public ProjectionAnchorRenderState createRenderState() {
        return new ProjectionAnchorRenderState();
    }

    @Override
    public void extractRenderState(ProjectionAnchorEntity entity, ProjectionAnchorRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // The preview gets no projection id, so submit never skips matched blocks for it.
        if (entity.isClientPreviewAnchor()) {
            state.preview = true;
            state.projectionId = null;
            state.blocks = ProjectionClientState.preview()
                    .map(preview -> cachedBlocks(preview.data(), preview.transform()))
                    .orElse(List.of());
            return;
        }
        state.preview = false;
        // With no active projection at this dimension and block position, the id is null and the
        // list empty, so nothing is drawn.
        Optional<ProjectionClientState.ActiveProjection> active = ProjectionClientState.findActive(
                entity.level().dimension().identifier(),
                entity.blockPosition());
        state.projectionId = active.map(value -> value.placement().projectionId()).orElse(null);
        state.blocks = active
                .map(value -> cachedBlocks(value.data(), value.placement().transform()))
                .orElse(List.of());
    }

    @Override
    public void submit(
            ProjectionAnchorRenderState state,
            PoseStack pose,
            SubmitNodeCollector collector,
            CameraRenderState camera) {
        super.submit(state, pose, collector, camera);
        // During a build, active projections are hidden but the preview is still drawn.
        if (!state.preview && ProjectionClientState.buildInProgress()) {
            return;
        }
        int submitted = 0;
        for (ProjectionAnchorRenderState.RenderedBlock block : state.blocks) {
            // Matched blocks are skipped by looking up their source position, not their rendered
            // offset.
            if (!state.preview && state.projectionId != null) {
                ProjectionBlockVisualStatus status = ProjectionClientState.activeStatus(
                        state.projectionId,
                        block.sourceRelativePosition());
                if (status == ProjectionBlockVisualStatus.MATCHED) {
                    continue;
                }
            }
            // These world coordinates are used only for culling; the pose is already at the entity
            // position, so the translate below uses only the relative offset.
            double worldX = state.x + block.renderedRelativePosition().getX();
            double worldY = state.y + block.renderedRelativePosition().getY();
            double worldZ = state.z + block.renderedRelativePosition().getZ();
            // Each block's unit cube is tested against the frustum, so off-screen blocks of a
            // large projection are not submitted.
            if (!camera.cullFrustum.isVisible(new AABB(
                    worldX, worldY, worldZ, worldX + 1.0D, worldY + 1.0D, worldZ + 1.0D))) {
                continue;
            }
            pose.pushPose();
            pose.translate(
                    block.renderedRelativePosition().getX(),
                    block.renderedRelativePosition().getY(),
                    block.renderedRelativePosition().getZ());
            block.model().submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
            // The count includes this model, so at most MAX_MODELS are submitted.
            if (++submitted >= MAX_MODELS) {
                return;
            }
        }
    }

    @Override
    public boolean shouldRender(ProjectionAnchorEntity entity, Frustum culler, double camX, double camY, double camZ) {
        // The bounds come from the entity's block position and the projection's width, height,
        // length and transform; with no preview or active projection the Optional is empty and the
        // entity is not rendered.
        Optional<AABB> bounds = entity.isClientPreviewAnchor()
                ? ProjectionClientState.preview().map(value -> ProjectionVisibility.bounds(
                        entity.blockPosition(),
                        value.data().width(),
                        value.data().height(),
                        value.data().length(),
                        value.transform()))
                : ProjectionClientState.findActive(entity.level().dimension().identifier(), entity.blockPosition())
                        .map(value -> ProjectionVisibility.bounds(
                                entity.blockPosition(),
                                value.data().width(),
                                value.data().height(),
                                value.data().length(),
                                value.placement().transform()));
        // The half-block inflate adds a margin on every side before the frustum test.
        return bounds.filter(value -> ProjectionVisibility.isWithinDistance(value, camX, camY, camZ)
                && culler.isVisible(value.inflate(0.5D))).isPresent();
    }

    // Rebuilds the block models only when the projection data or transform changes.
    private List<ProjectionAnchorRenderState.RenderedBlock> cachedBlocks(
            ProjectionRenderData data,
            ProjectionTransform transform) {
        // Data is compared by identity and the transform by equals, so a new data object with
        // equal contents still triggers a rebuild; on first use cachedData is null and a rebuild
        // always happens.
        if (data == cachedData && transform.equals(cachedTransform)) {
            return cachedBlocks;
        }
        // Capacity is capped at the model limit, so very large projections do not pre-allocate
        // beyond it.
        List<ProjectionAnchorRenderState.RenderedBlock> rebuilt = new ArrayList<>(Math.min(data.blocks().size(), MAX_MODELS));
        for (ClientProjectionBlock block : data.blocks()) {
            if (rebuilt.size() >= MAX_MODELS) {
                break;
            }
            // The block state is transformed along with the position, so a block's orientation
            // follows the projection's transform.
            BlockState blockState = ProjectionTransforms.transformState(Block.stateById(block.blockStateId()), transform);
            // Air is skipped and does not count toward MAX_MODELS.
            if (blockState.isAir()) {
                continue;
            }
            BlockModelRenderState model = new BlockModelRenderState();
            blockModelResolver.update(model, blockState, DISPLAY_CONTEXT);
            // The transformed offset is used for drawing, while the source position is kept for
            // status lookups.
            BlockPos relativePosition = ProjectionTransforms.transform(block.relativePosition(), data.width(), data.length(), transform);
            rebuilt.add(new ProjectionAnchorRenderState.RenderedBlock(
                    block.relativePosition(),
                    relativePosition,
                    model));
        }
        cachedData = data;
        cachedTransform = transform;
        // An immutable copy is stored, since the same list is handed to every render state until
        // the next rebuild.
        cachedBlocks = List.copyOf(rebuilt);
        return cachedBlocks;
    }
}
