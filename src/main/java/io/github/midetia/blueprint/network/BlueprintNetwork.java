/*
 * Registers every network payload of the blueprint features on one versioned channel and routes
 * each client request to the matching workspace, workbench, projection, construction, book or
 * transfer service. Server-bound payloads get a handler here; client-bound ones are registered
 * with type and codec only, so the server can encode and send them. Each handler first requires
 * the sender to be a server player, and most also require a specific open menu or a matching
 * blueprint item in hand before anything changes. Outcomes reach the player as translated chat
 * messages or as detail payloads sent back to that player. The class holds no fields, so handlers
 * share no state here; register must be called on the mod event bus before NeoForge fires the
 * payload registration event.
 */
package io.github.midetia.blueprint.network;

import io.github.midetia.blueprint.book.BlueprintBookService;
import io.github.midetia.blueprint.capture.BlueprintCaptureService;
import io.github.midetia.blueprint.construction.BuildModeService;
import io.github.midetia.blueprint.construction.ConstructionTableService;
import io.github.midetia.blueprint.construction.MasterTableService;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.SelectionCorner;
import io.github.midetia.blueprint.data.blueprint.WorkspaceArea;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSelection;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.menu.BlueprintWorkbenchMenu;
import io.github.midetia.blueprint.menu.ConstructionTableMenu;
import io.github.midetia.blueprint.menu.MasterConstructionTableMenu;
import io.github.midetia.blueprint.network.book.BlueprintBookContentsPayload;
import io.github.midetia.blueprint.network.book.BlueprintBookNetworkService;
import io.github.midetia.blueprint.network.book.BlueprintBookSlotPayload;
import io.github.midetia.blueprint.network.book.BlueprintBookSlotResultPayload;
import io.github.midetia.blueprint.network.book.ConfirmBookProjectionPayload;
import io.github.midetia.blueprint.network.book.RequestBookProjectionPayload;
import io.github.midetia.blueprint.network.capture.CaptureSelectionPayload;
import io.github.midetia.blueprint.network.capture.SaveCapturedBlueprintPayload;
import io.github.midetia.blueprint.network.construction.BuildModeExitPayload;
import io.github.midetia.blueprint.network.construction.BuildModeStatePayload;
import io.github.midetia.blueprint.network.construction.ConstructionActionPayload;
import io.github.midetia.blueprint.network.construction.ConstructionBuildStatePayload;
import io.github.midetia.blueprint.network.construction.MasterTableActionPayload;
import io.github.midetia.blueprint.network.construction.MasterTableProjectionsPayload;
import io.github.midetia.blueprint.network.construction.MasterTableRegionPayload;
import io.github.midetia.blueprint.network.projection.ClearProjectionPayload;
import io.github.midetia.blueprint.network.projection.ConfirmProjectionPayload;
import io.github.midetia.blueprint.network.projection.ProjectionStatusBatchPayload;
import io.github.midetia.blueprint.network.projection.ProjectionSyncBatchPayload;
import io.github.midetia.blueprint.network.projection.ProjectionSyncStartPayload;
import io.github.midetia.blueprint.network.projection.RequestProjectionPreviewPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintExportChunkPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintImportChunkPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintImportResultPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintTransferService;
import io.github.midetia.blueprint.network.workbench.WorkbenchActionPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchDetailService;
import io.github.midetia.blueprint.network.workbench.WorkbenchMaterialRefreshPayload;
import io.github.midetia.blueprint.projection.ProjectionActivationResult;
import io.github.midetia.blueprint.projection.ProjectionActivationStatus;
import io.github.midetia.blueprint.projection.ProjectionService;
import io.github.midetia.blueprint.projection.ProjectionSyncService;
import io.github.midetia.blueprint.projection.ProjectionTransforms;
import io.github.midetia.blueprint.workspace.BlueprintDimensions;
import io.github.midetia.blueprint.workspace.SelectionUpdateResult;
import io.github.midetia.blueprint.workspace.SelectionUpdateStatus;
import io.github.midetia.blueprint.workspace.WorkspaceOpenResult;
import io.github.midetia.blueprint.workspace.WorkspaceOpenStatus;
import io.github.midetia.blueprint.workspace.WorkspaceResizeService;
import io.github.midetia.blueprint.workspace.WorkspaceResizeStatus;
import io.github.midetia.blueprint.workspace.WorkspaceSaveService;
import io.github.midetia.blueprint.workspace.WorkspaceSaveStatus;
import io.github.midetia.blueprint.workspace.WorkspaceService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 集中注册 C2S 请求与 S2C 快照，并在校验成功后分发到各业务服务。 */
public final class BlueprintNetwork {
    /**
     * Private constructor: the class is only a holder for static registration and handler methods.
     */
    private BlueprintNetwork() {
    }

