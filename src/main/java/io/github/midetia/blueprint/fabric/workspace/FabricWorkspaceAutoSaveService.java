/*
 * Saves a player's workspace session into the blueprint data store a little at a time. start
 * queues one SaveJob per blueprint id, and at the end of each server tick the queued jobs draw on
 * a shared budget of 4096 work units in insertion order. Each finished job is removed and
 * committed. A job merges the session's edited positions with the previously stored structure's
 * blocks and removals, finds a bounding box over blocks, removals and captured entities, and
 * stores everything relative to that box's minimum corner. On server stop every pending job is run
 * to completion and committed at once.
 */
package io.github.midetia.blueprint.fabric.workspace;

import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntitySnapshots;
import io.github.midetia.blueprint.data.blueprint.BlueprintRemoval;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceArea;
import io.github.midetia.blueprint.data.blueprint.WorkspaceEdit;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSession;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.fabric.workbench.FabricWorkbenchDetailService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

final class FabricWorkspaceAutoSaveService {
    /**
     * Counted units are single edits, old entries, removal clears and bounds or build steps; phase
     * changes and entity bounds cost nothing.
     */
    private static final int TICK_BUDGET = 4096;
    /**
     * Keyed by blueprint id, so a blueprint has at most one queued job; insertion order means
     * older jobs take the budget first.
     */
    private static final Map<UUID, SaveJob> JOBS = new LinkedHashMap<>();

