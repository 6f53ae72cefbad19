/*
 * Rebuilds a player's workspace area in the workspace dimension over several server ticks before
 * the player is moved in. A call to queue records one Job per player. At the end of each server
 * tick the jobs run in insertion order and share one block budget, and a job does nothing until
 * every chunk it covers has entities loaded and ticking. Each job clears entities and drops in the
 * area once, resets every position to grass or air, places the structure's blocks, and then sends
 * neighbour and client updates for them. A finished job is removed before
 * FabricWorkspaceService.finishEnter is called, and its chunk tickets are released afterwards even
 * if that call throws.
 */
package io.github.midetia.blueprint.fabric.workspace;

import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntitySnapshots;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceArea;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

final class FabricWorkspacePreparationService {
    /**
     * Upper limit of work units per tick, shared by all jobs in that tick rather than given to
     * each. Every visited position or structure entry costs one unit, whether or not a block
     * changes.
     */
    private static final int GLOBAL_BUDGET = 4_096;
    private static final TicketType PREPARATION_TICKET = Registry.register(
        BuiltInRegistries.TICKET_TYPE,
        Identifier.fromNamespaceAndPath("mod_blueprint", "workspace_preparation"),
        new TicketType(40L, 14)
    );
    /**
     * Keyed by player UUID, so a player has at most one job. LinkedHashMap keeps insertion order,
     * so older jobs take their share of the budget first on each tick.
     */
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();

    private FabricWorkspacePreparationService() {
    }

