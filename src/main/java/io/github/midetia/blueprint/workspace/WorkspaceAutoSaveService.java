/*
 * Rebuilds the blueprint a player is editing from what is now in their workspace and stores it. It
 * reads the session's recorded edit positions back from the workspace level, collects supported
 * entities inside the workspace bounds, and turns previously saved blocks that are now gone into
 * removals, alongside earlier removals. All of it is then made relative to the minimum corner of
 * the combined bounds and written to BlueprintDataStore, after which WorkspaceSaveService is
 * notified.
 */
package io.github.midetia.blueprint.workspace;

import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntitySnapshots;
import io.github.midetia.blueprint.data.blueprint.BlueprintRemoval;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceArea;
import io.github.midetia.blueprint.data.blueprint.WorkspaceEdit;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSession;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class WorkspaceAutoSaveService {
    private WorkspaceAutoSaveService() {
    }

    /**
     * Returns false without writing when there is no session, the session has no blueprint, or
     * BlueprintStore does not know the blueprint; otherwise it stores a structure and returns
     * true.
     */
    public static boolean autoSave(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(server);
        Optional<WorkspaceSession> session = sessions.find(player.getUUID());
        if (session.isEmpty() || session.get().blueprintId().isEmpty()) {
            return false;
        }

        UUID blueprintId = session.get().blueprintId().get();
        if (BlueprintStore.get(server).find(blueprintId).isEmpty()) {
            return false;
        }

        // With no stored structure, an empty 1x1x1 one stands in, so no previously saved blocks
        // become removals.
        BlueprintStructure previous = BlueprintDataStore.get(server).find(blueprintId)
                .orElse(new BlueprintStructure(blueprintId, new WorkspaceSize(1, 1, 1), List.of()));
        // Recorded edits are re-read from the workspace, where the player no longer is after a
        // respawn, so only the current block counts; positions that are now air drop out.
        ServerLevel workspaceLevel = server.getLevel(BlueprintDimensions.WORKSPACE_LEVEL);
        List<WorkspaceEdit> edits = session.get().edits().stream()
                .map(edit -> new WorkspaceEdit(edit.position(), workspaceLevel.getBlockState(edit.position())))
                .filter(edit -> !edit.state().isAir())
                .toList();
        WorkspaceArea workspace = session.get().workspace();
        // Entity search box: the workspace footprint on x and z, from terrainBottomY up to 64
        // above the origin. Example: origin (100,70,200), width 16 and length 16 give x 100..116,
        // z 200..216 and a top y of 134.
        AABB entityBounds = new AABB(
                workspace.origin().getX(),
                workspace.terrainBottomY(),
                workspace.origin().getZ(),
                workspace.origin().getX() + workspace.size().width(),
                workspace.origin().getY() + 64,
                workspace.origin().getZ() + workspace.size().length()
        );
        List<Entity> entities = BlueprintEntitySnapshots.findSupported(workspaceLevel, entityBounds);
        // Keyed by packed position; if an edit position repeats, the last state read wins.
        Map<Long, BlockState> currentBlocks = new LinkedHashMap<>();
        for (WorkspaceEdit edit : edits) {
            currentBlocks.put(edit.position().asLong(), edit.state());
        }
        Map<Long, BlockState> removalsByPosition = new LinkedHashMap<>();
        // Previous relative offsets are turned back into world positions using the previously
        // stored minimum, or the workspace origin if none was stored.
        BlockPos previousMinimum = previous.workspaceMinimum().orElse(workspace.origin());
        for (BlueprintRemoval removal : previous.removals()) {
            BlockPos position = previousMinimum.offset(removal.relativePosition());
            removalsByPosition.put(position.asLong(), removal.expectedState());
        }
        // A saved block with no current non-air block at its position becomes a removal that
        // expects the saved state, replacing any earlier removal entry there. Example: saved
        // relative (1,0,2) with minimum (100,64,200) checks (101,64,202).
        for (BlueprintBlock block : previous.blocks()) {
            BlockPos position = previousMinimum.offset(block.relativePosition());
            if (!currentBlocks.containsKey(position.asLong())) {
                removalsByPosition.put(position.asLong(), block.state());
            }
        }
        // 当前仍有方块的位置不再记为删除。
        currentBlocks.keySet().forEach(removalsByPosition::remove);

        // With nothing to save, an empty 1x1x1 structure anchored at the workspace origin is
        // stored, and the call still notifies and returns true.
        if (edits.isEmpty() && entities.isEmpty() && removalsByPosition.isEmpty()) {
            BlueprintDataStore.get(server).put(new BlueprintStructure(
                    blueprintId,
                    new WorkspaceSize(1, 1, 1),
                    List.of(),
                    Optional.of(session.get().workspace().origin())
            ));
            WorkspaceSaveService.notifyBlueprintUpdated(server, blueprintId);
            return true;
        }

        // Bounds start from the edits; with no edits they start at the workspace origin, which
        // then stays inside the bounds even if entities and removals lie elsewhere.
        int minX = edits.stream().mapToInt(edit -> edit.position().getX()).min().orElse(workspace.origin().getX());
        int minY = edits.stream().mapToInt(edit -> edit.position().getY()).min().orElse(workspace.origin().getY());
        int minZ = edits.stream().mapToInt(edit -> edit.position().getZ()).min().orElse(workspace.origin().getZ());
        int maxX = edits.stream().mapToInt(edit -> edit.position().getX()).max().orElse(workspace.origin().getX());
        int maxY = edits.stream().mapToInt(edit -> edit.position().getY()).max().orElse(workspace.origin().getY());
        int maxZ = edits.stream().mapToInt(edit -> edit.position().getZ()).max().orElse(workspace.origin().getZ());
        for (Entity entity : entities) {
            BlockPos position = entity.blockPosition();
            minX = Math.min(minX, position.getX());
            minY = Math.min(minY, position.getY());
            minZ = Math.min(minZ, position.getZ());
            maxX = Math.max(maxX, position.getX());
            maxY = Math.max(maxY, position.getY());
            maxZ = Math.max(maxZ, position.getZ());
        }
        for (long key : removalsByPosition.keySet()) {
            BlockPos position = BlockPos.of(key);
            minX = Math.min(minX, position.getX());
            minY = Math.min(minY, position.getY());
            minZ = Math.min(minZ, position.getZ());
            maxX = Math.max(maxX, position.getX());
            maxY = Math.max(maxY, position.getY());
            maxZ = Math.max(maxZ, position.getZ());
        }

        // Spans are inclusive, so min 3 and max 7 give 5; they are passed as x, z, y spans, the
        // order in which width and length were read for x and z above.
        WorkspaceSize size = new WorkspaceSize(
                maxX - minX + 1,
                maxZ - minZ + 1,
                maxY - minY + 1
        );
        // Blocks, entity snapshots and removals are all stored as offsets from this minimum
        // corner, which is stored with the structure.
        BlockPos anchor = new BlockPos(minX, minY, minZ);
        List<BlueprintBlock> blocks = new ArrayList<>(edits.size());
        for (WorkspaceEdit edit : edits) {
            BlockPos position = edit.position();
            blocks.add(new BlueprintBlock(new BlockPos(
                    position.getX() - minX,
                    position.getY() - minY,
                    position.getZ() - minZ
            ), edit.state()));
        }
        List<BlueprintEntity> entitySnapshots = entities.stream()
                .map(entity -> BlueprintEntitySnapshots.capture(entity, anchor))
                .toList();
        List<BlueprintRemoval> removals = new ArrayList<>(removalsByPosition.size());
        for (Map.Entry<Long, BlockState> entry : removalsByPosition.entrySet()) {
            // BlockPos.of unpacks the key back to a world position before the anchor is
            // subtracted.
            removals.add(new BlueprintRemoval(BlockPos.of(entry.getKey()).subtract(anchor), entry.getValue()));
        }
        BlueprintDataStore.get(server).put(new BlueprintStructure(
                blueprintId,
                size,
                blocks,
                entitySnapshots,
                removals,
                Optional.of(anchor)
        ));
        WorkspaceSaveService.notifyBlueprintUpdated(server, blueprintId);
        return true;
    }
}
