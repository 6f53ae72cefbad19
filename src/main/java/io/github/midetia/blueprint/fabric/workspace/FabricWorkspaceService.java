/*
 * Moves players into and out of a separate blueprint-editing dimension and keeps one shared edit
 * list for all sessions of the same blueprint. openBlueprint checks the player, the blueprint and
 * the dimension, then builds a session holding where the player came from and what they carried.
 * It either joins an editor already in the dimension at once or hands the work to
 * FabricWorkspacePreparationService, with finishEnter doing the teleport and setup for a session
 * that still exists. restorePlayer and leaveAndSave reverse the move, and the recording methods
 * and before-hooks keep block changes and interactions inside the player's workspace area.
 */
package io.github.midetia.blueprint.fabric.workspace;

import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntitySnapshots;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.InventorySnapshot;
import io.github.midetia.blueprint.data.blueprint.ReturnLocation;
import io.github.midetia.blueprint.data.blueprint.WorkspaceArea;
import io.github.midetia.blueprint.data.blueprint.WorkspaceEdit;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSelection;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSession;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.fabric.network.FabricWorkspaceNetworking;
import io.github.midetia.blueprint.network.workspace.WorkspaceSizeSyncPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;

public final class FabricWorkspaceService {
    /**
     * Counted against online editors only, excluding the joining player, who has no session yet,
     * so with ten online editors an eleventh player is refused.
     */
    public static final int MAX_COLLABORATORS = 10;

    /**
     * Holds only static methods and is never instantiated.
     */
    private FabricWorkspaceService() {
    }

