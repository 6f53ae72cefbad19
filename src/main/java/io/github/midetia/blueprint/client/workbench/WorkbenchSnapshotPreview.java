/*
 * Draws the workbench's captured snapshot as a rotatable model inside a GUI rectangle. The input
 * methods forward to a WorkbenchPreviewCamera stamped with System.nanoTime, and rotate has an
 * effect only between beginDrag and endDrag, because the camera ignores drag samples otherwise.
 * Each draw advances the camera, reads the snapshot views from WorkbenchClientState, creates one
 * BlueprintSnapshotEntity on first use, hands it new lists only when the views change, and renders
 * it through its entity renderer at a fitted and zoomed scale.
 */
package io.github.midetia.blueprint.client.workbench;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.entity.BlueprintSnapshotEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;

import org.joml.Vector3f;

/**
 * The draggable blueprint preview. The client state provides the captured
 * snapshot; this owns one transient entity and draws it with its entity
 * renderer.
 */
public final class WorkbenchSnapshotPreview {
    private final WorkbenchPreviewCamera camera = new WorkbenchPreviewCamera();
    private BlueprintSnapshotEntity snapshotEntity;

    public void beginDrag() {
        camera.beginDrag(System.nanoTime());
    }

    public void rotate(double dx, double dy) {
        camera.drag(dx, dy, System.nanoTime());
    }

    public void endDrag() {
        camera.endDrag(System.nanoTime());
    }

    public void stopMotion() {
        camera.stopMotion();
    }

    public void zoom(double scroll) {
        camera.zoom(scroll);
    }

    public void resetView() {
        camera.reset();
    }

    /**
     * These are the lists last fed to the entity, compared by identity so that unchanged views are
     * not rebuilt; because they start as empty lists, the first draw with content feeds the
     * entity.
     */
    private List<WorkbenchClientState.SnapshotBlockView> fedViews = List.of();
    private List<WorkbenchClientState.SnapshotEntityView> fedEntityViews = List.of();

    public void draw(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
        float reveal) {
        // The camera is advanced before the early returns so its clock keeps moving even on frames
        // where nothing is drawn.
        camera.update(System.nanoTime());
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return;
        }

        final List<WorkbenchClientState.SnapshotBlockView> views = WorkbenchClientState.snapshotBlocks();
        final List<WorkbenchClientState.SnapshotEntityView> entityViews = WorkbenchClientState.snapshotEntities();
        // Nothing is created or drawn while the snapshot is empty.
        if (views.isEmpty() && entityViews.isEmpty()) {
            return;
        }

        // The entity is created once and reused across frames and snapshot changes; only its lists
        // are replaced.
        if (snapshotEntity == null) {
            snapshotEntity = new BlueprintSnapshotEntity(
                BlueprintContent.BLUEPRINT_SNAPSHOT_ENTITY.get(),
                minecraft.level
            );
        }
        if (views != fedViews || entityViews != fedEntityViews) {
            // Feed the current client views into the preview entity.
            final List<BlueprintSnapshotEntity.SnapshotBlockEntry> entries =
                new ArrayList<>(views.size());
            for (final WorkbenchClientState.SnapshotBlockView view : views) {
                entries.add(new BlueprintSnapshotEntity.SnapshotBlockEntry(
                    new BlockPos(view.x(), view.y(), view.z()), view.state()
                ));
            }
            // Captured entities are shown by their icon stacks.
            final List<BlueprintSnapshotEntity.SnapshotItemEntry> items =
                new ArrayList<>(entityViews.size());
            for (final WorkbenchClientState.SnapshotEntityView view : entityViews) {
                items.add(new BlueprintSnapshotEntity.SnapshotItemEntry(
                    view.x(), view.y(), view.z(), view.icon()
                ));
            }
            // The new lists replace the entity's snapshot, and the renderer compares its lists by
            // identity to decide whether to rebuild models.
            snapshotEntity.setSnapshot(
                List.copyOf(entries),
                List.copyOf(items),
                WorkbenchClientState.structureWidth(),
                WorkbenchClientState.structureHeight(),
                WorkbenchClientState.structureLength()
            );
            fedViews = views;
            fedEntityViews = entityViews;
        }

        final EntityRenderer<? super BlueprintSnapshotEntity, ?> renderer =
            minecraft.getEntityRenderDispatcher().getRenderer(snapshotEntity);
        final EntityRenderState state = renderer.createRenderState(snapshotEntity, 1.0F);
        // The preview has no ground or selection: drop shadows and outline.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        final int structureWidth = WorkbenchClientState.structureWidth();
        final int structureHeight = WorkbenchClientState.structureHeight();
        final int structureLength = WorkbenchClientState.structureLength();
        // The scale is the fit scale times the user zoom times a reveal factor: reveal 0 gives
        // 0.82 of the size and reveal 1 gives the full size.
        final float scale = WorkbenchPreviewCamera.fitScale(
            structureWidth, structureHeight, structureLength, width, height
        ) * camera.zoom() * (0.82F + reveal * 0.18F);

        // The scissor keeps the model from drawing outside the rectangle when it is zoomed in.
        graphics.enableScissor(x, y, x + width, y + height);
        graphics.entity(
            state, scale, new Vector3f(0.0F, 0.0F, 0.0F), camera.rotation(), null,
            x, y, x + width, y + height
        );
        graphics.disableScissor();
    }
}
