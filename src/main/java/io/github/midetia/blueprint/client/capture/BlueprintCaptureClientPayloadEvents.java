/*
 * Registers the client handler for the capture-selection payload. Each selection the server sends
 * replaces the two corners stored in BlueprintCaptureClientState, and the selection outline is
 * drawn from those corners.
 */
package io.github.midetia.blueprint.client.capture;

import io.github.midetia.blueprint.network.capture.CaptureSelectionPayload;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

@EventBusSubscriber(modid = "mod_blueprint", value = Dist.CLIENT)
public final class BlueprintCaptureClientPayloadEvents {
    private BlueprintCaptureClientPayloadEvents() {
    }

    @SubscribeEvent
    public static void registerPayloadHandlers(RegisterClientPayloadHandlersEvent event) {
        event.register(
                CaptureSelectionPayload.TYPE,
                (payload, context) -> BlueprintCaptureClientState.update(payload.first(), payload.second())
        );
    }
}
