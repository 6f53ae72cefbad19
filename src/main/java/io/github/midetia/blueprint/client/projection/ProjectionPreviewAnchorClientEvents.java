/*
 * At the end of each client tick, moves the preview anchor entity to the position the preview
 * would occupy. That position is computed from the player's eye, look direction, preview distance
 * and the preview's size and transform. When there is no level, no player or no preview, the
 * entity is removed so it does not outlive the preview.
 */
package io.github.midetia.blueprint.client.projection;

import io.github.midetia.blueprint.projection.ProjectionTransforms;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "mod_blueprint", value = Dist.CLIENT)
public final class ProjectionPreviewAnchorClientEvents {
    private ProjectionPreviewAnchorClientEvents() {
    }

    @SubscribeEvent
    public static void updatePreviewAnchor(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Optional<ProjectionClientState.PreviewProjection> preview = ProjectionClientState.preview();
        if (minecraft.level == null || minecraft.player == null || preview.isEmpty()) {
            ProjectionPreviewAnchorClient.clear();
            return;
        }
        ProjectionClientState.PreviewProjection value = preview.get();
        BlockPos anchor = ProjectionTransforms.computeAnchor(
                minecraft.player.getEyePosition(),
                minecraft.player.getLookAngle(),
                ProjectionClientState.previewDistance(),
                value.data().width(),
                value.data().length(),
                value.transform()
        );
        // Passing the current level lets update recreate the entity after a level change.
        ProjectionPreviewAnchorClient.update(minecraft.level, anchor);
    }
}