    /**
     * Hooks tick to the end of every server tick. On server stop it releases every job's chunk
     * tickets and empties the map. Because the map is static, clearing it keeps jobs from carrying
     * over into a later server start in the same process.
     */
    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(FabricWorkspacePreparationService::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            ServerLevel level = server.getLevel(BlueprintWorkspaceDimensions.LEVEL);
            if (level != null) {
                JOBS.values().forEach(job -> job.releaseChunks(level));
            }
            JOBS.clear();
        });
    }

    /**
     * Returns false without replacing anything when the player already has a job, so a second
     * request while preparing is refused. Otherwise the job is picked up by the next tick
     * callback.
     */
    static boolean queue(ServerPlayer player, WorkspaceArea area, BlueprintStructure structure) {
        if (JOBS.containsKey(player.getUUID())) {
            return false;
        }
        JOBS.put(player.getUUID(), new Job(player.getUUID(), area, structure));
        return true;
    }

    static boolean isPreparing(UUID playerId) {
        return JOBS.containsKey(playerId);
    }

    /**
     * Does nothing when the workspace level is absent. A job whose player has gone offline loses
     * its tickets and is dropped without finishing. A job still waiting for chunks returns 0 and
     * leaves the budget to later jobs. The loop stops once the budget reaches 0, so the remaining
     * jobs wait for the next tick.
     */
    private static void tick(MinecraftServer server) {
        ServerLevel level = server.getLevel(BlueprintWorkspaceDimensions.LEVEL);
        if (level == null || JOBS.isEmpty()) {
            return;
        }
        int remaining = GLOBAL_BUDGET;
        Iterator<Map.Entry<UUID, Job>> jobs = JOBS.entrySet().iterator();
        while (jobs.hasNext() && remaining > 0) {
            Map.Entry<UUID, Job> entry = jobs.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                entry.getValue().releaseChunks(level);
                jobs.remove();
                continue;
            }
            int processed = entry.getValue().process(level, remaining);
            remaining -= processed;
            if (entry.getValue().finished()) {
                // Removed before finishEnter, so isPreparing already returns false during that
                // call and a throwing call cannot leave the job behind to run again.
                jobs.remove();
                try {
                    FabricWorkspaceService.finishEnter(
                        player,
                        level,
                        entry.getValue().area(),
                        entry.getValue().structure()
                    );
                } finally {
                    entry.getValue().releaseChunks(level);
                }
            }
        }
    }

    /**
     * Progress of one preparation, held as three cursors that advance in strict order: resetIndex
     * over the area's positions, then restoreIndex over the structure's blocks for placement, then
     * updateIndex over the same blocks for notifications.
     */
    private static final class Job {
        private final UUID playerId;
        private final WorkspaceArea area;
        private final BlueprintStructure structure;
        private int resetIndex;
        private int restoreIndex;
        private int updateIndex;
        /**
         * Set after the one-time clearing of entities and drops, so later calls skip that step.
         */
        private boolean entitiesCleared;
        /**
         * Covers each column from the terrain bottom up to maximumYExclusive, and only entries
         * below this count are reset. For example, a 16 x 16 area spanning 64 layers gives
         * 16 * 16 * 64 = 16384 positions. multiplyExact
         * throws on overflow instead of wrapping to a wrong count.
         */
        private final int resetCount;
        /**
         * Chunks that receive a preparation ticket. The same list is used to add and to remove
         * tickets, so the two stay matched.
         */
        private final List<ChunkPos> chunks = new ArrayList<>();

        Job(UUID playerId, WorkspaceArea area, BlueprintStructure structure) {
            this.playerId = playerId;
            this.area = area;
            this.structure = structure;
            // Every chunk touching the workspace plus a small margin around it.
            for (int x = (area.origin().getX() - 4) >> 4;
                 x <= (area.origin().getX() + area.size().width() + 3) >> 4;
                 x++) {
                // The arithmetic shift floors negative coordinates, so the range is correct on
                // both sides of zero. With origin x = 0 and width 16, x runs from -4 >> 4 = -1 to
                // 19 >> 4 = 1, which is three chunk columns; z follows the same rule with length.
                for (int z = (area.origin().getZ() - 4) >> 4;
                     z <= (area.origin().getZ() + area.size().length() + 3) >> 4;
                     z++) {
                    chunks.add(new ChunkPos(x, z));
                }
            }
            resetCount = Math.multiplyExact(
                Math.multiplyExact(area.size().width(), area.size().length()),
                area.maximumYExclusive() - area.terrainBottomY()
            );
        }

        /**
         * Returns how many budget units it used, never more than budget. Tickets are re-added for
         * every chunk on each call, and readiness requires all chunks, so one lagging chunk holds
         * back the whole job. The phases run back to back within one call: budget left over from a
         * finished phase flows straight into the next.
         */
        int process(ServerLevel level, int budget) {
            int used = 0;
            boolean ready = true;
            // Keep the chunks loaded and wait until their entities are ticking before touching anything.
            for (ChunkPos chunk : chunks) {
                level.getChunkSource().addTicketWithRadius(PREPARATION_TICKET, chunk, 2);
                ready &= level.areEntitiesActuallyLoadedAndTicking(chunk);
            }
            if (!ready) {
                return 0;
            }
            // Both clears cover the same box, from terrainBottomY up to maximumYExclusive across
            // the area's width and length. They run once per job and only after all chunks are
            // ready.
            if (!entitiesCleared) {
                BlockPos origin = area.origin();
                BlueprintEntitySnapshots.clear(
                    level,
                    new AABB(
                        origin.getX(),
                        area.terrainBottomY(),
                        origin.getZ(),
                        origin.getX() + area.size().width(),
                        area.maximumYExclusive(),
                        origin.getZ() + area.size().length()
                    )
                );
                BlueprintEntitySnapshots.clearWorkspaceDrops(
                    level,
                    new AABB(
                        origin.getX(),
                        area.terrainBottomY(),
                        origin.getZ(),
                        origin.getX() + area.size().width(),
                        area.maximumYExclusive(),
                        origin.getZ() + area.size().length()
                    )
                );
                entitiesCleared = true;
            }
            // Phase 1: reset the workspace to terrain and air.
            for (; used < budget && resetIndex < resetCount; used++) {
                // A position whose state already matches is not written but still costs one unit,
                // because used increments for each index.
                BlockPos pos = position(resetIndex++);
                BlockState intended = area.isTerrainPosition(pos)
                    ? Blocks.GRASS_BLOCK.defaultBlockState()
                    : Blocks.AIR.defaultBlockState();
                if (!level.getBlockState(pos).equals(intended)) {
                    level.setBlock(pos, intended, Block.UPDATE_CLIENTS);
                }
            }
            // Phase 2: place the blueprint blocks without neighbour updates.
            BlockPos minimum = structure.workspaceMinimum().orElse(area.origin());
            // The resetIndex guard keeps placement from starting until the reset has covered every
            // position. Block positions are relative to workspaceMinimum, or to the area origin
            // when the structure has none.
            for (; used < budget && resetIndex >= resetCount && restoreIndex < structure.blocks().size(); used++) {
                BlueprintBlock blueprintBlock = structure.blocks().get(restoreIndex++);
                BlockPos pos = minimum.offset(blueprintBlock.relativePosition());
                // Entries outside the area and air entries are not written but still cost a unit,
                // because continue still runs used++.
                if (!area.contains(pos) || blueprintBlock.state().isAir()) {
                    continue;
                }
                level.setBlock(
                    pos,
                    blueprintBlock.state(),
                    260
                );
            }
            // Phase 3: notify neighbours and clients once everything is in place.
            for (; used < budget
                && restoreIndex >= structure.blocks().size()
                && updateIndex < structure.blocks().size();
                 used++) {
                // Starts only after every block has been placed, so neighbour updates see the
                // finished structure. The state is read back from the level rather than taken from
                // the blueprint entry, and it is sent as both the old and the new state.
                BlueprintBlock blueprintBlock = structure.blocks().get(updateIndex++);
                BlockPos pos = minimum.offset(blueprintBlock.relativePosition());
                if (!area.contains(pos)) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                level.updateNeighboursOnBlockSet(pos, state);
                level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
            }
            return used;
        }

        /**
         * Removes the same ticket type, chunk and radius that process added, for every chunk in
         * the list.
         */
        void releaseChunks(ServerLevel level) {
            for (ChunkPos chunk : chunks) {
                level.getChunkSource().removeTicketWithRadius(PREPARATION_TICKET, chunk, 2);
            }
        }

        /**
         * True once all three cursors have passed their ends. A structure with no blocks finishes
         * as soon as the reset completes.
         */
        boolean finished() {
            return resetIndex >= resetCount
                && restoreIndex >= structure.blocks().size()
                && updateIndex >= structure.blocks().size();
        }

        WorkspaceArea area() {
            return area;
        }

        BlueprintStructure structure() {
            return structure;
        }

        /**
         * Maps a reset index to a block position, with x varying fastest, then z, then y. With
         * width 16 and length 16, index 300 gives x = 12, z = 18 % 16 = 2 and y = 1. The y value
         * is then shifted down by height - 1, so index 0 lies at origin y - height + 1.
         */
        private BlockPos position(int index) {
            int layer = area.size().width() * area.size().length();
            int x = index % area.size().width();
            int z = index / area.size().width() % area.size().length();
            int y = index / layer;
            return area.origin().offset(
                x,
                y - area.size().height() + 1,
                z
            );
        }
    }
}
