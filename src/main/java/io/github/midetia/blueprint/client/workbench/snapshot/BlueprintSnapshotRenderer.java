/*
 * Turns a snapshot entity's captured block states and item stacks into model render states and
 * submits them around the structure's center. extractRenderState resolves the blocks and then the
 * items. Each half is rebuilt only when the entity holds a different list instance than the cached
 * one, and each rebuild carries over the other half of the cache entry so that neither erases the
 * other. submit then draws the blocks at their offsets, followed by the items at 0.65 scale.
 */
package io.github.midetia.blueprint.client.workbench.snapshot;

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

/**
 * Renders a snapshot entity's captured blocks and items through Minecraft's
 * block and item model pipelines, centered on the structure.
 */
public final class BlueprintSnapshotRenderer
    extends EntityRenderer<BlueprintSnapshotEntity, BlueprintSnapshotRenderState> {
    // Upper bound on models built and submitted per snapshot.
    private static final int MAX_MODELS = 8_192;
    private static final BlockDisplayContext DISPLAY_CONTEXT = BlockDisplayContext.create();

    private final BlockModelResolver blockModelResolver;
    private final ItemModelResolver itemModelResolver;
    // Keyed weakly by entity identity, so a discarded preview entity releases its
    // models. Each entry keeps the snapshot lists it was built from, so a changed
    // list triggers a rebuild.
    private final WeakIdentityCache<BlueprintSnapshotEntity, CachedSnapshot> cache =
        new WeakIdentityCache<>();

    /**
     * The resolvers come from the provider context and are reused for every entity this renderer
     * draws.
     */
    public BlueprintSnapshotRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.blockModelResolver = context.getBlockModelResolver();
        this.itemModelResolver = context.getItemModelResolver();
        this.shadowRadius = 0.0F;
        this.shadowStrength = 0.0F;
    }

    @Override
    public BlueprintSnapshotRenderState createRenderState() {
        return new BlueprintSnapshotRenderState();
    }

    @Override
    public void extractRenderState(
        final BlueprintSnapshotEntity entity,
        final BlueprintSnapshotRenderState state,
        final float partialTick
    ) {
        // The base extraction fills the shared entity fields, including the lightCoords that
        // submit passes to each model.
        super.extractRenderState(entity, state, partialTick);
        state.blocks = resolvedBlocks(entity);
        state.items = resolvedItems(entity);
    }

    private List<BlueprintSnapshotRenderState.RenderedItem> resolvedItems(
        final BlueprintSnapshotEntity entity) {
        // The cached items are reused only when the entity's item list is the same instance that
        // produced them; an equal but distinct list still causes a rebuild.
        final CachedSnapshot cached = this.cache.get(entity);
        if (cached != null && entity.snapshotItems() == cached.itemSource()) {
            return cached.items();
        }
        // The offsets put the structure's middle at the origin: width 5 gives centerX 2.0, so
        // columns 0 to 4 land at -2 to 2, and width 4 gives 1.5.
        final double centerX = (entity.structureWidth() - 1) / 2.0;
        final double centerY = (entity.structureHeight() - 1) / 2.0;
        final double centerZ = (entity.structureLength() - 1) / 2.0;
        final List<BlueprintSnapshotRenderState.RenderedItem> rebuilt =
            new ArrayList<>(entity.snapshotItems().size());
        for (final BlueprintSnapshotEntity.SnapshotItemEntry entry : entity.snapshotItems()) {
            // The loop stops at the model cap; an empty stack is skipped.
            if (rebuilt.size() >= MAX_MODELS) {
                break;
            }
            if (entry.stack().isEmpty()) {
                continue;
            }
            final ItemStackRenderState model = new ItemStackRenderState();
            // Seeded by the entity's identity hash.
            this.itemModelResolver.updateForTopItem(
                model, entry.stack(), ItemDisplayContext.FIXED, entity.level(), entity,
                System.identityHashCode(entity)
            );
            rebuilt.add(new BlueprintSnapshotRenderState.RenderedItem(
                entry.x() - centerX, entry.y() - centerY, entry.z() - centerZ, model
            ));
        }
        // The result is stored with the exact source list, so later frames pass the identity check
        // until the entity holds a different list.
        final List<BlueprintSnapshotRenderState.RenderedItem> result = List.copyOf(rebuilt);
        // The block half of the previous entry, or empty lists when there was none, is kept so
        // that rebuilding the items does not discard the built blocks.
        this.cache.put(entity, new CachedSnapshot(
            cached == null ? List.of() : cached.blockSource(),
            cached == null ? List.of() : cached.blocks(),
            entity.snapshotItems(),
            result
        ));
        return result;
    }

    private List<BlueprintSnapshotRenderState.RenderedBlock> resolvedBlocks(
        final BlueprintSnapshotEntity entity) {
        // Models are rebuilt only when the entity carries a different snapshot list.
        final CachedSnapshot cached = this.cache.get(entity);
        if (cached != null && entity.snapshotBlocks() == cached.blockSource()) {
            return cached.blocks();
        }
        final double centerX = (entity.structureWidth() - 1) / 2.0;
        final double centerY = (entity.structureHeight() - 1) / 2.0;
        final double centerZ = (entity.structureLength() - 1) / 2.0;
        final List<BlueprintSnapshotRenderState.RenderedBlock> rebuilt =
            new ArrayList<>(Math.min(entity.snapshotBlocks().size(), MAX_MODELS));
        for (final BlueprintSnapshotEntity.SnapshotBlockEntry entry : entity.snapshotBlocks()) {
            if (rebuilt.size() >= MAX_MODELS) {
                break;
            }
            final BlockModelRenderState model = new BlockModelRenderState();
            // Every block is resolved with the one shared display context.
            this.blockModelResolver.update(model, entry.state(), DISPLAY_CONTEXT);
            rebuilt.add(new BlueprintSnapshotRenderState.RenderedBlock(
                entry.relativePosition().getX() - centerX,
                entry.relativePosition().getY() - centerY,
                entry.relativePosition().getZ() - centerZ,
                model
            ));
        }
        final List<BlueprintSnapshotRenderState.RenderedBlock> result = List.copyOf(rebuilt);
        // Mirrors resolvedItems: the item half of the old entry is carried over.
        this.cache.put(entity, new CachedSnapshot(
            entity.snapshotBlocks(), result,
            cached == null ? List.of() : cached.itemSource(),
            cached == null ? List.of() : cached.items()
        ));
        return result;
    }

    @Override
    public void submit(
        final BlueprintSnapshotRenderState state,
        final PoseStack pose,
        final SubmitNodeCollector collector,
        final CameraRenderState camera
    ) {
        super.submit(state, pose, collector, camera);
        int submitted = 0;
        for (final BlueprintSnapshotRenderState.RenderedBlock block : state.blocks) {
            // Each model gets its own push and pop, so its translation (and, for items, its scale)
            // does not carry into the next model.
            pose.pushPose();
            pose.translate(block.x(), block.y(), block.z());
            block.model().submit(
                pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0
            );
            pose.popPose();
            // The count covers blocks only; when it reaches MAX_MODELS the method returns and no
            // item is drawn.
            if (++submitted >= MAX_MODELS) {
                return;
            }
        }
        for (final BlueprintSnapshotRenderState.RenderedItem item : state.items) {
            pose.pushPose();
            pose.translate(item.x(), item.y(), item.z());
            // Items are drawn slightly smaller than a block.
            pose.scale(0.65F, 0.65F, 0.65F);
            item.model().submit(
                pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0
            );
            pose.popPose();
        }
    }

    // Built models together with the snapshot lists they were built from.
    private record CachedSnapshot(
        List<BlueprintSnapshotEntity.SnapshotBlockEntry> blockSource,
        List<BlueprintSnapshotRenderState.RenderedBlock> blocks,
        List<BlueprintSnapshotEntity.SnapshotItemEntry> itemSource,
        List<BlueprintSnapshotRenderState.RenderedItem> items
    ) {}
}
