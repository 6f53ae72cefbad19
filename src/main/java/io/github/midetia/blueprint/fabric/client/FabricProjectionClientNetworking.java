/*
 * Registers the client-side receivers for projection, construction table, build mode, capture and
 * blueprint book payloads, and forwards each one to a static client-state holder. Projection sync
 * comes in three kinds: a start message, data batches and status batches. All three go into
 * ProjectionClientState, which also takes clear requests and the build-in-progress flag. These
 * handlers call the state classes straight from the receiver callback, without the
 * client().execute wrapping that the workbench and workspace receivers use. register() is meant to
 * run once during client initialization.
 */
package io.github.midetia.blueprint.fabric.client;

import io.github.midetia.blueprint.client.projection.ProjectionClientState;
import io.github.midetia.blueprint.fabric.client.screen.FabricConstructionTableScreen;
import io.github.midetia.blueprint.fabric.client.screen.FabricMasterConstructionTableScreen;
import io.github.midetia.blueprint.fabric.network.book.FabricBlueprintBookContentsPayload;
import io.github.midetia.blueprint.fabric.network.capture.FabricCaptureSelectionPayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricBuildModeStatePayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricConstructionBuildStatePayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableDetailPayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableStatePayload;
import io.github.midetia.blueprint.network.projection.ClearProjectionPayload;
import io.github.midetia.blueprint.network.projection.ProjectionStatusBatchPayload;
import io.github.midetia.blueprint.network.projection.ProjectionSyncBatchPayload;
import io.github.midetia.blueprint.network.projection.ProjectionSyncStartPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

final class FabricProjectionClientNetworking {
    private FabricProjectionClientNetworking() {
    }

    /**
     * Each registerGlobalReceiver call binds one payload TYPE to a handler. Only the master table
     * detail receiver reads the handler's context.
     */
    static void register() {
        ClientPlayNetworking.registerGlobalReceiver(
                ProjectionSyncStartPayload.TYPE,
                (payload, context) -> ProjectionClientState.beginSync(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(
                ProjectionSyncBatchPayload.TYPE,
                (payload, context) -> ProjectionClientState.receiveBatch(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(
                ProjectionStatusBatchPayload.TYPE,
                (payload, context) -> ProjectionClientState.receiveStatusBatch(payload)
        );
        // Only the projection id is passed on from the clear payload. Nothing else in it is read
        // here.
        ClientPlayNetworking.registerGlobalReceiver(
                ClearProjectionPayload.TYPE,
                (payload, context) -> ProjectionClientState.clearActiveProjection(payload.projectionId())
        );
        ClientPlayNetworking.registerGlobalReceiver(
                FabricMasterTableStatePayload.TYPE,
                (payload, context) -> FabricMasterTableClientState.receiveState(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(
                FabricMasterTableDetailPayload.TYPE,
                (payload, context) -> {
                    // One detail payload type serves two screens. It goes to the construction
                    // table state when that screen is open, otherwise to the master table state
                    // when the master screen is open. With any other screen open, or none, the
                    // payload is discarded.
                    if (context.client().gui.screen() instanceof FabricConstructionTableScreen) {
                        FabricConstructionTableClientState.receive(payload);
                    } else if (context.client().gui.screen() instanceof FabricMasterConstructionTableScreen) {
                        FabricMasterTableClientState.receiveDetail(payload);
                    }
                }
        );
        ClientPlayNetworking.registerGlobalReceiver(
                FabricBuildModeStatePayload.TYPE,
                (payload, context) -> FabricBuildModeClientState.receive(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(
                FabricCaptureSelectionPayload.TYPE,
                (payload, context) -> FabricBlueprintCaptureClientState.receive(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(
                FabricBlueprintBookContentsPayload.TYPE,
                (payload, context) -> FabricBlueprintBookClientState.receive(payload)
        );
        // Only the boolean building flag is read, and it sets the projection build-in-progress
        // state.
        ClientPlayNetworking.registerGlobalReceiver(
                FabricConstructionBuildStatePayload.TYPE,
                (payload, context) -> ProjectionClientState.setBuildInProgress(payload.building())
        );
    }
}
