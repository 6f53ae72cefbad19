/*
 * Registers client receivers for workbench detail and material updates, and for blueprint export
 * chunks and import results. Every handler wraps its work in context.client().execute, so the
 * update runs as a task on the Minecraft client thread rather than inside the network callback.
 * The receivers themselves hold no state.
 */
package io.github.midetia.blueprint.fabric.client;

import io.github.midetia.blueprint.fabric.client.screen.FabricBlueprintImportScreen;
import io.github.midetia.blueprint.network.transfer.BlueprintExportChunkPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintImportResultPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchMaterialRefreshPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

final class FabricWorkbenchClientNetworking {
    private FabricWorkbenchClientNetworking() {
    }

    static void register() {
        // Detail and material refresh both land in FabricWorkbenchClientState, which checks them
        // against the currently selected slot.
        ClientPlayNetworking.registerGlobalReceiver(
                WorkbenchBlueprintDetailPayload.TYPE,
                (payload, context) -> context.client().execute(
                        () -> FabricWorkbenchClientState.receiveDetail(payload)
                )
        );
        ClientPlayNetworking.registerGlobalReceiver(
                WorkbenchMaterialRefreshPayload.TYPE,
                (payload, context) -> context.client().execute(
                        () -> FabricWorkbenchClientState.receiveMaterials(payload)
                )
        );
        // Export chunks go to FabricBlueprintFileExchange, which the client initializer also
        // registers separately.
        ClientPlayNetworking.registerGlobalReceiver(
                BlueprintExportChunkPayload.TYPE,
                (payload, context) -> context.client().execute(
                        () -> FabricBlueprintFileExchange.receive(payload)
                )
        );
        ClientPlayNetworking.registerGlobalReceiver(
                BlueprintImportResultPayload.TYPE,
                (payload, context) -> context.client().execute(
                        () -> FabricBlueprintImportScreen.receive(payload)
                )
        );
    }
}
