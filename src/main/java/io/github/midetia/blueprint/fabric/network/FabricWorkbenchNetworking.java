/*
 * Sets up the blueprint workbench and import/export packets. It first calls the transfer service's
 * own register, then registers codecs in both directions. It attaches server-thread receivers for
 * workbench actions, renames and incoming import chunks, and tells the transfer service to forget
 * each player who disconnects. send delivers a clientbound payload to one player.
 */
package io.github.midetia.blueprint.fabric.network;

import io.github.midetia.blueprint.fabric.transfer.FabricBlueprintTransferService;
import io.github.midetia.blueprint.fabric.workbench.FabricBlueprintWorkbenchService;
import io.github.midetia.blueprint.network.transfer.BlueprintExportChunkPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintImportChunkPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintImportResultPayload;
import io.github.midetia.blueprint.network.workbench.RenameBlueprintPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchActionPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchMaterialRefreshPayload;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class FabricWorkbenchNetworking {
    private FabricWorkbenchNetworking() {
    }

    /**
     * Call this once at startup. FabricBlueprintTransferService.register runs before this class
     * registers its own payload types.
     */
    public static void register() {
        FabricBlueprintTransferService.register();
        PayloadTypeRegistry.serverboundPlay().register(WorkbenchActionPayload.TYPE, WorkbenchActionPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RenameBlueprintPayload.TYPE, RenameBlueprintPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(WorkbenchBlueprintDetailPayload.TYPE, WorkbenchBlueprintDetailPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(WorkbenchMaterialRefreshPayload.TYPE, WorkbenchMaterialRefreshPayload.STREAM_CODEC);
        // Import chunks are the only serverbound transfer type. Export chunks and the import
        // result travel the other way, so they get codecs but no receivers.
        PayloadTypeRegistry.serverboundPlay().register(BlueprintImportChunkPayload.TYPE, BlueprintImportChunkPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BlueprintExportChunkPayload.TYPE, BlueprintExportChunkPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BlueprintImportResultPayload.TYPE, BlueprintImportResultPayload.STREAM_CODEC);
        ServerPlayNetworking.registerGlobalReceiver(WorkbenchActionPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricBlueprintWorkbenchService.handleAction(context.player(), payload)
        ));
        ServerPlayNetworking.registerGlobalReceiver(RenameBlueprintPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricBlueprintWorkbenchService.rename(context.player(), payload)
        ));
        // Each chunk becomes its own server-thread task. Tasks given to execute run in submission
        // order, so chunks reach acceptImportChunk in the order this receiver got them.
        ServerPlayNetworking.registerGlobalReceiver(BlueprintImportChunkPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricBlueprintTransferService.acceptImportChunk(context.player(), payload)
        ));
        // Runs for each disconnecting player and passes that player to forget. Unlike the
        // receivers, it is not wrapped in execute.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                FabricBlueprintTransferService.forget(handler.getPlayer())
        );
    }

    /**
     * Sends to a single player. The payload's type must be registered clientbound first.
     */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }
}
