/*
 * Connects each client-bound payload of the mod to its handler when the client registers payload
 * handlers. Projection data arrives as a start payload followed by batches; status batches, clear
 * messages and the build flag also go to ProjectionClientState, which the anchor renderer reads
 * during extraction and submission. Blueprint export chunks go to the file exchange, and import
 * results go to the import screen. No handler uses the context: each one forwards only the payload
 * or a single field of it.
 */
package io.github.midetia.blueprint.client.projection;

import io.github.midetia.blueprint.client.BlueprintFileExchange;
import io.github.midetia.blueprint.client.BlueprintImportScreen;
import io.github.midetia.blueprint.network.construction.ConstructionBuildStatePayload;
import io.github.midetia.blueprint.network.projection.ClearProjectionPayload;
import io.github.midetia.blueprint.network.projection.ProjectionStatusBatchPayload;
import io.github.midetia.blueprint.network.projection.ProjectionSyncBatchPayload;
import io.github.midetia.blueprint.network.projection.ProjectionSyncStartPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintExportChunkPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintImportResultPayload;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

@EventBusSubscriber(modid = "mod_blueprint", value = Dist.CLIENT)
public final class ProjectionClientPayloadEvents {
    private ProjectionClientPayloadEvents() {
    }

    @SubscribeEvent
    public static void registerPayloadHandlers(RegisterClientPayloadHandlersEvent event) {
        event.register(ProjectionSyncStartPayload.TYPE, (payload, context) ->
                ProjectionClientState.beginSync(payload));
        event.register(ProjectionSyncBatchPayload.TYPE, (payload, context) ->
                ProjectionClientState.receiveBatch(payload));
        event.register(ProjectionStatusBatchPayload.TYPE, (payload, context) ->
                ProjectionClientState.receiveStatusBatch(payload));
        event.register(ClearProjectionPayload.TYPE, (payload, context) ->
                ProjectionClientState.clearActiveProjection(payload.projectionId()));
        // The building flag set here makes the anchor renderer's submit skip every non-preview
        // anchor until the flag is cleared.
        event.register(ConstructionBuildStatePayload.TYPE, (payload, context) ->
                ProjectionClientState.setBuildInProgress(payload.building()));
        event.register(BlueprintExportChunkPayload.TYPE, (payload, context) ->
                BlueprintFileExchange.handleExportChunk(payload));
        event.register(BlueprintImportResultPayload.TYPE, (payload, context) ->
                BlueprintImportScreen.receiveResult(payload));
    }
}
