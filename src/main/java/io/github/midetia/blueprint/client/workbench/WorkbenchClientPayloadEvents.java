/*
 * Registers client-side handlers for three server-to-client payloads when the client payload
 * registration event fires. Each handler only forwards the decoded payload to a static client
 * state holder: blueprint detail and material refresh go to WorkbenchClientState, and projection
 * data goes to MasterTableClientState. The handling context is not used.
 */
package io.github.midetia.blueprint.client.workbench;

import io.github.midetia.blueprint.client.MasterTableClientState;
import io.github.midetia.blueprint.network.construction.MasterTableProjectionsPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchMaterialRefreshPayload;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "mod_blueprint", value = Dist.CLIENT)
public final class WorkbenchClientPayloadEvents {
    private WorkbenchClientPayloadEvents() {
    }

    @SubscribeEvent
    public static void registerPayloadHandlers(RegisterClientPayloadHandlersEvent event) {
        // Detail payloads replace every detail field at once, or clear the detail when nothing is
        // selected.
        event.register(WorkbenchBlueprintDetailPayload.TYPE, (WorkbenchBlueprintDetailPayload payload, IPayloadContext context) -> WorkbenchClientState.receiveDetail(payload));
        event.register(MasterTableProjectionsPayload.TYPE, (MasterTableProjectionsPayload payload, IPayloadContext context) -> MasterTableClientState.receive(payload));
        event.register(WorkbenchMaterialRefreshPayload.TYPE, (WorkbenchMaterialRefreshPayload payload, IPayloadContext context) -> WorkbenchClientState.receiveMaterials(payload));
    }
}
