/*
 * Draws the current capture selection each frame as a stroked and filled box in the world, using
 * the bounds held by BlueprintCaptureClientState. Nothing is drawn while no level is loaded or no
 * first corner has been received.
 */
package io.github.midetia.blueprint.client.capture;

import net.minecraft.client.Minecraft;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

@EventBusSubscriber(modid = "mod_blueprint", value = Dist.CLIENT)
public final class BlueprintCaptureRenderEvents {
    private static final GizmoStyle SELECTION_STYLE = GizmoStyle.strokeAndFill(0xFFE8C85E, 1.5F,
            0x1FE8C85E);

    private BlueprintCaptureRenderEvents() {
    }

    @SubscribeEvent
    public static void renderSelection(ExtractLevelRenderStateEvent event) {
        if (Minecraft.getInstance().level == null) {
            return;
        }
        BlueprintCaptureClientState.bounds().ifPresent(bounds -> {
            // Gizmos added inside this try block go into the per-frame collection, which is closed
            // when the block ends.
            try (Gizmos.TemporaryCollection ignored = event.getLevelExtractor()
                    .collectPerFrameMainThreadGizmos()) {
                // Each maximum coordinate gets +1 because a block position names that block's
                // lowest corner. Bounds from (0,0,0) to (2,0,0) therefore become a box from x=0 to
                // x=3, three blocks long and one block high and deep.
                Gizmos.cuboid(new AABB(bounds.minimum().getX(), bounds.minimum().getY(), bounds.minimum().getZ(),
                                bounds.maximum().getX() + 1.0, bounds.maximum().getY() + 1.0,
                                bounds.maximum().getZ() + 1.0),
                        SELECTION_STYLE);
            }
        });
    }
}
