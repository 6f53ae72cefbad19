/*
 * Streams blueprint blocks to clients over several server ticks. Each queue call resolves block
 * states, with substitutions for active projections, drops air, sends a start packet with the size
 * and block count, and records a job keyed by player and optional projection id. The post-tick
 * handler shares one block budget across jobs in insertion order, sends each job at most one batch
 * per tick, and removes jobs when finished or when their player is offline. Finishing an active
 * projection's job queues a match status snapshot for that player; register must be called for
 * ticks to run.
 */
package io.github.midetia.blueprint.projection;

import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionPlacement;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.network.projection.ClientProjectionBlock;
import io.github.midetia.blueprint.network.projection.ProjectionSyncBatchPayload;
import io.github.midetia.blueprint.network.projection.ProjectionSyncStartPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ProjectionSyncService {
    /**
     * Shared by all jobs in a tick, not given to each player.
     */
    private static final int GLOBAL_BLOCK_BUDGET_PER_TICK = 2_048;
    /**
     * Accessed from the tick handler and the queue methods; insertion order decides which jobs are
     * served first. Queuing again with the same player and projection id replaces the pending job,
     * and previews share the empty id, so a new preview replaces an unfinished one.
     */
    private static final Map<SyncKey, ProjectionSyncJob> JOBS = new LinkedHashMap<>();

    private ProjectionSyncService() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ProjectionSyncService::onServerTick);
    }

    /**
     * A preview has no placement and no projection id, and its states are sent unchanged; nothing
     * is sent when the structure data is missing.
     */
    public static void queuePreview(ServerPlayer player, UUID blueprintId) {
        BlueprintDataStore.get(player.level().getServer()).find(blueprintId)
                .ifPresent(structure -> queue(
                        player,
                        structure,
                        Optional.empty(),
                        Optional.empty(),
                        UnaryOperator.identity()
                ));
    }

    public static void queueAllActiveProjections(ServerPlayer player) {
        for (var instance : ProjectionStore.get(player.level().getServer()).active()) {
            queueActive(player, instance);
        }
    }

    public static void queueActiveProjectionForAll(MinecraftServer server, ProjectionInstance instance) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            queueActive(player, instance);
        }
    }

    /**
     * Removes the jobs of every player tied to this projection; preview jobs have an empty id and
     * never match.
     */
    public static void cancelActiveProjectionSync(UUID projectionId) {
        JOBS.keySet().removeIf(key -> key.projectionId().map(projectionId::equals).orElse(false));
    }

    private static void queueActive(ServerPlayer player, ProjectionInstance instance) {
        BlueprintDataStore.get(player.level().getServer()).find(instance.blueprintId())
                .ifPresent(structure -> queue(
                        player,
                        structure,
                        Optional.of(new ProjectionPlacement(
                                instance.projectionId(),
                                instance.dimensionId(),
                                instance.anchor(),
                                instance.transform()
                        )),
                        Optional.of(instance.projectionId()),
                        state -> ProjectionReplacementService.effectiveState(instance, state)
                ));
    }

    private static void queue(
            ServerPlayer player,
            BlueprintStructure structure,
            Optional<ProjectionPlacement> placement,
            Optional<UUID> projectionId,
            UnaryOperator<BlockState> stateResolver
    ) {
        // The resolver runs before the air filter, so a state resolved to air is dropped too, and
        // the count in the start packet is the filtered one.
        List<BlueprintBlock> blocks = structure.blocks().stream()
                .map(block -> new BlueprintBlock(block.relativePosition(), stateResolver.apply(block.state())))
                .filter(block -> !block.state().isAir())
                .toList();
        PacketDistributor.sendToPlayer(
                player,
                new ProjectionSyncStartPayload(
                        structure.blueprintId(),
                        structure.size().width(),
                        structure.size().height(),
                        structure.size().length(),
                        blocks.size(),
                        placement
                )
        );

        // The start packet is sent even for zero blocks, but no job is stored, so no batch or
        // status snapshot follows.
        if (blocks.isEmpty()) {
            return;
        }

        JOBS.put(
                new SyncKey(player.getUUID(), projectionId),
                new ProjectionSyncJob(player.getUUID(), structure.blueprintId(), projectionId, blocks)
        );
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (JOBS.isEmpty()) {
            return;
        }

        var server = event.getServer();
        int remainingBudget = GLOBAL_BLOCK_BUDGET_PER_TICK;
        Iterator<Map.Entry<SyncKey, ProjectionSyncJob>> iterator = JOBS.entrySet().iterator();

        // Each job sends at most one batch per tick before the loop moves on. Example: three jobs
        // of 1000 blocks each send one full batch in the first tick, and the loop ends on running
        // out of jobs with budget left over.
        while (iterator.hasNext() && remainingBudget > 0) {
            ProjectionSyncJob job = iterator.next().getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(job.playerId());
            // A job whose player is offline is discarded without using budget.
            if (player == null) {
                iterator.remove();
                continue;
            }

            // At most 256 blocks per batch packet
            int count = Math.min(
                    Math.min(ProjectionSyncBatchPayload.MAX_BLOCKS_PER_PACKET, remainingBudget),
                    job.remainingBlockCount()
            );
            // count is at least one here: the budget is positive and stored jobs always have
            // blocks left, because finished jobs are removed and empty ones are never stored.
            List<ClientProjectionBlock> batch = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                BlueprintBlock block = job.nextBlock();
                // Each state is sent as its numeric state id from Block.getId.
                batch.add(new ClientProjectionBlock(
                        block.relativePosition(),
                        Block.getId(block.state())
                ));
            }

            PacketDistributor.sendToPlayer(
                    player,
                    new ProjectionSyncBatchPayload(job.blueprintId(), job.projectionId(), batch)
            );
            remainingBudget -= count;

            // The snapshot is queued only after the last batch of an active projection's job.
            if (job.isComplete()) {
                iterator.remove();
                job.projectionId().ifPresent(projectionId -> ProjectionMatchService.queueStatusSnapshot(player, projectionId));
            }
        }
    }

    /**
     * Identifies a job by player and projection; an empty projection id marks a preview.
     */
    private record SyncKey(UUID playerId, Optional<UUID> projectionId) {
    }

    /**
     * A cursor over a fixed block list: nextIndex moves forward one block per nextBlock call and
     * the job is complete once it reaches the list size.
     */
    private static final class ProjectionSyncJob {
        private final UUID playerId;
        private final UUID blueprintId;
        private final Optional<UUID> projectionId;
        private final List<BlueprintBlock> blocks;
        private int nextIndex;

        private ProjectionSyncJob(
                UUID playerId,
                UUID blueprintId,
                Optional<UUID> projectionId,
                List<BlueprintBlock> blocks
        ) {
            this.playerId = playerId;
            this.blueprintId = blueprintId;
            this.projectionId = projectionId;
            this.blocks = blocks;
        }

        private UUID playerId() {
            return playerId;
        }

        private UUID blueprintId() {
            return blueprintId;
        }

        private Optional<UUID> projectionId() {
            return projectionId;
        }

        private int remainingBlockCount() {
            return blocks.size() - nextIndex;
        }

        /**
         * Callers limit calls by remainingBlockCount, so the index stays inside the list.
         */
        private BlueprintBlock nextBlock() {
            return blocks.get(nextIndex++);
        }

        private boolean isComplete() {
            return nextIndex >= blocks.size();
        }
    }
}
