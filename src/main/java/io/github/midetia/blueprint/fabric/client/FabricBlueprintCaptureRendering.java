/*
 * Draws the capture selection as a cuboid gizmo in the world every frame. It does so only while
 * the player holds the blueprint axe in either hand and the client state has a selection.
 */
package io.github.midetia.blueprint.fabric.client;

import io.github.midetia.blueprint.content.BlueprintContent;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;

final class FabricBlueprintCaptureRendering {
    // Opaque outline with a translucent fill for the captured selection.
    private static final GizmoStyle SELECTION = GizmoStyle.strokeAndFill(
        0xFFE8C85E,
        1.0f,
        0x1FE8C85E
    );

    private FabricBlueprintCaptureRendering() {
    }

    static void register() {
        // Hooked to the level render event that fires before gizmos are drawn.
        LevelRenderEvents.BEFORE_GIZMOS.register(context -> render());
    }

    private static void render() {
        Minecraft minecraft = Minecraft.getInstance();
        // Because && binds tighter than ||, this returns early when there is no level, no player,
        // or neither hand holds the axe.
        if (minecraft.level == null || minecraft.player == null
            || !minecraft.player.getMainHandItem().is(BlueprintContent.BLUEPRINT_AXE)
                && !minecraft.player.getOffhandItem().is(BlueprintContent.BLUEPRINT_AXE)) {
            return;
        }
        FabricBlueprintCaptureClientState.bounds().ifPresent(selection -> {
            // Try-with-resources closes the per-frame collection once the cuboid has been added to
            // it.
            try (Gizmos.TemporaryCollection collection = minecraft.levelRenderer
                .collectPerFrameRenderThreadGizmos()) {
                // The maximum corner is widened by one block so both corner blocks are covered.
                Gizmos.cuboid(new AABB(
                    selection.minimum().getX(),
                    selection.minimum().getY(),
                    selection.minimum().getZ(),
                    selection.maximum().getX() + 1.0,
                    selection.maximum().getY() + 1.0,
                    selection.maximum().getZ() + 1.0
                ), SELECTION);
            }
        });
    }
}