    /** 将载荷注册流程接入 NeoForge 模组事件总线。 */
    public static void register(IEventBus modEventBus) {
        // registerPayloads runs only when NeoForge posts RegisterPayloadHandlersEvent on this bus,
        // so this must be wired during mod construction, before that event fires.
        modEventBus.addListener(BlueprintNetwork::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The version string labels this whole payload set; NeoForge compares it between the two
        // sides, so it should change whenever any codec below changes its wire format.
        var registrar = event.registrar("1");

        // Each playToServer entry binds a type, its codec and the handler that runs when the
        // server receives it; the order of entries carries no meaning.
        registrar.playToServer(BeginWorkspacePayload.TYPE, BeginWorkspacePayload.STREAM_CODEC, BlueprintNetwork::handleBeginWorkspace);
        registrar.playToServer(LeaveWorkspacePayload.TYPE, LeaveWorkspacePayload.STREAM_CODEC, BlueprintNetwork::handleLeaveWorkspace);
        registrar.playToServer(SetSelectionPayload.TYPE, SetSelectionPayload.STREAM_CODEC, BlueprintNetwork::handleSetSelection);
        registrar.playToServer(SaveWorkspacePayload.TYPE, SaveWorkspacePayload.STREAM_CODEC, BlueprintNetwork::handleSaveWorkspace);
        registrar.playToServer(ResizeWorkspacePayload.TYPE, ResizeWorkspacePayload.STREAM_CODEC, BlueprintNetwork::handleResizeWorkspace);
        registrar.playToServer(SaveCapturedBlueprintPayload.TYPE, SaveCapturedBlueprintPayload.STREAM_CODEC, BlueprintNetwork::handleSaveCapturedBlueprint);
        // Client-bound payloads are given only a type and codec here, which lets the server encode
        // them for PacketDistributor; no handler is attached in this method.
        registrar.playToClient(
                CaptureSelectionPayload.TYPE,
                CaptureSelectionPayload.STREAM_CODEC
        );
        registrar.playToServer(RequestProjectionPreviewPayload.TYPE, RequestProjectionPreviewPayload.STREAM_CODEC, BlueprintNetwork::handleRequestProjectionPreview);
        registrar.playToServer(MasterTableActionPayload.TYPE, MasterTableActionPayload.STREAM_CODEC, BlueprintNetwork::handleMasterTableAction);
        registrar.playToServer(RenameBlueprintPayload.TYPE, RenameBlueprintPayload.STREAM_CODEC, BlueprintNetwork::handleRenameBlueprint);
        registrar.playToServer(MasterTableRegionPayload.TYPE, MasterTableRegionPayload.STREAM_CODEC, BlueprintNetwork::handleMasterTableRegion);
        registrar.playToServer(BuildModeExitPayload.TYPE, BuildModeExitPayload.STREAM_CODEC, BlueprintNetwork::handleBuildModeExit);
        registrar.playToClient(
                BuildModeStatePayload.TYPE,
                BuildModeStatePayload.STREAM_CODEC
        );
        registrar.playToServer(
                ConstructionActionPayload.TYPE,
                ConstructionActionPayload.STREAM_CODEC,
                BlueprintNetwork::handleConstructionAction
        );
        registrar.playToServer(ConfirmProjectionPayload.TYPE, ConfirmProjectionPayload.STREAM_CODEC, BlueprintNetwork::handleConfirmProjection);
        registrar.playToClient(ConstructionBuildStatePayload.TYPE, ConstructionBuildStatePayload.STREAM_CODEC);
        registrar.playToClient(MasterTableProjectionsPayload.TYPE, MasterTableProjectionsPayload.STREAM_CODEC);
        registrar.playToClient(ProjectionSyncStartPayload.TYPE, ProjectionSyncStartPayload.STREAM_CODEC);
        registrar.playToClient(ProjectionSyncBatchPayload.TYPE, ProjectionSyncBatchPayload.STREAM_CODEC);
        registrar.playToClient(ProjectionStatusBatchPayload.TYPE, ProjectionStatusBatchPayload.STREAM_CODEC);
        registrar.playToClient(ClearProjectionPayload.TYPE, ClearProjectionPayload.STREAM_CODEC);
        registrar.playToClient(
                WorkspaceSizeSyncPayload.TYPE,
                WorkspaceSizeSyncPayload.STREAM_CODEC
        );
        registrar.playToServer(WorkbenchActionPayload.TYPE, WorkbenchActionPayload.STREAM_CODEC, BlueprintNetwork::handleWorkbenchAction);
        registrar.playToClient(
                WorkbenchBlueprintDetailPayload.TYPE,
                WorkbenchBlueprintDetailPayload.STREAM_CODEC
        );
        registrar.playToClient(
                WorkbenchMaterialRefreshPayload.TYPE,
                WorkbenchMaterialRefreshPayload.STREAM_CODEC
        );
        registrar.playToClient(BlueprintExportChunkPayload.TYPE, BlueprintExportChunkPayload.STREAM_CODEC);
        registrar.playToClient(BlueprintImportResultPayload.TYPE, BlueprintImportResultPayload.STREAM_CODEC);
        registrar.playToServer(BlueprintImportChunkPayload.TYPE, BlueprintImportChunkPayload.STREAM_CODEC, BlueprintNetwork::handleImportChunk);
        registrar.playToClient(BlueprintBookContentsPayload.TYPE, BlueprintBookContentsPayload.STREAM_CODEC);
        registrar.playToServer(BlueprintBookSlotPayload.TYPE, BlueprintBookSlotPayload.STREAM_CODEC, BlueprintNetwork::handleBlueprintBookSlot);
        registrar.playToClient(BlueprintBookSlotResultPayload.TYPE, BlueprintBookSlotResultPayload.STREAM_CODEC);
        registrar.playToServer(RequestBookProjectionPayload.TYPE, RequestBookProjectionPayload.STREAM_CODEC, BlueprintNetwork::handleRequestBookProjection);
        registrar.playToServer(ConfirmBookProjectionPayload.TYPE, ConfirmBookProjectionPayload.STREAM_CODEC, BlueprintNetwork::handleConfirmBookProjection);
    }

    private static void handleBlueprintBookSlot(
            BlueprintBookSlotPayload payload,
            IPayloadContext context
    ) {
        // The whole payload goes to the book service as is; this handler checks only that the
        // sender is a server player, with no menu or hand check.
        if (context.player() instanceof ServerPlayer player) {
            BlueprintBookNetworkService.swapSlot(player, payload);
        }
    }

    private static void handleRequestBookProjection(
            RequestBookProjectionPayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            // The preview is queued only if the player's book with that id exists and contains the
            // requested blueprint, so naming a blueprint id that is not in the book does nothing.
            BlueprintBookService.findBook(player, payload.bookId())
                    .filter(book -> BlueprintBookService.contains(book, payload.blueprintId()))
                    .ifPresent(book -> ProjectionSyncService.queuePreview(player, payload.blueprintId()));
        }
    }