    /**
     * Returns true when the player either joined a running workspace or was queued for
     * preparation; each refusal sends a message and leaves no session behind.
     */
    public static boolean openBlueprint(ServerPlayer player, UUID blueprintId) {
        MinecraftServer server = player.level().getServer();
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(server);
        // Sessions are keyed by player UUID, so a player already editing, or already waiting on
        // preparation, cannot open a second blueprint.
        if (sessions.find(player.getUUID()).isPresent()
            || FabricWorkspacePreparationService.isPreparing(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.already_editing"));
            return false;
        }
        Optional<BlueprintMetadata> metadata = BlueprintStore.get(server).find(blueprintId);
        ServerLevel level = server.getLevel(BlueprintWorkspaceDimensions.LEVEL);
        if (metadata.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.blueprint_not_found"));
            return false;
        }
        if (level == null) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.dimension_unavailable"));
            return false;
        }
        // Opening is refused while an autosave of this same blueprint is running.
        if (FabricWorkspaceAutoSaveService.isSaving(blueprintId)) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.save_in_progress"));
            return false;
        }
        // Sessions of offline players stay in the store but are not counted: ten stored sessions
        // with three offline players give 7, which is still allowed.
        long active = sessions.findEditors(blueprintId).stream()
            .filter(s -> server.getPlayerList().getPlayer(s.playerId()) != null)
            .count();
        if (active >= MAX_COLLABORATORS) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.blueprint_full"));
            return false;
        }

        WorkspaceArea area = metadata.get().workspace();
        // The first online editor already standing in the workspace dimension; its edits are
        // reused so the joining player sees the same list instead of one rebuilt from the saved
        // structure.
        Optional<WorkspaceSession> existing = sessions.findEditors(blueprintId).stream()
            .filter(candidate -> {
                ServerPlayer editor = server.getPlayerList().getPlayer(candidate.playerId());
                return editor != null
                    && editor.level().dimension().equals(BlueprintWorkspaceDimensions.LEVEL);
            })
            .findFirst();

        // A blueprint with no stored structure falls back to an empty, default-size one, so
        // initialEdits then yields an empty list.
        BlueprintStructure structure = BlueprintDataStore.get(server).find(blueprintId)
            .orElse(new BlueprintStructure(blueprintId, WorkspaceSize.DEFAULT, List.of()));
        // Captured before any teleport, including the current game mode, so restorePlayer can put
        // the player back exactly.
        ReturnLocation returnLocation = new ReturnLocation(
            player.level().dimension(),
            player.position(),
            player.getYRot(),
            player.getXRot(),
            player.gameMode.getGameModeForPlayer());
        WorkspaceSession session = new WorkspaceSession(
            player.getUUID(),
            Optional.of(blueprintId),
            area,
            WorkspaceSelection.EMPTY,
            returnLocation,
            InventorySnapshot.capture(player.getInventory()),
            existing
                .map(WorkspaceSession::edits)
                .orElseGet(() -> initialEdits(structure, area)));

        // Checked after the session is built but before it is stored, so a refused player leaves
        // nothing in the store.
        if (existing.isPresent() && FabricWorkspaceResizeService.isResizing(existing.get())) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.resize_in_progress"));
            return false;
        }

        // Stored before the teleport; the failure paths below remove it again, and finishEnter
        // does nothing once it is gone.
        sessions.put(session);

        // Joining needs no preparation because the workspace is already built for the editor found
        // above.
        if (existing.isPresent()) {
            player.closeContainer();
            finishJoin(player, area);
            return true;
        }

        // The player's own session is in this list, but they were shown not to be preparing at the
        // top, so a match means another editor is still preparing this blueprint.
        if (sessions.findEditors(blueprintId).stream().anyMatch(
            candidate -> FabricWorkspacePreparationService.isPreparing(candidate.playerId()))) {
            sessions.remove(player.getUUID());
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.preparing"));
            return false;
        }

        // When the queue refuses, the session just stored is removed so the player can try again
        // later.
        if (!FabricWorkspacePreparationService.queue(player, area, structure)) {
            sessions.remove(player.getUUID());
            return false;
        }
        player.closeContainer();
        player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.preparing"));
        return true;
    }

    /**
     * Returns silently if the session was removed in the meantime; a failed teleport drops the
     * session while the inventory is still untouched, so nothing needs restoring.
     */
    static void finishEnter(ServerPlayer player, ServerLevel workspace, WorkspaceArea area, BlueprintStructure structure) {
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(player.level().getServer());
        if (sessions.find(player.getUUID()).isEmpty()) {
            return;
        }
        if (!player.teleportTo(workspace, area.spawnPosition().x, area.spawnPosition().y,
            area.spawnPosition().z, Set.of(), player.getYRot(), player.getXRot(), false)) {
            sessions.remove(player.getUUID());
            return;
        }
        // Same base rule as initialEdits, so restored entities line up with the blocks.
        BlockPos minimum = structure.workspaceMinimum().orElse(area.origin());
        for (BlueprintEntity entity : structure.entities()) {
            BlueprintEntitySnapshots.restore(workspace, entity, minimum);
        }
        // Safe to empty only because the snapshot was taken in openBlueprint; broadcastFullState
        // pushes the emptied inventory to the client.
        player.getInventory().clearContent();
        player.inventoryMenu.broadcastFullState();
        player.setGameMode(GameType.CREATIVE);
        FabricWorkspaceNetworking.sendSize(player, new WorkspaceSizeSyncPayload(area.size()));
    }

    /**
     * On a failed teleport restorePlayer puts back the unchanged snapshot and game mode and
     * removes the session if the move back succeeds.
     */
    private static void finishJoin(ServerPlayer player, WorkspaceArea area) {
        if (!player.teleportTo(player.level().getServer().getLevel(BlueprintWorkspaceDimensions.LEVEL),
            area.spawnPosition().x, area.spawnPosition().y, area.spawnPosition().z,
            Set.of(), player.getYRot(), player.getXRot(), false)) {
            restorePlayer(player);
            return;
        }
        player.getInventory().clearContent();
        player.inventoryMenu.broadcastFullState();
        player.setGameMode(GameType.CREATIVE);
        FabricWorkspaceNetworking.sendSize(player, new WorkspaceSizeSyncPayload(area.size()));
        player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.joined"));
    }

    /**
     * Returns false when the player has no session; a return dimension that no longer exists falls
     * back to the overworld.
     */
    public static boolean restorePlayer(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Optional<WorkspaceSession> found = WorkspaceSessionStore.get(server).find(player.getUUID());
        if (found.isEmpty()) {
            return false;
        }
        WorkspaceSession session = found.get();
        ServerLevel target = server.getLevel(session.returnLocation().dimension());
        if (target == null) {
            target = server.overworld();
        }
        player.closeContainer();
        // Inventory and game mode are restored before the teleport, whether or not it then
        // succeeds.
        session.inventorySnapshot().restoreTo(player.getInventory());
        player.inventoryMenu.broadcastFullState();
        player.setGameMode(session.returnLocation().gameType());
        boolean moved = player.teleportTo(target,
            session.returnLocation().position().x,
            session.returnLocation().position().y,
            session.returnLocation().position().z,
            Set.of(),
            session.returnLocation().yaw(),
            session.returnLocation().pitch(),
            false);
        // The session is only removed after a successful move, so a failed move keeps it and a
        // later call can retry.
        if (moved) {
            WorkspaceSessionStore.get(server).remove(player.getUUID());
        }
        return moved;
    }

    /**
     * Only acts while the player is in the workspace dimension and no resize of their session is
     * running.
     */
    public static boolean leaveAndSave(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Optional<WorkspaceSession> found = WorkspaceSessionStore.get(server).find(player.getUUID());
        if (found.isEmpty() || !player.level().dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) {
            return false;
        }
        if (FabricWorkspaceResizeService.isResizing(found.get())) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.resize_in_progress"));
            return false;
        }
        // The leaving player is counted too, so a count of 1 means nobody else online is editing:
        // two online editors give 2 and no save starts. A session without a blueprint id counts as
        // last.
        boolean last = found.get().blueprintId()
            .map(id -> WorkspaceSessionStore.get(server).findEditors(id).stream()
                .filter(s -> server.getPlayerList().getPlayer(s.playerId()) != null)
                .count() <= 1)
            .orElse(true);
        if (last) {
            // The save starts before the player is moved back; if the move fails the blueprint's
            // autosave is cancelled again.
            if (!FabricWorkspaceAutoSaveService.start(player, found.get())) {
                player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.save_in_progress"));
                return false;
            }
            boolean restored = restorePlayer(player);
            if (!restored) {
                found.get().blueprintId().ifPresent(FabricWorkspaceAutoSaveService::cancel);
            }
            return restored;
        }
        return restorePlayer(player);
    }

    /**
     * Records what is actually in the world at the position after a change, replacing any earlier
     * edit there. An edit is kept only if the block differs from the empty workspace: grass on
     * terrain positions, air elsewhere, so breaking a placed stone above the terrain leaves no
     * edit at all.
     */
    public static void recordFinalState(ServerPlayer player, BlockPos position) {
        if (!player.level().dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) return;
        MinecraftServer server = player.level().getServer();
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(server);
        Optional<WorkspaceSession> found = sessions.find(player.getUUID());
        if (found.isEmpty() || !found.get().workspace().contains(position)) {
            return;
        }
        WorkspaceSession current = found.get();
        BlockState state = player.level().getBlockState(position);
        List<WorkspaceEdit> edits = new ArrayList<>(current.edits());
        edits.removeIf(edit -> edit.position().equals(position));
        boolean initial = current.workspace().isTerrainPosition(position)
            ? state.is(Blocks.GRASS_BLOCK)
            : state.isAir();
        if (!initial) {
            edits.add(new WorkspaceEdit(position, state));
        }
        // Every session of the blueprint receives the same new list so collaborators stay in step;
        // a session without a blueprint id updates only itself. Each rebuilt session keeps its own
        // other fields.
        List<WorkspaceSession> targets = current.blueprintId()
            .map(sessions::findEditors)
            .orElse(List.of(current));
        for (WorkspaceSession target : targets) {
            sessions.put(new WorkspaceSession(
                target.playerId(),
                target.blueprintId(),
                target.workspace(),
                target.selection(),
                target.returnLocation(),
                target.inventorySnapshot(),
                edits));
        }
        return;
    }

    /**
     * Places each stored block at minimum plus its relative position, e.g. minimum (100, 64, 100)
     * and relative (2, 0, 3) give (102, 64, 103); air and positions outside the area are skipped,
     * and the result is unmodifiable.
     */
    static List<WorkspaceEdit> initialEdits(BlueprintStructure structure, WorkspaceArea area) {
        BlockPos minimum = structure.workspaceMinimum().orElse(area.origin());
        List<WorkspaceEdit> result = new ArrayList<>();
        for (BlueprintBlock block : structure.blocks()) {
            BlockPos position = minimum.offset(block.relativePosition());
            if (area.contains(position) && !block.state().isAir()) {
                result.add(new WorkspaceEdit(position, block.state()));
            }
        }
        return List.copyOf(result);
    }

    /**
     * A placed block lands on the clicked position when that block was replaced, otherwise on the
     * neighbour across the clicked face; if neither holds the expected block nothing is recorded.
     */
    public static void recordPlacedBlocks(ServerPlayer player, BlockPlaceContext context, BlockState expected) {
        if (!(player.level() instanceof ServerLevel level)) return;
        BlockPos clicked = context.getClickedPos();
        BlockPos primary = level.getBlockState(clicked).getBlock() == expected.getBlock()
            ? clicked
            : clicked.relative(context.getClickedFace());
        BlockState state = level.getBlockState(primary);
        if (state.getBlock() != expected.getBlock()) return;
        recordFinalState(player, primary);

        // Two-block placements also record their second half: the upper half above a lower
        // door-style half, or the bed head in the facing direction from the foot, but only if the
        // same block is really there.
        BlockPos partner = null;
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
            && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER) {
            partner = primary.above();
        } else if (state.getBlock() instanceof BedBlock
            && state.getValue(BedBlock.PART) == BedPart.FOOT) {
            partner = primary.relative(state.getValue(BlockStateProperties.HORIZONTAL_FACING));
        }

        if (partner != null && level.getBlockState(partner).getBlock() == state.getBlock()) {
            recordFinalState(player, partner);
        }
    }

    /**
     * Always true outside the workspace dimension and for players there without a session;
     * otherwise && binds tighter than ||, so all three conditions must hold: inside the area, not
     * the bottom terrain layer, and not bedrock.
     */
    public static boolean canBreak(ServerPlayer player, BlockPos position, BlockState state) {
        if (!player.level().dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) {
            return true;
        }
        Optional<WorkspaceSession> found = WorkspaceSessionStore.get(player.level().getServer()).find(player.getUUID());
        return found.isEmpty() || found.get().workspace().contains(position)
            && !found.get().workspace().isBottomTerrainLayer(position)
            && !state.is(Blocks.BEDROCK);
    }

    public static boolean shouldBlockDrop(ServerPlayer player) {
        return player.level().dimension().equals(BlueprintWorkspaceDimensions.LEVEL)
            && hasSession(player);
    }

    /**
     * PASS leaves other dimensions and client-side players alone; inside the dimension any use is
     * refused unless allowed below, beds are always refused, and an empty hand or any other item
     * also ends in FAIL.
     */
    public static InteractionResult beforeUseBlock(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        if (!(player instanceof ServerPlayer serverPlayer) || !level.dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) {
            return InteractionResult.PASS;
        }
        Optional<WorkspaceSession> found = WorkspaceSessionStore.get(serverPlayer.level().getServer()).find(serverPlayer.getUUID());
        if (found.isEmpty()) {
            return InteractionResult.FAIL;
        }
        BlockPos hitPosition = hit.getBlockPos();
        BlockState hitState = level.getBlockState(hitPosition);
        if (hitState.getBlock() instanceof BedBlock) {
            serverPlayer.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.respawn_forbidden"));
            return InteractionResult.FAIL;
        }
        ItemStack held = player.getItemInHand(hand);
        if (held.getItem() instanceof BlockItem) {
            // The target is the hit block itself when it can be replaced, otherwise the block in
            // front of the hit face.
            BlockPos placement = hitState.canBeReplaced() ? hitPosition : hitPosition.relative(hit.getDirection());
            return found.get().workspace().contains(placement) ? InteractionResult.PASS : InteractionResult.FAIL;
        }
        if (isSupportedDecorationItem(held)) {
            // Decoration items are judged by the block that was hit rather than a placement
            // position.
            return found.get().workspace().contains(hitPosition) ? InteractionResult.PASS : InteractionResult.FAIL;
        }
        return InteractionResult.FAIL;
    }

    /**
     * In the workspace dimension only the decoration items may be used in the air; everything else
     * is refused.
     */
    public static InteractionResult beforeUseItem(Player player, Level level, InteractionHand hand) {
        if (!(player instanceof ServerPlayer serverPlayer) || !level.dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) {
            return InteractionResult.PASS;
        }
        if (!hasSession(serverPlayer)) {
            return InteractionResult.FAIL;
        }
        if (isSupportedDecorationItem(player.getItemInHand(hand))) {
            return InteractionResult.PASS;
        }
        return InteractionResult.FAIL;
    }

    /**
     * Attacks pass only with a session, an entity standing inside the area, and an entity type
     * BlueprintEntitySnapshots supports; everything else in the dimension fails.
     */
    public static InteractionResult beforeAttackEntity(Player player, Entity entity) {
        if (!(player instanceof ServerPlayer serverPlayer)
            || !serverPlayer.level().dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) {
            return InteractionResult.PASS;
        }
        Optional<WorkspaceSession> found =
            WorkspaceSessionStore.get(serverPlayer.level().getServer()).find(serverPlayer.getUUID());
        return found.isPresent()
            && found.get().workspace().contains(entity.blockPosition())
            && BlueprintEntitySnapshots.isSupported(entity)
                ? InteractionResult.PASS
                : InteractionResult.FAIL;
    }

    /**
     * Four items, which are placed as entities rather than as block items.
     */
    private static boolean isSupportedDecorationItem(ItemStack stack) {
        return stack.is(Items.ARMOR_STAND)
            || stack.is(Items.ITEM_FRAME)
            || stack.is(Items.GLOW_ITEM_FRAME)
            || stack.is(Items.PAINTING);
    }

    public static boolean hasSession(ServerPlayer player) {
        return WorkspaceSessionStore.get(player.level().getServer()).find(player.getUUID()).isPresent();
    }
}
