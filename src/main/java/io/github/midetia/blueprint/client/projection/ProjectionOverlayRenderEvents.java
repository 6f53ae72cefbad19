/*
 * Draws the projection overlays while the level render state is extracted each frame. Placed
 * projections are drawn first. Then, if a player exists and a preview is held, the preview is
 * drawn at an anchor recomputed from the eye position, look direction, preview distance and the
 * preview's width, length and transform. These are the same inputs the tick handler uses to place
 * the preview anchor entity.
 */
package io.github.midetia.blueprint.client.projection;

import io.github.midetia.blueprint.projection.ProjectionTransforms;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.Gizmos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

@EventBusSubscriber(modid = "mod_blueprint", value = Dist.CLIENT)
public final class ProjectionOverlayRenderEvents {
    private ProjectionOverlayRenderEvents() {
    }

    @SubscribeEvent
    public static void renderProjectionOverlay(ExtractLevelRenderStateEvent event) {
        // Gizmos emitted inside this block go into the per-frame collection, which is closed when
        // the block exits, including on an exception.
        try (Gizmos.TemporaryCollection ignored = event.getLevelExtractor().collectPerFrameMainThreadGizmos()) {
            ProjectionRenderer.renderActive(event.getFrustum());

            Minecraft minecraft = Minecraft.getInstance();
            Optional<ProjectionClientState.PreviewProjection> preview = ProjectionClientState.preview();
            if (minecraft.player != null && preview.isPresent()) {
                ProjectionClientState.PreviewProjection value = preview.get();
                BlockPos anchor = ProjectionTransforms.computeAnchor(
                        minecraft.player.getEyePosition(),
                        minecraft.player.getLookAngle(),
                        ProjectionClientState.previewDistance(),
                        value.data().width(),
                        value.data().length(),
                        value.transform()
                );
                ProjectionRenderer.renderPreview(event.getFrustum(), anchor);
            }
        }
    }
}
