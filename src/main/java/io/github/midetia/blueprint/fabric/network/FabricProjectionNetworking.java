/*
 * Registers the wire formats and server-side handlers for the projection, construction table,
 * master table, build mode, capture and blueprint book packets. It also offers helpers that push
 * payloads to one player or to every online player. registerPayloadTypes first registers each
 * payload type and its stream codec for its direction. It then attaches a receiver to every
 * serverbound type. Each receiver moves its work onto the server thread with
 * context.server().execute and then calls a service with the sending player. A join listener
 * queues the active projections for each player who connects.
 */
package io.github.midetia.blueprint.fabric.network;

import io.github.midetia.blueprint.book.FabricBlueprintBookNetworkService;
import io.github.midetia.blueprint.capture.FabricBlueprintCaptureService;
import io.github.midetia.blueprint.construction.FabricBuildModeService;
import io.github.midetia.blueprint.construction.FabricConstructionTableService;
import io.github.midetia.blueprint.construction.FabricMasterTableService;
import io.github.midetia.blueprint.fabric.network.book.FabricBlueprintBookContentsPayload;
import io.github.midetia.blueprint.fabric.network.book.FabricBlueprintBookSlotPayload;
import io.github.midetia.blueprint.fabric.network.book.FabricBookConfirmProjectionPayload;
import io.github.midetia.blueprint.fabric.network.book.FabricBookPreviewPayload;
import io.github.midetia.blueprint.fabric.network.book.FabricOpenBlueprintBookPayload;
import io.github.midetia.blueprint.fabric.network.capture.FabricCancelCaptureSelectionPayload;
import io.github.midetia.blueprint.fabric.network.capture.FabricCaptureCornerPayload;
import io.github.midetia.blueprint.fabric.network.capture.FabricCaptureSelectionPayload;
import io.github.midetia.blueprint.fabric.network.capture.FabricSaveCapturedBlueprintPayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricBuildModeExitPayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricBuildModeStatePayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricConstructionBuildStatePayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableDetailPayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableRenamePayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableStatePayload;
import io.github.midetia.blueprint.menu.ConstructionTableMenu;
import io.github.midetia.blueprint.network.construction.ConstructionActionPayload;
import io.github.midetia.blueprint.network.construction.MasterTableActionPayload;
import io.github.midetia.blueprint.network.construction.MasterTableRegionPayload;
import io.github.midetia.blueprint.network.projection.CancelProjectionPayload;
import io.github.midetia.blueprint.network.projection.ClearProjectionPayload;
import io.github.midetia.blueprint.network.projection.ConfirmProjectionPayload;
import io.github.midetia.blueprint.network.projection.ProjectionStatusBatchPayload;
import io.github.midetia.blueprint.network.projection.ProjectionSyncBatchPayload;
import io.github.midetia.blueprint.network.projection.ProjectionSyncStartPayload;
import io.github.midetia.blueprint.network.projection.RequestProjectionPreviewPayload;
import io.github.midetia.blueprint.projection.FabricProjectionService;
import io.github.midetia.blueprint.projection.FabricProjectionSyncService;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class FabricProjectionNetworking {
    /**
     * Private so the class holds only static entry points and is never instantiated.
     */
    private FabricProjectionNetworking() {
    }

    /**
     * Call this once during mod setup, before any of these packets are sent or received. Fabric
     * needs a payload type registered before it can encode or decode it.
     */
    public static void registerPayloadTypes() {
        // Serverbound types: the codecs decode what clients send. Each of the fifteen types
        // registered in this group gets a global receiver further down.
        PayloadTypeRegistry.serverboundPlay().register(
                RequestProjectionPreviewPayload.TYPE,
                RequestProjectionPreviewPayload.STREAM_CODEC
        );
        PayloadTypeRegistry.serverboundPlay().register(ConfirmProjectionPayload.TYPE, ConfirmProjectionPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CancelProjectionPayload.TYPE, CancelProjectionPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ConstructionActionPayload.TYPE, ConstructionActionPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MasterTableActionPayload.TYPE, MasterTableActionPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MasterTableRegionPayload.TYPE, MasterTableRegionPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FabricMasterTableRenamePayload.TYPE, FabricMasterTableRenamePayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FabricBuildModeExitPayload.TYPE, FabricBuildModeExitPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FabricCaptureCornerPayload.TYPE, FabricCaptureCornerPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FabricCancelCaptureSelectionPayload.TYPE, FabricCancelCaptureSelectionPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FabricSaveCapturedBlueprintPayload.TYPE, FabricSaveCapturedBlueprintPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FabricBlueprintBookSlotPayload.TYPE, FabricBlueprintBookSlotPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FabricOpenBlueprintBookPayload.TYPE, FabricOpenBlueprintBookPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FabricBookPreviewPayload.TYPE, FabricBookPreviewPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FabricBookConfirmProjectionPayload.TYPE, FabricBookConfirmProjectionPayload.STREAM_CODEC);

        // Clientbound types need only a codec on this side. The server encodes them through send
        // or sendToAll, and no receiver is registered here for any of them.
        PayloadTypeRegistry.clientboundPlay().register(FabricBuildModeStatePayload.TYPE, FabricBuildModeStatePayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FabricMasterTableStatePayload.TYPE, FabricMasterTableStatePayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FabricMasterTableDetailPayload.TYPE, FabricMasterTableDetailPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ProjectionSyncStartPayload.TYPE, ProjectionSyncStartPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ProjectionSyncBatchPayload.TYPE, ProjectionSyncBatchPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ProjectionStatusBatchPayload.TYPE, ProjectionStatusBatchPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ClearProjectionPayload.TYPE, ClearProjectionPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FabricCaptureSelectionPayload.TYPE, FabricCaptureSelectionPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FabricBlueprintBookContentsPayload.TYPE, FabricBlueprintBookContentsPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FabricConstructionBuildStatePayload.TYPE, FabricConstructionBuildStatePayload.STREAM_CODEC);

        // Receivers are called off the server thread, so each one hands its work to the server
        // through execute before it reads the player's inventory or changes any state. A preview
        // is queued only when the player holds the named blueprint in the hand chosen by offHand.
        // Otherwise the request is dropped and no reply is sent.
        ServerPlayNetworking.registerGlobalReceiver(RequestProjectionPreviewPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            if (FabricProjectionService.isHoldingBlueprint(
                    context.player(),
                    payload.blueprintId(),
                    payload.offHand()
            )) {
                FabricProjectionSyncService.queuePreview(context.player(), payload.blueprintId());
            }
        }));
        // The client-chosen transform and distance are forwarded unchanged. Unlike the preview
        // handler, this receiver performs no holding check of its own before calling confirm.
        ServerPlayNetworking.registerGlobalReceiver(ConfirmProjectionPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricProjectionService.confirm(context.player(), payload.blueprintId(), payload.offHand(), payload.transform(), payload.distance())
        ));
        // No payload field is read. The sender alone decides which projection cancelLatest acts
        // on.
        ServerPlayNetworking.registerGlobalReceiver(CancelProjectionPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricProjectionService.cancelLatest(context.player())
        ));
        ServerPlayNetworking.registerGlobalReceiver(ConstructionActionPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            // Actions are honoured only while the sender's open container is a
            // ConstructionTableMenu. That exact menu instance is passed on, so the service works
            // on the table this player has open. With any other menu open, the packet is ignored.
            if (context.player().containerMenu instanceof ConstructionTableMenu menu) {
                switch (payload.action()) {
                    case QUICK_BUILD -> FabricConstructionTableService.startQuickBuild(context.player(), menu);
                    case REPLACE_MATERIAL -> FabricConstructionTableService.replaceMaterial(context.player(), menu, payload.sourceItemId(), payload.targetItem());
                    // Any action other than QUICK_BUILD and REPLACE_MATERIAL falls through here
                    // and does nothing.
                    default -> {
                    }
                }
            }
        }));
        // Master table action and region payloads are passed whole to the service, which reads
        // their fields itself.
        ServerPlayNetworking.registerGlobalReceiver(MasterTableActionPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricMasterTableService.handleAction(context.player(), payload)
        ));
        ServerPlayNetworking.registerGlobalReceiver(MasterTableRegionPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricMasterTableService.updateRegion(context.player(), payload)
        ));
        // Only the new name is taken from the payload. The projection to rename is whatever the
        // service treats as selected for this player.
        ServerPlayNetworking.registerGlobalReceiver(FabricMasterTableRenamePayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricMasterTableService.renameSelectedProjection(context.player(), payload.name())
        ));
        ServerPlayNetworking.registerGlobalReceiver(FabricBuildModeExitPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricBuildModeService.exit(context.player())
        ));
        // Only the corner packet carries data, a block position. The cancel and save packets that
        // follow read nothing but the sender.
        ServerPlayNetworking.registerGlobalReceiver(FabricCaptureCornerPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricBlueprintCaptureService.selectCorner(context.player(), payload.position())
        ));
        ServerPlayNetworking.registerGlobalReceiver(FabricCancelCaptureSelectionPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricBlueprintCaptureService.cancelSelection(context.player())
        ));
        ServerPlayNetworking.registerGlobalReceiver(FabricSaveCapturedBlueprintPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricBlueprintCaptureService.save(context.player())
        ));
        // The whole slot payload goes to swapSlot, so this handler makes no assumption about its
        // fields.
        ServerPlayNetworking.registerGlobalReceiver(FabricBlueprintBookSlotPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricBlueprintBookNetworkService.swapSlot(context.player(), payload)
        ));
        ServerPlayNetworking.registerGlobalReceiver(FabricOpenBlueprintBookPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricBlueprintBookNetworkService.open(context.player(), payload.bookId())
        ));
        // Mirrors the plain preview handler, but the holding check takes the book id too. Both
        // paths end in the same queuePreview call, keyed only by player and blueprintId.
        ServerPlayNetworking.registerGlobalReceiver(FabricBookPreviewPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            if (FabricProjectionService.isHoldingBookBlueprint(context.player(), payload.bookId(), payload.blueprintId(), payload.offHand())) {
                FabricProjectionSyncService.queuePreview(context.player(), payload.blueprintId());
            }
        }));
        // Same as the plain confirm but with the book id added. The transform and distance are
        // again forwarded unchecked.
        ServerPlayNetworking.registerGlobalReceiver(FabricBookConfirmProjectionPayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricProjectionService.confirmBook(context.player(), payload.bookId(), payload.blueprintId(), payload.offHand(), payload.transform(), payload.distance())
        ));
        // Fires once for each player connection on the server, and the joining player is taken
        // from the connection handler.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                FabricProjectionSyncService.queueActiveProjectionsForPlayer(handler.getPlayer())
        );
    }

    /**
     * Delivers one clientbound payload to one player. Its type must already be registered
     * clientbound, as registerPayloadTypes does for this group.
     */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    /**
     * Sends the same payload object to each player online at the time of the call, one send per
     * player. With nobody online, the loop sends nothing.
     */
    public static void sendToAll(MinecraftServer server, CustomPacketPayload payload) {
        for (ServerPlayer player : PlayerLookup.all(server)) {
            ServerPlayNetworking.send(player, payload);
        }
    }
}
