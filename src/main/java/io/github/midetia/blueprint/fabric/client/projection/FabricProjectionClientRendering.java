/*
 * Hooks projection rendering into Fabric client events. It registers the anchor entity renderer
 * and a per-tick update that keeps the client-only preview anchor at the spot the player is aiming
 * at. It also adds a pass before gizmos that draws overlay cuboids. The tick update and the
 * overlay pass compute the preview anchor with the same call and the same inputs (eye position,
 * look angle, preview distance, size and transform).
 */
package io.github.midetia.blueprint.fabric.client.projection;

import io.github.midetia.blueprint.client.projection.ProjectionClientState;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.projection.ProjectionTransforms;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.gizmos.Gizmos;

public final class FabricProjectionClientRendering {
    private FabricProjectionClientRendering() {
    }

    public static void register() {
        EntityRendererRegistry.register(BlueprintContent.PROJECTION_ANCHOR, ProjectionAnchorRenderer::new);
        ClientTickEvents.END_CLIENT_TICK.register(FabricProjectionClientRendering::updatePreviewAnchor);
        LevelRenderEvents.BEFORE_GIZMOS.register(context -> {
            // The cuboids are emitted inside the level renderer's per-frame gizmo collection, and
            // try-with-resources closes that collection even if overlay rendering throws.
            try (Gizmos.TemporaryCollection ignored = context.levelRenderer().collectPerFrameRenderThreadGizmos()) {
                FabricProjectionOverlayRenderer.render(context.levelState().cameraRenderState.cullFrustum);
            }
        });
    }

    private static void updatePreviewAnchor(Minecraft minecraft) {
        // When the player or level is missing, the preview entity is removed so that none stays
        // behind in a stale level.
        if (minecraft.player == null || minecraft.level == null) {
            ProjectionPreviewAnchorClient.clear();
            return;
        }
        // If a preview exists, the entity moves to the computed anchor; if not, the entity is
        // removed.
        ProjectionClientState.preview().ifPresentOrElse(preview -> {
            var anchor = ProjectionTransforms.computeAnchor(
                    minecraft.player.getEyePosition(),
                    minecraft.player.getLookAngle(),
                    ProjectionClientState.previewDistance(),
                    preview.data().width(),
                    preview.data().length(),
                    preview.transform());
            ProjectionPreviewAnchorClient.update(minecraft.level, anchor);
        }, ProjectionPreviewAnchorClient::clear);
    }
}
