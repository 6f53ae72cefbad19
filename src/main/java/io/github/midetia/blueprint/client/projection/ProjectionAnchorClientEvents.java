/*
 * Registers, on the client side only, ProjectionAnchorRenderer as the renderer for the projection
 * anchor entity type while entity renderers are being registered; the private constructor keeps
 * this holder class from being instantiated.
 */
package io.github.midetia.blueprint.client.projection;

import io.github.midetia.blueprint.content.BlueprintContent;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "mod_blueprint", value = Dist.CLIENT)
public final class ProjectionAnchorClientEvents {
    private ProjectionAnchorClientEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(BlueprintContent.PROJECTION_ANCHOR.get(), ProjectionAnchorRenderer::new);
    }
}
