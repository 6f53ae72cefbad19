/*
 * Draws a blueprint snapshot entity as a miniature structure of block and item models. During
 * extraction the renderer turns the entity's snapshot entries into model states, offset so the
 * structure is centred on the entity. It reuses those results for as long as the entity keeps
 * returning the same list objects. Submission then draws each model at its offset with the
 * entity's light. Blocks are resolved before items, and each resolve step carries the other half
 * of the per-entity cache entry forward unchanged.
 */
package io.github.midetia.blueprint.fabric.client.screen.snapshot;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.midetia.blueprint.content.entity.BlueprintSnapshotEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;

public final class FabricBlueprintSnapshotRenderer
        extends EntityRenderer<BlueprintSnapshotEntity, FabricBlueprintSnapshotRenderState> {
    /**
     * Upper bound on resolved block models and, counted separately, on resolved item models;
     * submission also stops after this many blocks.
     */
    private static final int MAX_MODELS = 8192;
    private static final BlockDisplayContext DISPLAY_CONTEXT = BlockDisplayContext.create();

    private final BlockModelResolver blockModels;
    private final ItemModelResolver itemModels;
    /**
     * Per-entity cache of resolved models, stored together with the source lists they were built
     * from.
     */
    private final WeakIdentityCache<BlueprintSnapshotEntity, Cache> cache = new WeakIdentityCache<>();

    public FabricBlueprintSnapshotRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blockModels = context.getBlockModelResolver();
        this.itemModels = context.getItemModelResolver();
        // Both shadow values are zeroed, so no entity shadow is drawn under the snapshot.
        this.shadowRadius = 0.0f;
        this.shadowStrength = 0.0f;
    }

    @Override
    public FabricBlueprintSnapshotRenderState createRenderState() {
        return new FabricBlueprintSnapshotRenderState();
    }

    @Override
    public void extractRenderState(BlueprintSnapshotEntity entity, FabricBlueprintSnapshotRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Blocks must resolve first: resolveItems reads the cache entry that resolveBlocks has
        // just written and copies its block half forward.
        state.blocks = resolveBlocks(entity);
        state.items = resolveItems(entity);
    }

    @Override
    public void submit(FabricBlueprintSnapshotRenderState state, PoseStack pose, SubmitNodeCollector collector,
            CameraRenderState camera) {
        super.submit(state, pose, collector, camera);
        int submitted = 0;
        for (var block : state.blocks) {
            pose.pushPose();
            pose.translate(block.x(), block.y(), block.z());
            // Every model gets the entity's light coordinates and no overlay, so the whole
            // structure is lit as one.
            block.model().submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
            submitted++;
            // When the block cap is reached the method returns, so no items are submitted in that
            // frame.
            if (submitted >= MAX_MODELS) {
                return;
            }
        }
        for (var item : state.items) {
            pose.pushPose();
            pose.translate(item.x(), item.y(), item.z());
            // Scaling after the translate shrinks each item to 65 percent around its own offset
            // point rather than around the entity origin.
            pose.scale(0.65F, 0.65F, 0.65F);
            item.model().submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
    }

    private List<FabricBlueprintSnapshotRenderState.RenderedBlock> resolveBlocks(BlueprintSnapshotEntity entity) {
        Cache previous = cache.get(entity);
        // The cache hit compares list references, not contents: a new list with equal entries
        // forces a rebuild, and changes made inside the same list are not picked up.
        if (previous != null && previous.blocksSource() == entity.snapshotBlocks()) {
            return previous.blocks();
        }

        // The centre is (size - 1) / 2. A width of 5 gives 2.0, so relative x 0 to 4 maps to -2.0
        // to 2.0. A width of 4 gives 1.5 and offsets from -1.5 to 1.5.
        double centerX = (entity.structureWidth() - 1) / 2.0D;
        double centerY = (entity.structureHeight() - 1) / 2.0D;
        double centerZ = (entity.structureLength() - 1) / 2.0D;
        List<FabricBlueprintSnapshotRenderState.RenderedBlock> resolved = new ArrayList<>();
        for (var entry : entity.snapshotBlocks()) {
            if (resolved.size() >= MAX_MODELS) {
                break;
            }
            BlockModelRenderState model = new BlockModelRenderState();
            blockModels.update(model, entry.state(), DISPLAY_CONTEXT);
            resolved.add(new FabricBlueprintSnapshotRenderState.RenderedBlock(
                    entry.relativePosition().getX() - centerX,
                    entry.relativePosition().getY() - centerY,
                    entry.relativePosition().getZ() - centerZ,
                    model
            ));
        }
        Cache updated = new Cache(
                entity.snapshotBlocks(),
                List.copyOf(resolved),
                previous == null ? List.of() : previous.itemsSource(),
                previous == null ? List.of() : previous.items()
        );
        cache.put(entity, updated);
        return updated.blocks();
    }

    private List<FabricBlueprintSnapshotRenderState.RenderedItem> resolveItems(BlueprintSnapshotEntity entity) {
        Cache previous = cache.get(entity);
        if (previous != null && previous.itemsSource() == entity.snapshotItems()) {
            return previous.items();
        }

        double centerX = (entity.structureWidth() - 1) / 2.0D;
        double centerY = (entity.structureHeight() - 1) / 2.0D;
        double centerZ = (entity.structureLength() - 1) / 2.0D;
        List<FabricBlueprintSnapshotRenderState.RenderedItem> resolved = new ArrayList<>();
        for (var entry : entity.snapshotItems()) {
            if (resolved.size() >= MAX_MODELS) {
                break;
            }
            if (entry.stack().isEmpty()) {
                // The first empty stack ends the loop, so no entries after it are rendered.
                break;
            }
            ItemStackRenderState model = new ItemStackRenderState();
            // The entity's identity hash is passed as the final argument, giving each entity a
            // fixed value across frames.
            itemModels.updateForTopItem(model, entry.stack(), ItemDisplayContext.FIXED, entity.level(), entity,
                    System.identityHashCode(entity));
            resolved.add(new FabricBlueprintSnapshotRenderState.RenderedItem(
                    entry.x() - centerX,
                    entry.y() - centerY,
                    entry.z() - centerZ,
                    model
            ));
        }
        Cache updated = new Cache(
                previous == null ? List.of() : previous.blocksSource(),
                previous == null ? List.of() : previous.blocks(),
                entity.snapshotItems(),
                List.copyOf(resolved)
        );
        cache.put(entity, updated);
        return updated.items();
    }

    /**
     * Pairs each resolved list with the exact source list it came from, so the reference checks
     * can tell when the entity has replaced a list.
     */
    private record Cache(
            List<BlueprintSnapshotEntity.SnapshotBlockEntry> blocksSource,
            List<FabricBlueprintSnapshotRenderState.RenderedBlock> blocks,
            List<BlueprintSnapshotEntity.SnapshotItemEntry> itemsSource,
            List<FabricBlueprintSnapshotRenderState.RenderedItem> items
    ) {
    }
}