    private FabricWorkspaceAutoSaveService() {
    }

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(FabricWorkspaceAutoSaveService::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Each job is driven with an unbounded budget until done, so a save started shortly
            // before shutdown is still written.
            for (SaveJob job : List.copyOf(JOBS.values())) {
                while (!job.done()) {
                    job.process(Integer.MAX_VALUE);
                }
                job.commit(server);
            }
            JOBS.clear();
        });
    }

    static boolean isSaving(UUID blueprintId) {
        return JOBS.containsKey(blueprintId);
    }

    static void cancel(UUID blueprintId) {
        JOBS.remove(blueprintId);
    }

    /**
     * Returns false and queues nothing when the session has no blueprint id, the player's level is
     * not a ServerLevel, or a job for that blueprint is already queued; the player's current level
     * is read as the workspace.
     */
    static boolean start(ServerPlayer player, WorkspaceSession session) {
        if (session.blueprintId().isEmpty()
                || !(player.level() instanceof ServerLevel workspace)) {
            return false;
        }
        UUID blueprintId = session.blueprintId().orElseThrow();
        if (JOBS.containsKey(blueprintId)) {
            return false;
        }
        MinecraftServer server = workspace.getServer();
        // With nothing stored yet, an empty 1x1x1 structure stands in, so the old-removal and
        // old-block phases find nothing to merge.
        BlueprintStructure previous = BlueprintDataStore.get(server).find(blueprintId)
            .orElse(new BlueprintStructure(blueprintId, new WorkspaceSize(1, 1, 1), List.of()));
        JOBS.put(blueprintId, new SaveJob(session, workspace, previous));
        return true;
    }

    /**
     * The budget is shared: if the first job uses 1000 units, the next gets 3096. A job left
     * unfinished keeps its place and resumes on the next tick.
     */
    private static void tick(MinecraftServer server) {
        int remaining = TICK_BUDGET;
        Iterator<Map.Entry<UUID, SaveJob>> iterator = JOBS.entrySet().iterator();
        while (iterator.hasNext() && remaining > 0) {
            SaveJob job = iterator.next().getValue();
            int used = job.process(remaining);
            remaining -= used;
            if (job.done()) {
                // The job leaves the map before commit, so isSaving already reports false while
                // the structure is being written.
                iterator.remove();
                job.commit(server);
            }
        }
    }

    // Builds the saved structure in phases, spreading the work over ticks within a budget.
    private static final class SaveJob {
        /**
         * Phases run strictly in this order, and later phases rely on the maps filled by earlier
         * ones.
         */
        private enum Phase {
            EDITS,
            OLD_REMOVALS,
            OLD_BLOCKS,
            CLEAR_REPLACED_REMOVALS,
            ENTITIES,
            BOUNDS,
            BUILD,
            DONE
        }

        private final WorkspaceSession session;
        private final ServerLevel workspace;
        private final BlueprintStructure previous;
        private final UUID blueprintId;

        /**
         * Keys are packed positions from BlockPos.asLong; blocks maps edited positions to their
         * current non-air state.
         */
        private final Map<Long, BlockState> blocks = new LinkedHashMap<>();
        /**
         * Maps packed positions to the state expected to be removed there; a later put at the same
         * position overwrites the earlier one.
         */
        private final Map<Long, BlockState> removals = new LinkedHashMap<>();
        private final List<BlueprintEntity> entities = new ArrayList<>();

        private Phase phase = Phase.EDITS;
        /**
         * Shared cursor for the three list-driven phases, reset to 0 before the next list phase
         * reads it.
         */
        private int index;
        private Iterator<Long> removalClearIterator;
        private Iterator<Map.Entry<Long, BlockState>> blockIterator;
        private Iterator<Map.Entry<Long, BlockState>> removalIterator;
        private int minX;
        private int minY;
        private int minZ;
        private int maxX;
        private int maxY;
        private int maxZ;
        private boolean hasBounds;
        private boolean invalidBounds;
        private BlockPos minimum;

        private final List<BlueprintBlock> savedBlocks = new ArrayList<>();
        private final List<BlueprintRemoval> savedRemovals = new ArrayList<>();

        /**
         * Entities are captured here, when start is called, not during process, inside a box from
         * terrainBottomY to maximumYExclusive whose x span is the width and z span is the length;
         * they are stored relative to the area origin.
         */
        SaveJob(WorkspaceSession session, ServerLevel workspace, BlueprintStructure previous) {
            this.session = session;
            this.workspace = workspace;
            this.previous = previous;
            this.blueprintId = session.blueprintId().orElseThrow();
            WorkspaceArea area = session.workspace();
            AABB bounds = new AABB(
                area.origin().getX(), area.terrainBottomY(), area.origin().getZ(),
                area.origin().getX() + area.size().width(), area.maximumYExclusive(),
                area.origin().getZ() + area.size().length()
            );
            for (Entity entity : BlueprintEntitySnapshots.findSupported(workspace, bounds)) {
                entities.add(BlueprintEntitySnapshots.capture(entity, area.origin()));
            }
        }

        /**
         * Returns the units spent, which is below the budget only once the job reaches DONE; a
         * phase change uses continue and costs nothing.
         */
        int process(int budget) {
            int used = 0;
            while (used < budget && phase != Phase.DONE) {
                switch (phase) {
                case EDITS -> {
                    if (index >= session.edits().size()) {
                        index = 0;
                        phase = Phase.OLD_REMOVALS;
                        continue;
                    }
                    WorkspaceEdit edit = session.edits().get(index++);
                    BlockState state = workspace.getBlockState(edit.position());
                    // An edited position that is now air produces no block entry, so the
                    // OLD_BLOCKS phase can record a previously saved block there as a removal.
                    if (!state.isAir()) {
                        blocks.put(edit.position().asLong(), state);
                    }
                    used++;
                }
                case OLD_REMOVALS -> {
                    if (index >= previous.removals().size()) {
                        index = 0;
                        phase = Phase.OLD_BLOCKS;
                        continue;
                    }
                    BlueprintRemoval removal = previous.removals().get(index++);
                    // Old entries are relative to the previous minimum corner; a structure without
                    // one falls back to the session's workspace origin.
                    BlockPos oldMinimum = previous.workspaceMinimum().orElse(session.workspace().origin());
                    removals.put(oldMinimum.offset(removal.relativePosition()).asLong(), removal.expectedState());
                    used++;
                }
                case OLD_BLOCKS -> {
                    if (index >= previous.blocks().size()) {
                        removalClearIterator = blocks.keySet().iterator();
                        phase = Phase.CLEAR_REPLACED_REMOVALS;
                        continue;
                    }
                    BlueprintBlock block = previous.blocks().get(index++);
                    BlockPos oldMinimum = previous.workspaceMinimum()
                        .orElse(session.workspace().origin());
                    BlockPos position = oldMinimum.offset(block.relativePosition());
                    // Any previously saved block whose position has no entry in blocks becomes a
                    // removal that keeps its old state.
                    if (!blocks.containsKey(position.asLong())) {
                        removals.put(position.asLong(), block.state());
                    }
                    used++;
                }
                // Drops removals at positions that now hold a block, so no position ends up both
                // saved and removed, for example an old removal that an edit filled again.
                case CLEAR_REPLACED_REMOVALS -> {
                    if (!removalClearIterator.hasNext()) {
                        phase = Phase.ENTITIES;
                        continue;
                    }
                    removals.remove(removalClearIterator.next());
                    used++;
                }
                // Entities were already captured in the constructor, so this phase only prepares
                // the iterators for the bounds pass.
                case ENTITIES -> {
                    beginBounds();
                    phase = Phase.BOUNDS;
                    continue;
                }
                case BOUNDS -> used += stepBounds(budget - used);
                case BUILD -> used += stepBuild(budget - used);
                default -> {
                }
                }
            }
            return used;
        }

        private void beginBounds() {
            hasBounds = false;
            blockIterator = blocks.entrySet().iterator();
            removalIterator = removals.entrySet().iterator();
        }

        /**
         * Blocks are included before removals. Entity positions are added only after both
         * iterators are exhausted, and they use no budget.
         */
        private int stepBounds(int budget) {
            int used = 0;
            while (used < budget && blockIterator.hasNext()) {
                include(BlockPos.of(blockIterator.next().getKey()));
                used++;
            }
            while (used < budget && !blockIterator.hasNext() && removalIterator.hasNext()) {
                include(BlockPos.of(removalIterator.next().getKey()));
                used++;
            }
            if (blockIterator.hasNext() || removalIterator.hasNext()) {
                return used;
            }

            for (BlueprintEntity entity : entities) {
                // The (int) casts truncate toward zero, so an entity at relative x -0.5 counts as
                // offset 0, not -1.
                include(session.workspace().origin().offset(
                    (int) entity.x(), (int) entity.y(), (int) entity.z()
                ));
            }
            // No blocks, removals or entities leaves hasBounds false and minimum null; commit then
            // takes its empty-structure branch.
            if (!hasBounds) {
                phase = Phase.DONE;
                return used;
            }
            minimum = new BlockPos(minX, minY, minZ);
            try {
                // The WorkspaceSize is built only as a size check, with x, z, y extents as width,
                // length and height. For example, x running from 10 to 14 gives a width of 5. A
                // rejected size marks the save as too large.
                new WorkspaceSize(maxX - minX + 1, maxZ - minZ + 1, maxY - minY + 1);
            } catch (IllegalArgumentException exception) {
                invalidBounds = true;
                phase = Phase.DONE;
                return used;
            }
            // The bounds pass used up both iterators, so they are recreated for the build pass.
            rebaseEntitiesAtMinimum();
            blockIterator = blocks.entrySet().iterator();
            removalIterator = removals.entrySet().iterator();
            phase = Phase.BUILD;
            return used;
        }

        private void rebaseEntitiesAtMinimum() {
            // Converts entity positions from origin-relative to minimum-relative. For example,
            // with origin (100, 64, 100) and minimum (98, 60, 100), the offset is (2, 4, 0), so an
            // entity at x 1.5 becomes 3.5; attachments shift by the same offset.
            BlockPos offset = session.workspace().origin().subtract(minimum);
            for (int i = 0; i < entities.size(); i++) {
                BlueprintEntity entity = entities.get(i);
                entities.set(i, new BlueprintEntity(
                    entity.typeId(), entity.x() + offset.getX(), entity.y() + offset.getY(),
                    entity.z() + offset.getZ(), entity.yaw(), entity.pitch(), entity.data(),
                    entity.facing(), entity.attachment().map(pos -> pos.offset(offset))
                ));
            }
        }

        /**
         * Mirrors stepBounds, writing each block and removal relative to minimum, blocks first;
         * DONE is set only after both maps are fully written.
         */
        private int stepBuild(int budget) {
            int used = 0;
            while (used < budget && blockIterator.hasNext()) {
                Map.Entry<Long, BlockState> entry = blockIterator.next();
                savedBlocks.add(new BlueprintBlock(
                    BlockPos.of(entry.getKey()).subtract(minimum), entry.getValue()
                ));
                used++;
            }
            while (used < budget && !blockIterator.hasNext() && removalIterator.hasNext()) {
                Map.Entry<Long, BlockState> entry = removalIterator.next();
                savedRemovals.add(new BlueprintRemoval(
                    BlockPos.of(entry.getKey()).subtract(minimum), entry.getValue()
                ));
                used++;
            }
            if (!blockIterator.hasNext() && !removalIterator.hasNext()) {
                phase = Phase.DONE;
            }
            return used;
        }

        /**
         * The first included position sets both corners; each later one only widens the box.
         */
        private void include(BlockPos position) {
            if (!hasBounds) {
                minX = maxX = position.getX();
                minY = maxY = position.getY();
                minZ = maxZ = position.getZ();
                hasBounds = true;
                return;
            }
            minX = Math.min(minX, position.getX());
            minY = Math.min(minY, position.getY());
            minZ = Math.min(minZ, position.getZ());
            maxX = Math.max(maxX, position.getX());
            maxY = Math.max(maxY, position.getY());
            maxZ = Math.max(maxZ, position.getZ());
        }

        boolean done() {
            return phase == Phase.DONE;
        }

        /**
         * With invalid bounds nothing is stored and no viewers are refreshed, so the previous
         * structure stays; the message reaches the player only if they are online.
         */
        void commit(MinecraftServer server) {
            if (invalidBounds) {
                ServerPlayer player = server.getPlayerList().getPlayer(session.playerId());
                if (player != null) {
                    player.sendSystemMessage(Component.translatable(
                        "message.mod_blueprint.workspace.save_too_large"
                    ));
                }
                return;
            }
            if (blocks.isEmpty() && removals.isEmpty() && entities.isEmpty()) {
                BlueprintDataStore.get(server).put(new BlueprintStructure(
                    blueprintId, new WorkspaceSize(1, 1, 1), List.of()
                ));
            } else {
                BlueprintDataStore.get(server).put(new BlueprintStructure(
                    blueprintId, new WorkspaceSize(
                        maxX - minX + 1, maxZ - minZ + 1, maxY - minY + 1
                    ), savedBlocks, entities, savedRemovals, Optional.of(minimum)
                ));
            }
            // Viewers are refreshed only after a successful store, so they read the new structure.
            FabricWorkbenchDetailService.refreshOpenViewers(server, blueprintId);
        }
    }
}
