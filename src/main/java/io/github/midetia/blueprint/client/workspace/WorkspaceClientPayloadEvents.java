/*
 * Registers the client-side handler for the workspace size sync payload. Each received payload
 * stores the new size in the client workspace state and then drops any selection corners the
 * client had picked.
 */
package io.github.midetia.blueprint.client.workspace;

import io.github.midetia.blueprint.network.WorkspaceSizeSyncPayload;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(value = Dist.CLIENT, modid = "mod_blueprint")
public final class WorkspaceClientPayloadEvents {
    private WorkspaceClientPayloadEvents() {
    }

    @SubscribeEvent
    public static void registerPayloadHandlers(RegisterClientPayloadHandlersEvent event) {
        event.register(WorkspaceSizeSyncPayload.TYPE, (WorkspaceSizeSyncPayload payload, IPayloadContext context) -> {
            WorkspaceClientState.update(payload.size());
            // Clearing after the update means bounds() returns empty until both corners are set
            // again against the new size.
            WorkspaceSelectionClientState.clear();
        });
    }
}
