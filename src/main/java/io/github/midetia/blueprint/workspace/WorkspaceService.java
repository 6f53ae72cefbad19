/*
 * Moves players into and out of a shared workspace dimension where blueprints are built, and
 * tracks what they change there. Opening a draft or a blueprint stores a session that holds the
 * player's return position, game mode and inventory, then teleports the player into an allocated
 * area in creative mode. Editors of one blueprint share one area and one edit list, which
 * recordEdit and flushPlaced keep up to date. restorePlayer and leave undo the entry and drop the
 * session. The permission checks and the world rebuild helpers read the same session store.
 */
package io.github.midetia.blueprint.workspace;

import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntitySnapshots;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.InventorySnapshot;
import io.github.midetia.blueprint.data.blueprint.ReturnLocation;
import io.github.midetia.blueprint.data.blueprint.SelectionCorner;
import io.github.midetia.blueprint.data.blueprint.WorkspaceArea;
import io.github.midetia.blueprint.data.blueprint.WorkspaceEdit;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSelection;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSession;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.network.WorkspaceSizeSyncPayload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WorkspaceService {
    /**
     * openBlueprint refuses a new editor once this many online editors share the blueprint;
     * offline sessions are not counted.
     */
    public static final int MAX_COLLABORATORS = 10;

    /**
     * Holds, per player, the positions queued by recordPlaced until flushPlaced drains them; the
     * linked collections keep insertion order and hold each position once.
     */
    private static final Map<UUID, Set<BlockPos>> PENDING_PLACED = new LinkedHashMap<>();

    private WorkspaceService() {
    }

    public static WorkspaceOpenResult openDraft(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(server);
        // Any stored session, draft or blueprint, blocks a second open, and nothing is allocated
        // before this check.
        if (sessions.find(player.getUUID()).isPresent()) {
            return WorkspaceOpenResult.failure(WorkspaceOpenStatus.ALREADY_EDITING);
        }

        ServerLevel workspaceLevel = server.getLevel(BlueprintDimensions.WORKSPACE_LEVEL);
        if (workspaceLevel == null) {
            return WorkspaceOpenResult.failure(WorkspaceOpenStatus.WORKSPACE_DIMENSION_UNAVAILABLE);
        }

        // Allocation comes after the dimension check, so a failed open does not use up an area.
        WorkspaceArea workspace = sessions.allocate(WorkspaceSize.DEFAULT);
        prepareNewWorkspace(workspaceLevel, workspace);
        // A draft has no blueprint id, so recordEdit and isGroupBusy treat its session as a group
        // of one.
        return enter(player, sessions, Optional.empty(), workspace, workspaceLevel, WorkspaceSelection.EMPTY, List.of());
    }

    public static WorkspaceOpenResult openBlueprint(ServerPlayer player, UUID blueprintId) {
        MinecraftServer server = player.level().getServer();
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(server);
        if (sessions.find(player.getUUID()).isPresent()) {
            return WorkspaceOpenResult.failure(WorkspaceOpenStatus.ALREADY_EDITING);
        }

        Optional<BlueprintMetadata> blueprint = BlueprintStore.get(server).find(blueprintId);
        if (blueprint.isEmpty()) {
            return WorkspaceOpenResult.failure(WorkspaceOpenStatus.BLUEPRINT_NOT_FOUND);
        }

        ServerLevel workspaceLevel = server.getLevel(BlueprintDimensions.WORKSPACE_LEVEL);
        if (workspaceLevel == null) {
            return WorkspaceOpenResult.failure(WorkspaceOpenStatus.WORKSPACE_DIMENSION_UNAVAILABLE);
        }

        // Only editors whose player is online count toward the limit, and only they can be joined.
        List<WorkspaceSession> editors = activeEditors(server, sessions, blueprintId);
        if (editors.size() >= MAX_COLLABORATORS) {
            return WorkspaceOpenResult.failure(WorkspaceOpenStatus.BLUEPRINT_FULL);
        }
        // Joining copies the first online editor's area, selection and edits without touching the
        // world, because that area already holds the live build.
        if (!editors.isEmpty()) {
            WorkspaceSession shared = editors.get(0);
            return enter(player, sessions, Optional.of(blueprintId), shared.workspace(), workspaceLevel, shared.selection(), shared.edits());
        }

        // The stored area is rebuilt only when nobody online is editing this blueprint.
        WorkspaceArea workspace = blueprint.get().workspace();
        // With no structure data, an empty 1×1×1 structure is used, so the area is reset to bare
        // terrain with no blocks.
        BlueprintStructure structure = BlueprintDataStore.get(server).find(blueprintId)
                .orElse(new BlueprintStructure(blueprintId, new WorkspaceSize(1, 1, 1), List.of()));
        List<WorkspaceEdit> edits = restoreBlueprintWorkspace(workspaceLevel, workspace, structure);
        return enter(player, sessions, Optional.of(blueprintId), workspace, workspaceLevel, WorkspaceSelection.EMPTY, edits);
    }

    public static Optional<BlueprintMetadata> copyBlueprint(ServerPlayer player, UUID sourceBlueprintId) {
        MinecraftServer server = player.level().getServer();
        Optional<BlueprintMetadata> sourceMetadata = BlueprintStore.get(server).find(sourceBlueprintId);
        Optional<BlueprintStructure> sourceStructure = BlueprintDataStore.get(server).find(sourceBlueprintId);
        ServerLevel workspaceLevel = server.getLevel(BlueprintDimensions.WORKSPACE_LEVEL);
        // When either store lacks the id or the dimension is not loaded, nothing is allocated or
        // created.
        if (sourceMetadata.isEmpty() || sourceStructure.isEmpty() || workspaceLevel == null) {
            return Optional.empty();
        }

        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(server);
        WorkspaceArea sourceWorkspace = sourceMetadata.get().workspace();
        // The copy gets a fresh area of the same size as the source; only its terrain is laid
        // here, and the blocks appear when openBlueprint restores the new structure.
        WorkspaceArea copiedWorkspace = sessions.allocate(sourceWorkspace.size());
        prepareNewWorkspace(workspaceLevel, copiedWorkspace);

        String copiedName = copyName(sourceMetadata.get().name());
        BlueprintMetadata copiedMetadata = BlueprintStore.get(server).create(player.getUUID(), copiedName, copiedWorkspace);
        // The stored minimum keeps its offset from the area origin. For example, a source origin
        // of (1000,64,0) and a minimum of (1002,65,3) give a relative offset of (2,1,3), so a
        // copied origin of (2000,64,0) yields a copied minimum of (2002,65,3).
        BlockPos sourceMinimum = sourceStructure.get().workspaceMinimum().orElse(sourceWorkspace.origin());
        BlockPos relativeMinimum = sourceMinimum.subtract(sourceWorkspace.origin());
        BlockPos copiedMinimum = copiedWorkspace.origin().offset(relativeMinimum.getX(), relativeMinimum.getY(), relativeMinimum.getZ());
        // The copy reuses the source's size, blocks, entities and removals under the new id, and
        // only the minimum is moved to the new area.
        BlueprintDataStore.get(server).put(new BlueprintStructure(
                copiedMetadata.id(),
                sourceStructure.get().size(),
                sourceStructure.get().blocks(),
                sourceStructure.get().entities(),
                sourceStructure.get().removals(),
                Optional.of(copiedMinimum)
        ));
        return Optional.of(copiedMetadata);
    }

    public static boolean restorePlayer(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(server);
        Optional<WorkspaceSession> session = sessions.find(player.getUUID());
        if (session.isEmpty()) {
            return false;
        }

        WorkspaceSession workspaceSession = session.get();
        // If the saved dimension is not loaded, the player is sent to the same coordinates in the
        // overworld.
        ServerLevel destination = server.getLevel(workspaceSession.returnLocation().dimension());
        if (destination == null) {
            destination = server.overworld();
        }

        player.closeContainer();
        // The inventory, the client's view of it and the game mode are all restored before the
        // teleport is attempted.
        workspaceSession.inventorySnapshot().restoreTo(player.getInventory());
        player.inventoryMenu.broadcastFullState();
        player.setGameMode(workspaceSession.returnLocation().gameType());
        boolean teleported = player.teleportTo(
                destination,
                workspaceSession.returnLocation().position().x,
                workspaceSession.returnLocation().position().y,
                workspaceSession.returnLocation().position().z,
                Set.of(),
                workspaceSession.returnLocation().yaw(),
                workspaceSession.returnLocation().pitch(),
                false
        );
        // The session is removed only after a successful teleport; if the teleport fails, the
        // session stays although the inventory and game mode were already restored.
        if (teleported) {
            sessions.remove(player.getUUID());
        }
        return teleported;
    }

    public static boolean leave(ServerPlayer player, boolean saveIfLast) {
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(player.level().getServer());
        Optional<WorkspaceSession> session = sessions.find(player.getUUID());
        if (session.isEmpty()) {
            return false;
        }

        // A draft is always last. For a blueprint, the online editor count includes this player,
        // so a count of 1 means they are alone, while a count of 2 means someone stays and no save
        // runs.
        boolean last = session.get().blueprintId()
                .map(id -> activeEditors(player.level().getServer(), sessions, id).size() <= 1)
                .orElse(true);
        // The auto-save runs before restorePlayer, while the player's session still exists.
        if (saveIfLast && last) {
            WorkspaceAutoSaveService.autoSave(player);
        }
        return restorePlayer(player);
    }

    public static SelectionUpdateResult updateSelection(ServerPlayer player, SelectionCorner corner, BlockPos position) {
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(player.level().getServer());
        Optional<WorkspaceSession> session = sessions.find(player.getUUID());
        if (session.isEmpty()) {
            return SelectionUpdateResult.failure(SelectionUpdateStatus.NO_ACTIVE_WORKSPACE);
        }
        // A position outside the player's own area is rejected and the stored selection is left as
        // it was.
        if (!session.get().workspace().contains(position)) {
            return SelectionUpdateResult.failure(SelectionUpdateStatus.POSITION_OUTSIDE_WORKSPACE);
        }

        WorkspaceSelection selection = session.get().selection().with(corner, position);
        // The rebuilt session differs only in its selection, and it is written for this player
        // alone, unlike edits, which are shared.
        WorkspaceSession updatedSession = new WorkspaceSession(
                session.get().playerId(),
                session.get().blueprintId(),
                session.get().workspace(),
                selection,
                session.get().returnLocation(),
                session.get().inventorySnapshot(),
                session.get().edits()
        );
        sessions.put(updatedSession);
        return SelectionUpdateResult.updated(selection);
    }

    public static boolean canModify(ServerPlayer player, BlockPos position) {
        // While any member of the player's group is saving or resizing, every modification is
        // refused, even outside a workspace.
        if (isGroupBusy(player)) {
            return false;
        }
        Optional<WorkspaceSession> session = WorkspaceSessionStore.get(player.level().getServer()).find(player.getUUID());
        if (session.isEmpty()) {
            // Players without a session are not restricted by this check.
            return true;
        }
        // A session player may modify only inside their own area, and only while in the workspace
        // dimension.
        return player.level().dimension().equals(BlueprintDimensions.WORKSPACE_LEVEL) && session.get().workspace().contains(position);
    }

    public static boolean canBreak(ServerPlayer player, BlockPos position) {
        if (!canModify(player, position)) {
            return false;
        }
        Optional<WorkspaceSession> session = WorkspaceSessionStore.get(player.level().getServer()).find(player.getUUID());
        // Beyond canModify, a session player may not break the bottom terrain layer.
        return session.isEmpty() || !session.get().workspace().isBottomTerrainLayer(position);
    }

    public static void recordEdit(ServerPlayer player, BlockPos position, BlockState state) {
        // Edits are recorded only in the workspace dimension and only inside the player's own
        // area.
        if (!player.level().dimension().equals(BlueprintDimensions.WORKSPACE_LEVEL)) {
            return;
        }
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(player.level().getServer());
        Optional<WorkspaceSession> session = sessions.find(player.getUUID());
        if (session.isEmpty() || !session.get().workspace().contains(position)) {
            return;
        }

        WorkspaceSession current = session.get();
        ArrayList<WorkspaceEdit> edits = new ArrayList<>(current.edits());
        // Each position has at most one edit, so a newer state replaces the older entry.
        edits.removeIf(edit -> edit.position().equals(position));
        // A position that is back to its fresh state (grass on terrain, air elsewhere) keeps no
        // entry. For example, placing stone above the terrain and then breaking it leaves nothing
        // for that position.
        if (!isInitialState(current.workspace(), position, state)) {
            edits.add(new WorkspaceEdit(position, state));
        }
        // For a blueprint, every session that findEditors returns receives this same list object;
        // a draft updates only its own session.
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
                    edits
            ));
        }
    }

    public static void recordPlaced(ServerPlayer player, Collection<BlockPos> positions) {
        if (!player.level().dimension().equals(BlueprintDimensions.WORKSPACE_LEVEL)) {
            return;
        }
        // Positions are only queued here; their states are read when flushPlaced runs. immutable()
        // keeps a queued position from changing if the caller passes a mutable one.
        Set<BlockPos> pending = PENDING_PLACED.computeIfAbsent(player.getUUID(), ignored -> new LinkedHashSet<>());
        positions.forEach(position -> pending.add(position.immutable()));
    }

    public static void flushPlaced(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Set<BlockPos>>> iterator = PENDING_PLACED.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Set<BlockPos>> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null && player.level().dimension().equals(BlueprintDimensions.WORKSPACE_LEVEL)) {
                for (BlockPos position : entry.getValue()) {
                    // The state is read at flush time, so repeated changes at one position since
                    // the last flush are recorded as the single state present now.
                    recordEdit(player, position, player.level().getBlockState(position));
                }
            }
            // Each entry is removed even if it was not recorded, so positions queued by players
            // who went offline or left the dimension are discarded.
            iterator.remove();
        }
    }

    private static boolean isInitialState(WorkspaceArea workspace, BlockPos position, BlockState state) {
        return workspace.isTerrainPosition(position)
                ? state.is(Blocks.GRASS_BLOCK)
                : state.isAir();
    }

    private static String copyName(String sourceName) {
        String suffix = " 副本";
        // The source name is cut so that the name plus the suffix fits MAX_NAME_LENGTH chars. If
        // that limit were 32, the three-char suffix would leave at most 29 chars of the source.
        int maximumSourceLength = BlueprintMetadata.MAX_NAME_LENGTH - suffix.length();
        return sourceName.substring(0, Math.min(sourceName.length(), maximumSourceLength)) + suffix;
    }

    public static void keepPlayerWithinWorkspace(ServerPlayer player) {
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(player.level().getServer());
        Optional<WorkspaceSession> session = sessions.find(player.getUUID());
        // Only players with a session who are inside the workspace dimension are held in place.
        if (session.isEmpty() || !player.level().dimension().equals(BlueprintDimensions.WORKSPACE_LEVEL)) {
            return;
        }
        if (session.get().workspace().contains(player.blockPosition())) {
            return;
        }

        Vec3 spawn = session.get().workspace().spawnPosition();
        // A player whose block position leaves the area is put back at the area's spawn point,
        // keeping their current facing.
        player.teleportTo(player.level(), spawn.x, spawn.y, spawn.z, Set.of(), player.getYRot(), player.getXRot(), false);
    }

    private static WorkspaceOpenResult enter(
            ServerPlayer player,
            WorkspaceSessionStore sessions,
            Optional<UUID> blueprintId,
            WorkspaceArea workspace,
            ServerLevel workspaceLevel,
            WorkspaceSelection selection,
            List<WorkspaceEdit> edits
    ) {
        player.closeContainer();
        // The return point and game mode are captured before anything about the player changes.
        ReturnLocation returnLocation = new ReturnLocation(
                player.level().dimension(),
                player.position(),
                player.getYRot(),
                player.getXRot(),
                player.gameMode.getGameModeForPlayer()
        );
        // The inventory is snapshotted here and cleared only after a successful teleport, so a
        // failed open leaves the inventory untouched.
        InventorySnapshot inventorySnapshot = InventorySnapshot.capture(player.getInventory());
        WorkspaceSession session = new WorkspaceSession(
                player.getUUID(),
                blueprintId,
                workspace,
                selection,
                returnLocation,
                inventorySnapshot,
                edits
        );
        // The session is stored before the teleport and removed again if the teleport fails, so a
        // failed open leaves no session behind.
        sessions.put(session);

        player.stopRiding();
        boolean teleported = player.teleportTo(
                workspaceLevel,
                workspace.spawnPosition().x,
                workspace.spawnPosition().y,
                workspace.spawnPosition().z,
                Set.of(),
                player.getYRot(),
                player.getXRot(),
                false
        );
        if (!teleported) {
            sessions.remove(player.getUUID());
            return WorkspaceOpenResult.failure(WorkspaceOpenStatus.TELEPORT_FAILED);
        }

        player.getInventory().clearContent();
        player.inventoryMenu.broadcastFullState();
        // The player is switched to creative, and the client is sent the area size after the
        // teleport succeeds.
        player.setGameMode(GameType.CREATIVE);
        PacketDistributor.sendToPlayer(player, new WorkspaceSizeSyncPayload(workspace.size()), new CustomPacketPayload[0]);
        return WorkspaceOpenResult.opened(session);
    }

    private static boolean isGroupBusy(ServerPlayer player) {
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(player.level().getServer());
        Optional<WorkspaceSession> session = sessions.find(player.getUUID());
        if (session.isEmpty()) {
            // Without a session, only the player's own save and resize state is checked.
            return WorkspaceSaveService.isSaving(player.getUUID()) || WorkspaceResizeService.isResizing(player.getUUID());
        }
        // A draft's group is just its own session, while a blueprint's group is everyone
        // findEditors returns for it.
        List<WorkspaceSession> members = session.get().blueprintId()
                .map(sessions::findEditors)
                .orElse(List.of(session.get()));
        return members.stream().anyMatch(member ->
                WorkspaceSaveService.isSaving(member.playerId()) || WorkspaceResizeService.isResizing(member.playerId()));
    }

    private static List<WorkspaceSession> activeEditors(MinecraftServer server, WorkspaceSessionStore sessions, UUID blueprintId) {
        // Sessions of offline players are dropped, so callers see only the editors who are
        // currently connected.
        return sessions.findEditors(blueprintId).stream()
                .filter(member -> server.getPlayerList().getPlayer(member.playerId()) != null)
                .toList();
    }

    public static void prepareNewWorkspace(ServerLevel level, WorkspaceArea workspace) {
        // Entities are cleared, then grass is set over width×length at the origin's Y. Flag 2
        // sends the change to clients, and nothing above that layer is reset.
        clearWorkspaceEntities(level, workspace);
        for (int x = 0; x < workspace.size().width(); x++) {
            for (int z = 0; z < workspace.size().length(); z++) {
                level.setBlock(workspace.origin().offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
            }
        }
    }

    private static List<WorkspaceEdit> restoreBlueprintWorkspace(ServerLevel level, WorkspaceArea workspace, BlueprintStructure structure) {
        BlockPos origin = workspace.origin();
        clearWorkspaceEntities(level, workspace);
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        // The scan covers the same vertical range that clearWorkspaceEntities clears, from
        // terrainBottomY up to, but not including, origin Y + 64.
        int maxYExclusive = origin.getY() + 64;
        for (int y = workspace.terrainBottomY(); y < maxYExclusive; y++) {
            for (int x = 0; x < workspace.size().width(); x++) {
                for (int z = 0; z < workspace.size().length(); z++) {
                    position.set(origin.getX() + x, y, origin.getZ() + z);
                    BlockState expected = workspace.isTerrainPosition(position)
                            ? Blocks.GRASS_BLOCK.defaultBlockState()
                            : Blocks.AIR.defaultBlockState();
                    // Only blocks that differ from the fresh state are written, which avoids an
                    // update for each block that is already correct.
                    if (!level.getBlockState(position).equals(expected)) {
                        level.setBlock(position, expected, 2);
                    }
                }
            }
        }

        List<WorkspaceEdit> edits = new ArrayList<>();
        List<BlockPos> restoredPositions = new ArrayList<>();
        // Without a stored minimum, block offsets are taken from the area origin.
        BlockPos minimum = structure.workspaceMinimum().orElse(origin);
        for (BlueprintBlock block : structure.blocks()) {
            BlockPos worldPosition = minimum.offset(block.relativePosition());
            // Air blocks and blocks that fall outside the current area are skipped, so they appear
            // neither in the world nor in the returned edits.
            if (!workspace.contains(worldPosition) || block.state().isAir()) {
                continue;
            }
            level.setBlock(worldPosition, block.state(), 260);
            // The returned edits list only the placed blocks, which matches recordEdit's rule that
            // fresh-state positions keep no entry.
            edits.add(new WorkspaceEdit(worldPosition, block.state()));
            restoredPositions.add(worldPosition.immutable());
        }
        // Neighbours are notified only after every structure block has been placed.
        for (BlockPos restored : restoredPositions) {
            // The state is read back from the level, not from the structure, so each update uses
            // what is actually there after every block has been placed.
            BlockState state = level.getBlockState(restored);
            level.updateNeighboursOnBlockSet(restored, state);
            level.sendBlockUpdated(restored, state, state, 2);
        }
        for (BlueprintEntity entity : structure.entities()) {
            // Entities are placed relative to the same minimum as the blocks.
            BlueprintEntitySnapshots.restore(level, entity, minimum);
        }
        return edits;
    }

    private static void clearWorkspaceEntities(ServerLevel level, WorkspaceArea workspace) {
        // The box spans the area's width and length, and vertically the same range that
        // restoreBlueprintWorkspace scans.
        AABB bounds = new AABB(
                workspace.origin().getX(),
                workspace.terrainBottomY(),
                workspace.origin().getZ(),
                workspace.origin().getX() + workspace.size().width(),
                workspace.origin().getY() + 64,
                workspace.origin().getZ() + workspace.size().length()
        );
        BlueprintEntitySnapshots.clear(level, bounds);
    }
}
