/*
 * Draws a projection anchor entity as the blueprint blocks it carries, placing one block model at
 * each transformed offset from the entity. During extraction it takes the data either from the
 * client preview or from the active projection found at the entity's dimension and block position,
 * then turns that data into resolved models through a one-entry cache keyed on data identity and
 * transform equality. During submission it skips blocks that are reported as matched and blocks
 * outside the camera frustum, skips all non-preview anchors while a build is in progress, and caps
 * the number of submitted models at MAX_MODELS.
 */
package io.github.midetia.blueprint.client.projection;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.midetia.blueprint.data.projection.ProjectionBlockVisualStatus;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.network.projection.ClientProjectionBlock;
import io.github.midetia.blueprint.projection.ProjectionTransforms;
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

public final class ProjectionAnchorRenderer
        extends EntityRenderer<ProjectionAnchorEntity, ProjectionAnchorRenderState> {
    /**
     * The same limit applies both to the number of models built per cache fill and to the number
     * submitted per frame.
     */
    private static final int MAX_MODELS = 32_768;
    /**
     * Projected blocks can reach well beyond the small entity box, so the culling box is grown by
     * this many blocks on each side.
     */
    private static final double CULLING_MARGIN = 128.0D;
    private static final BlockDisplayContext DISPLAY_CONTEXT = BlockDisplayContext.create();

    private final BlockModelResolver blockModelResolver;
    /**
     * This one-entry cache is shared by every anchor this renderer draws, so anchors that show
     * different data or transforms in the same frame replace each other's entry and trigger
     * rebuilds.
     */
    private ProjectionRenderData cachedData;
    private ProjectionTransform cachedTransform;
    private List<ProjectionAnchorRenderState.RenderedBlock> cachedBlocks = List.of();

    public ProjectionAnchorRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blockModelResolver = context.getBlockModelResolver();
        this.shadowRadius = 0.0F;
        this.shadowStrength = 0.0F;
    }

    @Override
    public ProjectionAnchorRenderState createRenderState() {
        return new ProjectionAnchorRenderState();
    }

    @Override
    public void extractRenderState(
            ProjectionAnchorEntity entity,
            ProjectionAnchorRenderState state,
            float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Preview anchors skip the projection lookup and set no projectionId; because submit
        // checks preview first, their blocks are never hidden as matched.
        if (entity.isClientPreviewAnchor()) {
            state.preview = true;
            state.blocks = ProjectionClientState.preview()
                    .map(preview -> cachedBlocks(preview.data(), preview.transform()))
                    .orElse(List.of());
            return;
        }
        state.preview = false;
        Optional<ProjectionClientState.ActiveProjection> active = ProjectionClientState.findActive(
                entity.level().dimension().identifier(),
                entity.blockPosition());
        // The id is null when no active projection covers this position, and a null id turns off
        // status filtering in submit.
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
        // While a build is in progress, only preview anchors draw.
        if (!state.preview && ProjectionClientState.buildInProgress()) {
            return;
        }
        int submitted = 0;
        for (ProjectionAnchorRenderState.RenderedBlock block : state.blocks) {
            // Status is looked up by the untransformed source position, and blocks already MATCHED
            // are left undrawn.
            if (!state.preview
                    && state.projectionId != null
                    && ProjectionClientState.activeStatus(state.projectionId, block.sourceRelativePosition())
                            == ProjectionBlockVisualStatus.MATCHED) {
                continue;
            }
            double worldX = state.x + block.renderedRelativePosition().getX();
            double worldY = state.y + block.renderedRelativePosition().getY();
            double worldZ = state.z + block.renderedRelativePosition().getZ();
            // Each block gets its own frustum test on the unit cube at its world position, in
            // addition to the entity-level test in shouldRender.
            if (!camera.cullFrustum.isVisible(new AABB(worldX, worldY, worldZ, worldX + 1.0D, worldY + 1.0D, worldZ + 1.0D))) {
                continue;
            }
            pose.pushPose();
            pose.translate(
                    block.renderedRelativePosition().getX(),
                    block.renderedRelativePosition().getY(),
                    block.renderedRelativePosition().getZ());
            block.model().submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
            // Only blocks that are actually submitted count, so hidden or culled blocks do not use
            // up the cap.
            if (++submitted >= MAX_MODELS) {
                return;
            }
        }
    }

    @Override
    protected AABB getBoundingBoxForCulling(ProjectionAnchorEntity entity) {
        return entity.getBoundingBox().inflate(CULLING_MARGIN);
    }

    @Override
    public boolean shouldRender(
            ProjectionAnchorEntity entity,
            Frustum culler,
            double camX,
            double camY,
            double camZ) {
        // Tests the already inflated culling box grown by a further half block; the camera
        // coordinates are not used.
        return culler.isVisible(getBoundingBoxForCulling(entity).inflate(0.5D));
    }

    private List<ProjectionAnchorRenderState.RenderedBlock> cachedBlocks(
            ProjectionRenderData data,
            ProjectionTransform transform) {
        // Data is compared by reference, so a new object with equal content still triggers a
        // rebuild; transform is compared with equals and must not be null.
        if (data == cachedData && transform.equals(cachedTransform)) {
            return cachedBlocks;
        }
        List<ProjectionAnchorRenderState.RenderedBlock> rebuilt =
                new ArrayList<>(Math.min(data.blocks().size(), MAX_MODELS));
        for (ClientProjectionBlock block : data.blocks()) {
            if (rebuilt.size() >= MAX_MODELS) {
                break;
            }
            BlockState blockState = ProjectionTransforms.transformState(
                    Block.stateById(block.blockStateId()),
                    transform);
            // Blocks that are air after the transform are dropped and do not count toward the cap.
            if (blockState.isAir()) {
                continue;
            }
            BlockModelRenderState model = new BlockModelRenderState();
            blockModelResolver.update(model, blockState, DISPLAY_CONTEXT);
            // The blueprint's width and length are passed along with the transform for mapping
            // each source position to its rendered offset.
            BlockPos relativePosition = ProjectionTransforms.transform(
                    block.relativePosition(),
                    data.width(),
                    data.length(),
                    transform);
            rebuilt.add(new ProjectionAnchorRenderState.RenderedBlock(
                    block.relativePosition(),
                    relativePosition,
                    model));
        }
        cachedData = data;
        cachedTransform = transform;
        // The list is stored as an immutable copy because the same list is handed to every render
        // state that hits the cache.
        cachedBlocks = List.copyOf(rebuilt);
        return cachedBlocks;
    }
}