    private static void handleConfirmBookProjection(
            ConfirmBookProjectionPayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            // Unlike the preview request, confirmation checks the book actually held in the hand
            // the client names, not a book found anywhere on the player.
            InteractionHand hand = payload.offHand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            ItemStack held = player.getItemInHand(hand);
            // Both conditions must hold: the held stack's book id equals the payload's id, and
            // that book contains the blueprint; otherwise the request is silently dropped.
            if (BlueprintBookService.bookId(held)
                            .filter(payload.bookId()::equals)
                            .isPresent()
                    && BlueprintBookService.contains(held, payload.blueprintId())) {
                activateProjection(
                        player,
                        payload.blueprintId(),
                        payload.transform(),
                        payload.distance()
                );
            }
        }
    }

    private static void handleImportChunk(BlueprintImportChunkPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // Chunk assembly and validation belong to the transfer service; this only ensures a
            // server player sent the chunk.
            BlueprintTransferService.handleImportChunk(player, payload);
        }
    }

    private static void handleBeginWorkspace(BeginWorkspacePayload payload, IPayloadContext context) {
        // The workbench menu must be the player's open container and still valid for them, so a
        // stale or forged request from a closed screen is ignored.
        if (context.player() instanceof ServerPlayer player
                && player.containerMenu instanceof BlueprintWorkbenchMenu menu
                && menu.stillValid(player)) {
            // If the workbench holds a blueprint item, that blueprint opens for editing; with no
            // blueprint id present, a fresh draft workspace opens instead.
            WorkspaceOpenResult result = menu
                    .heldBlueprintId(player)
                    .map(blueprintId -> WorkspaceService.openBlueprint(player, blueprintId))
                    .orElseGet(() -> WorkspaceService.openDraft(player));
            // Success is silent here; only failure statuses are turned into a chat message through
            // messageKey.
            if (!result.isOpened()) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(messageKey(result.status())));
            }
        }
    }

    private static void handleSaveCapturedBlueprint(
            SaveCapturedBlueprintPayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            // Only the player is passed on; no field of the payload is read by this handler.
            BlueprintCaptureService.save(player);
        }
    }

    /**
     * Maps each non-success open status to a translation key. OPENED throws because callers only
     * reach here after isOpened() returned false, so a success status arriving here is a caller
     * error.
     */
    private static String messageKey(WorkspaceOpenStatus status) {
        return switch (status) {
            case OPENED -> throw new IllegalArgumentException("成功状态没有错误消息");
            case ALREADY_EDITING -> "message.mod_blueprint.workspace.already_editing";
            case BLUEPRINT_NOT_FOUND -> "message.mod_blueprint.workspace.blueprint_not_found";
            case BLUEPRINT_LOCKED -> "message.mod_blueprint.workspace.blueprint_locked";
            case BLUEPRINT_FULL -> "message.mod_blueprint.workspace.blueprint_full";
            case WORKSPACE_DIMENSION_UNAVAILABLE -> "message.mod_blueprint.workspace.dimension_unavailable";
            case TELEPORT_FAILED -> "message.mod_blueprint.workspace.teleport_failed";
        };
    }

    private static void handleWorkbenchAction(WorkbenchActionPayload payload, IPayloadContext context) {
        // Every workbench action needs the workbench menu open and still valid; otherwise the
        // request is dropped before the slot is even read.
        if (!(context.player() instanceof ServerPlayer player)
                || !(player.containerMenu instanceof BlueprintWorkbenchMenu menu)
                || !menu.stillValid(player)) {
            return;
        }

        // The slot index is used by SELECT, TAKE, DELETE, EXPORT and EDIT; CREATE ignores it.
        int slot = payload.slot();
        switch (payload.action()) {
            case SELECT -> {
                // Slot must lie in [0, BLUEPRINT_SLOTS); with, say, 6 slots, an index of 6 or -1
                // returns without any effect.
                if (slot < 0 || slot >= BlueprintWorkbenchMenu.BLUEPRINT_SLOTS) {
                    return;
                }
                menu.selectSlot(slot);
                // After changing the selection the server pushes fresh detail for the selected
                // blueprint, so the client's detail panel follows the server's choice.
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                        player,
                        WorkbenchDetailService.detail(player, menu)
                );
            }
            case CREATE -> {
                MinecraftServer server = player.level().getServer();
                // The workspace dimension may be absent from the server; creation stops before
                // allocating anything, so no workspace area or blueprint record is made.
                ServerLevel workspaceLevel = server.getLevel(BlueprintDimensions.WORKSPACE_LEVEL);
                if (workspaceLevel == null) {
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("message.mod_blueprint.workspace.dimension_unavailable"));
                    return;
                }

                WorkspaceSessionStore sessions = WorkspaceSessionStore.get(server);
                // A default-size area is reserved in the session store and then prepared in the
                // workspace level before the blueprint record that refers to it is created.
                WorkspaceArea workspace = sessions.allocate(WorkspaceSize.DEFAULT);
                WorkspaceService.prepareNewWorkspace(workspaceLevel, workspace);
                BlueprintMetadata metadata = BlueprintStore.get(server)
                        .create(player.getUUID(), "新蓝图", workspace);
                // An empty structure of the default size is stored under the new id right away, so
                // later lookups of this blueprint's data find a record even before anything is
                // saved.
                BlueprintDataStore.get(server)
                        .put(new BlueprintStructure(metadata.id(), WorkspaceSize.DEFAULT, List.of()));
                ItemStack item = BlueprintItemFactory.create(metadata.id(), metadata.name());
                boolean inserted = false;
                // The new blueprint item goes into the first empty workbench slot; the loop stops
                // at the first hit so only one slot is filled.
                for (int index = 0; index < BlueprintWorkbenchMenu.BLUEPRINT_SLOTS; index++) {
                    if (menu.blueprintContainer().getItem(index).isEmpty()) {
                        menu.blueprintContainer().setItem(index, item);
                        inserted = true;
                        break;
                    }
                }
                // If every workbench slot is taken, the item goes to the player's inventory, and
                // if that is full too it is dropped at the player, so the created blueprint's item
                // always ends up somewhere.
                if (!inserted && !player.getInventory().add(item)) {
                    player.drop(item, false);
                }
            }
            case TAKE -> {
                if (slot < 0 || slot >= BlueprintWorkbenchMenu.BLUEPRINT_SLOTS) {
                    return;
                }
                // TAKE leaves the workbench item in place and gives the player a new item built
                // from the metadata the copy returns.
                ItemStack source = menu.blueprintContainer().getItem(slot);
                Optional<UUID> blueprintId = BlueprintItemFactory.blueprintId(source);
                if (blueprintId.isEmpty()) {
                    return;
                }
                // If copying yields no metadata, nothing is given; otherwise the copy goes to the
                // inventory, or is dropped when the inventory is full.
                WorkspaceService.copyBlueprint(player, blueprintId.get()).ifPresent(metadata -> {
                    ItemStack copy = BlueprintItemFactory.create(metadata.id(), metadata.name());
                    if (!player.getInventory().add(copy)) {
                        player.drop(copy, false);
                    }
                });
            }
            case DELETE -> {
                if (slot < 0 || slot >= BlueprintWorkbenchMenu.BLUEPRINT_SLOTS) {
                    return;
                }
                // Removing up to 64 takes the whole stack in the slot; only the item leaves the
                // container, and no stored blueprint record is touched here.
                net.minecraft.world.item.ItemStack removedStack = menu.blueprintContainer().removeItem(slot, 64);
                // An empty slot means nothing was removed, so the selection and client detail stay
                // as they were.
                if (removedStack.isEmpty()) {
                    return;
                }
                // When the deleted slot was the selected one, the selection is reset to -1 and an
                // empty detail is sent, so the client stops showing a blueprint that is no longer
                // there.
                if (menu.selectedSlot() == slot) {
                    menu.selectSlot(-1);
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                            player,
                            WorkbenchBlueprintDetailPayload.empty()
                    );
                }
            }
            case EXPORT -> {
                if (slot < 0 || slot >= BlueprintWorkbenchMenu.BLUEPRINT_SLOTS) {
                    return;
                }
                net.minecraft.world.item.ItemStack exportSource = menu.blueprintContainer().getItem(slot);
                // Export starts only when the slot holds an item carrying a blueprint id; empty or
                // foreign items are ignored.
                BlueprintItemFactory.blueprintId(exportSource).ifPresent(blueprintId ->
                        BlueprintTransferService.export(player, blueprintId));
            }
            case EDIT -> {
                if (slot < 0 || slot >= BlueprintWorkbenchMenu.BLUEPRINT_SLOTS) {
                    return;
                }
                // EDIT opens the slot's blueprint directly, using the same failure messages as
                // BeginWorkspace but without the draft fallback.
                BlueprintItemFactory.blueprintId(menu.blueprintContainer().getItem(slot))
                        .ifPresent(blueprintId -> {
                            WorkspaceOpenResult result = WorkspaceService.openBlueprint(player, blueprintId);
                            if (!result.isOpened()) {
                                player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(messageKey(result.status())));
                            }
                        });
            }
        }
    }

    private static void handleLeaveWorkspace(LeaveWorkspacePayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // Leaving is refused while this player's save is still running; the player stays in
            // the workspace and gets a message instead.
            if (WorkspaceSaveService.isSaving(player.getUUID())) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("message.mod_blueprint.workspace.save_in_progress"));
                return;
            }
            WorkspaceService.leave(player, true);
        }
    }

    private static void handleSetSelection(SetSelectionPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // The corner and position go to the workspace service, which decides whether the
            // position is accepted for the player's current workspace.
            SelectionUpdateResult result = WorkspaceService.updateSelection(player, payload.corner(), payload.position());
            if (result.status() == SelectionUpdateStatus.UPDATED) {
                // Any corner other than FIRST is reported as the second corner.
                String key = payload.corner() == SelectionCorner.FIRST
                        ? "message.mod_blueprint.workspace.first_corner_set"
                        : "message.mod_blueprint.workspace.second_corner_set";
                player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(key));
                // The size message is sent only when the updated selection yields bounds; a
                // selection without bounds gets just the corner message.
                result.selection()
                        .flatMap(WorkspaceSelection::bounds)
                        .ifPresent(bounds -> {
                            // The size is sent as width, height and length arguments, so the
                            // translation decides how they are shown.
                            WorkspaceSize size = bounds.size();
                            player.sendSystemMessage(
                                    net.minecraft.network.chat.Component.translatable(
                                            "message.mod_blueprint.workspace.selection_size",
                                            size.width(),
                                            size.height(),
                                            size.length()
                                    )
                            );
                        });
            } else if (result.status() == SelectionUpdateStatus.POSITION_OUTSIDE_WORKSPACE) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("message.mod_blueprint.workspace.position_outside"));
            }
        }
    }

    private static void handleSaveWorkspace(SaveWorkspacePayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // begin only starts the save; STARTED gets a progress message and the handler returns,
            // and any other status is mapped to an error key.
            WorkspaceSaveStatus status = WorkspaceSaveService.begin(player, payload.name());
            if (status == WorkspaceSaveStatus.STARTED) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("message.mod_blueprint.workspace.saving"));
                return;
            }
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(saveMessageKey(status)));
        }
    }

    private static void handleResizeWorkspace(ResizeWorkspacePayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // Width, length and terrain layers from the client go straight to the resize service,
            // which returns INVALID_SIZE when it rejects them.
            WorkspaceResizeStatus status = WorkspaceResizeService.begin(
                    player,
                    payload.width(),
                    payload.length(),
                    payload.terrainLayers()
            );
            if (status == WorkspaceResizeStatus.STARTED) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("message.mod_blueprint.workspace.resizing"));
                return;
            }
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(resizeMessageKey(status)));
        }
    }

    /**
     * Maps each non-success resize status to a key; STARTED throws since handleResizeWorkspace
     * returns before calling this on success.
     */
    private static String resizeMessageKey(WorkspaceResizeStatus status) {
        return switch (status) {
            case STARTED -> throw new IllegalArgumentException("成功状态没有错误消息");
            case NO_ACTIVE_WORKSPACE -> "message.mod_blueprint.workspace.no_active_workspace";
            case NOT_IN_WORKSPACE_DIMENSION -> "message.mod_blueprint.workspace.not_in_workspace_dimension";
            case INVALID_SIZE -> "message.mod_blueprint.workspace.resize_invalid";
            // A resize blocked by a running save and one blocked by another resize get different
            // keys: save_in_progress and resize_in_progress.
            case SAVE_IN_PROGRESS -> "message.mod_blueprint.workspace.save_in_progress";
            case RESIZE_ALREADY_RUNNING -> "message.mod_blueprint.workspace.resize_in_progress";
            case BLUEPRINT_NOT_FOUND -> "message.mod_blueprint.workspace.blueprint_not_found";
            case CONTENT_OUTSIDE_NEW_BOUNDS -> "message.mod_blueprint.workspace.resize_content_outside";
        };
    }

    /**
     * Maps each non-success save status to a key; STARTED throws because handleSaveWorkspace
     * returns early on that status.
     */
    private static String saveMessageKey(WorkspaceSaveStatus status) {
        return switch (status) {
            case STARTED -> throw new IllegalArgumentException("开始保存状态不应映射为错误消息");
            case NO_ACTIVE_WORKSPACE -> "message.mod_blueprint.workspace.no_active_workspace";
            case NOT_IN_WORKSPACE_DIMENSION -> "message.mod_blueprint.workspace.not_in_workspace_dimension";
            case SELECTION_REQUIRED -> "message.mod_blueprint.workspace.selection_required";
            case NAME_REQUIRED -> "message.mod_blueprint.workspace.name_required";
            case BLUEPRINT_NOT_FOUND -> "message.mod_blueprint.workspace.blueprint_not_found";
            // A second save request while one runs reuses the same save_in_progress key that
            // leaving mid-save shows.
            case SAVE_ALREADY_RUNNING -> "message.mod_blueprint.workspace.save_in_progress";
        };
    }

    private static void handleRequestProjectionPreview(RequestProjectionPreviewPayload payload, IPayloadContext context) {
        // A preview is queued only when the blueprint item in the hand the client names carries
        // the same id, so the client can't preview blueprints it doesn't hold.
        if (context.player() instanceof ServerPlayer player
                && holdsBlueprint(player, payload.blueprintId(), payload.offHand())) {
            ProjectionSyncService.queuePreview(player, payload.blueprintId());
        }
    }

    private static void handleConfirmProjection(ConfirmProjectionPayload payload, IPayloadContext context) {
        // Confirmation uses the same held-item check as the preview, then places the projection.
        if (context.player() instanceof ServerPlayer player
                && holdsBlueprint(player, payload.blueprintId(), payload.offHand())) {
            activateProjection(
                    player,
                    payload.blueprintId(),
                    payload.transform(),
                    payload.distance()
            );
        }
    }

    /**
     * Shared by hand-held and book confirmations: looks up the structure, clamps the distance,
     * computes an anchor in front of the player, checks it and activates the projection, messaging
     * the player on every path except a missing structure.
     */
    private static void activateProjection(
            ServerPlayer player,
            UUID blueprintId,
            ProjectionTransform transform,
            double requestedDistance
    ) {
        // The structure's width and length are needed for the anchor, so a blueprint without
        // stored data returns here with no message.
        Optional<BlueprintStructure> structure = BlueprintDataStore.get(player.level().getServer()).find(blueprintId);
        if (structure.isEmpty()) {
            return;
        }

        // The client's distance is clamped to 3 to 24 blocks: a request of 40 becomes 24, and 1
        // becomes 3.
        double distance = Mth.clamp(requestedDistance, 3.0D, 24.0D);
        // The anchor is derived from the eye position, the look direction, the clamped distance
        // and the structure's footprint under the requested transform.
        BlockPos anchor = ProjectionTransforms.computeAnchor(
                player.getEyePosition(),
                player.getLookAngle(),
                distance,
                structure.get().size().width(),
                structure.get().size().length(),
                transform
        );
        // An anchor outside the level's build height or horizontal limits is rejected before the
        // projection service is asked.
        if (!player.level().isInWorldBounds(anchor)) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("message.mod_blueprint.projection.invalid_target"));
            return;
        }

        ProjectionActivationResult result = ProjectionService.activate(
                player,
                blueprintId,
                anchor,
                transform
        );
        // Success needs both the ACTIVATED status and an instance; only then is the new projection
        // queued for sync to every player on the server.
        if (result.status() == ProjectionActivationStatus.ACTIVATED && result.instance().isPresent()) {
            ProjectionSyncService.queueActiveProjectionForAll(
                    player.level().getServer(),
                    result.instance().get()
            );
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("message.mod_blueprint.projection.activated"));
        } else {
            // Every other outcome is reported through projectionActivationMessageKey.
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(projectionActivationMessageKey(result.status())));
        }
    }

    private static boolean holdsBlueprint(ServerPlayer player, UUID blueprintId, boolean offHand) {
        // Only the named hand is checked; a matching blueprint in the other hand does not count.
        InteractionHand hand = offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // An item without a blueprint id yields an empty Optional, so non-blueprint items and
        // mismatched ids both give false.
        return BlueprintItemFactory.blueprintId(player.getItemInHand(hand))
                .filter(blueprintId::equals)
                .isPresent();
    }

    private static void handleMasterTableAction(MasterTableActionPayload payload, IPayloadContext context) {
        // Master table actions need only that menu as the open container; the slot and target item
        // are handed to the menu and MasterTableService as received.
        if (!(context.player() instanceof ServerPlayer player)
                || !(player.containerMenu instanceof MasterConstructionTableMenu menu)) {
            return;
        }
        switch (payload.action()) {
            case SELECT -> {
                // After selection the server sends the table's detail for the new selection back
                // to the player.
                menu.selectSlot(payload.slot());
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, MasterTableService.detail(player, menu));
            }
            case QUICK_BUILD -> MasterTableService.quickBuild(player, menu);
            case ENTER_BUILD_MODE -> MasterTableService.enterBuildMode(player, menu);
            case CANCEL_PROJECTION -> MasterTableService.cancelProjection(player, menu, payload.slot());
            case REPLACE_MATERIAL -> MasterTableService.replaceMaterial(player, menu, payload.slot(), payload.targetItem());
        }
    }

    private static void handleRenameBlueprint(RenameBlueprintPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // Surrounding whitespace is stripped before use, so a name of only spaces trims to empty
        // and the rename is dropped.
        String name = payload.name().trim();
        if (name.isEmpty()) {
            return;
        }
        // The rename is allowed only if the blueprint is in either hand, in the open workbench's
        // container, or in the open master table's container or among its region projections;
        // failing all four, nothing changes.
        if (!holdsBlueprint(player, payload.blueprintId(), false)
                && !holdsBlueprint(player, payload.blueprintId(), true)
                && !(player.containerMenu instanceof BlueprintWorkbenchMenu workbench
                        && containsBlueprint(workbench.blueprintContainer(), payload.blueprintId()))
                && !(player.containerMenu instanceof MasterConstructionTableMenu master
                        && (containsBlueprint(master.blueprintContainer(), payload.blueprintId())
                        || master.regionProjections().stream()
                                .anyMatch(entry -> entry.blueprintId().equals(payload.blueprintId()))))) {
            return;
        }
        // A false result from the store stops here, so item labels and client views are left
        // untouched.
        if (!BlueprintStore.get(player.level().getServer()).rename(payload.blueprintId(), name)) {
            return;
        }
        // Only the open menu's container items are relabelled, and that menu's detail is resent so
        // the client shows the stored name.
        if (player.containerMenu instanceof BlueprintWorkbenchMenu workbenchMenu) {
            renameItems(workbenchMenu.blueprintContainer(), payload.blueprintId(), name);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    WorkbenchDetailService.detail(player, workbenchMenu));
        } else if (player.containerMenu instanceof MasterConstructionTableMenu masterMenu) {
            renameItems(masterMenu.blueprintContainer(), payload.blueprintId(), name);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                    player, MasterTableService.detail(player, masterMenu));
            // The master table also resyncs its projection list, since region projections can
            // refer to the renamed blueprint.
            MasterTableService.syncProjections(player, masterMenu);
        }
    }

    /**
     * Scans every slot and returns on the first item whose blueprint id matches; an empty
     * container gives false.
     */
    private static boolean containsBlueprint(net.minecraft.world.Container container, UUID blueprintId) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (BlueprintItemFactory.blueprintId(container.getItem(slot)).filter(blueprintId::equals).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /** Relabels every item of the blueprint in the container, so item names match the stored name. */
    private static void renameItems(net.minecraft.world.Container container, UUID blueprintId, String name) {
        // Every matching slot is relabelled, not just the first, so duplicates of the same
        // blueprint all change.
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (BlueprintItemFactory.blueprintId(stack).filter(blueprintId::equals).isPresent()) {
                BlueprintItemFactory.rename(stack, name);
            }
        }
        // Marks the container changed once after the loop, so the relabelled stacks are saved and
        // synced.
        container.setChanged();
    }

    private static void handleMasterTableRegion(MasterTableRegionPayload payload, IPayloadContext context) {
        // Radii go to the service only while the master table menu is the open container.
        if (context.player() instanceof ServerPlayer player
                && player.containerMenu instanceof MasterConstructionTableMenu menu) {
            MasterTableService.setRegion(
                    player,
                    menu,
                    payload.radiusX(),
                    payload.radiusY(),
                    payload.radiusZ()
            );
        }
    }

    private static void handleBuildModeExit(BuildModeExitPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // Exiting build mode needs no menu; any server player may send it and the service acts
            // on that player.
            BuildModeService.exit(player);
        }
    }

    private static void handleConstructionAction(
            ConstructionActionPayload payload,
            IPayloadContext context
    ) {
        // Construction actions need the construction table menu as the open container; otherwise
        // the request is ignored.
        if (!(context.player() instanceof ServerPlayer player)
                || !(player.containerMenu instanceof ConstructionTableMenu menu)) {
            return;
        }
        switch (payload.action()) {
            case QUICK_BUILD -> ConstructionTableService.startQuickBuild(player, menu);
            // Replacement names the source material by item id and the target by item, both passed
            // to the service as received.
            case REPLACE_MATERIAL -> ConstructionTableService.replaceMaterial(
                    player,
                    menu,
                    payload.sourceItemId(),
                    payload.targetItem()
            );
        }
    }

    /**
     * Maps each failed activation status to a key; ACTIVATED throws since the caller handles
     * success itself.
     */
    private static String projectionActivationMessageKey(ProjectionActivationStatus status) {
        return switch (status) {
            case ACTIVATED -> throw new IllegalArgumentException("成功状态不应映射为错误消息");
            // A missing blueprint record and missing structure data share one message, so the
            // player sees the same text for both.
            case BLUEPRINT_NOT_FOUND, BLUEPRINT_DATA_MISSING -> "message.mod_blueprint.workspace.blueprint_not_found";
            case WORKSPACE_DIMENSION_FORBIDDEN -> "message.mod_blueprint.projection.workspace_forbidden";
            case PROJECTION_ALREADY_ACTIVE -> "message.mod_blueprint.projection.already_active";
            case PROJECTION_OUT_OF_REGION -> "message.mod_blueprint.projection.out_of_region";
            case PROJECTION_NOT_IN_BUILD_REGION -> "message.mod_blueprint.projection.not_in_build_region";
        };
    }
}
