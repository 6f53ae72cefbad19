/*
 * Streams blueprint blocks to clients over several server ticks. Each queue call sends a start
 * payload at once with the structure's size and non-air block count, then puts a job in the shared
 * static JOBS map keyed by player and optional projection id. tick, hooked to the end of each
 * server tick by register, drains jobs in batches under a per-tick block budget and drops finished
 * jobs and jobs of players who left. Preview jobs carry the raw blueprint states;
 * active-projection jobs carry states after replacements and the projection's transform.
 */
package io.github.midetia.blueprint.projection;

import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionPlacement;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.fabric.network.FabricProjectionNetworking;
import io.github.midetia.blueprint.network.projection.ClientProjectionBlock;
import io.github.midetia.blueprint.network.projection.ProjectionSyncBatchPayload;
import io.github.midetia.blueprint.network.projection.ProjectionSyncStartPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;

public final class FabricProjectionSyncService {
    /**
     * Eight full batches of 256 fit in one tick's budget.
     */
    private static final int BLOCK_BUDGET_PER_TICK = 2048;
    private static final int BATCH_SIZE = 256;
    /**
     * Jobs are served in insertion order; putting an existing key replaces its job but keeps its
     * place.
     */
    private static final Map<SyncKey, SyncJob> JOBS = new LinkedHashMap<>();

    private FabricProjectionSyncService() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(FabricProjectionSyncService::tick);
    }

    /**
     * The key has no projection id, so a new preview for a player replaces that player's pending
     * preview.
     */
    public static void queuePreview(ServerPlayer player, UUID blueprintId) {
        BlueprintDataStore.get(player.level().getServer()).find(blueprintId).ifPresent(structure -> {
            List<BlueprintBlock> blocks = structure.blocks().stream().filter(block -> !block.state().isAir()).toList();
            FabricProjectionNetworking.send(player, new ProjectionSyncStartPayload(blueprintId, structure.size().width(), structure.size().height(), structure.size().length(), blocks.size(), Optional.empty()));
            // An empty or all-air structure gets the start payload but no job.
            if (!blocks.isEmpty()) {
                JOBS.put(new SyncKey(player.getUUID(), Optional.empty()), new SyncJob(player.getUUID(), blueprintId, Optional.empty(), toClientBlocks(blocks)));
            }
        });
    }

    public static void queueActiveProjectionForAll(MinecraftServer server, ProjectionInstance instance) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            queueActiveProjection(player, instance);
        }
    }

    public static void queueActiveProjectionsForPlayer(ServerPlayer player) {
        for (ProjectionInstance instance : ProjectionStore.get(player.level().getServer()).active()) {
            queueActiveProjection(player, instance);
        }
    }

    /**
     * Drops this projection's jobs for all players; preview jobs have no projection id and never
     * match.
     */
    public static void cancelActiveProjectionSync(UUID projectionId) {
        JOBS.keySet().removeIf(key -> key.projectionId().filter(projectionId::equals).isPresent());
    }

    private static void queueActiveProjection(ServerPlayer player, ProjectionInstance instance) {
        BlueprintDataStore.get(player.level().getServer()).find(instance.blueprintId()).ifPresent(structure -> {
            // Matching is activated before blocks are sent, and a status snapshot is queued after
            // the job.
            FabricProjectionMatchService.activate(player.level().getServer(), instance);
            List<BlueprintBlock> blocks = structure.blocks().stream().filter(block -> !block.state().isAir()).toList();
            ProjectionPlacement placement = new ProjectionPlacement(instance.projectionId(), instance.dimensionId(), instance.anchor(), instance.transform());
            FabricProjectionNetworking.send(player, new ProjectionSyncStartPayload(instance.blueprintId(), structure.size().width(), structure.size().height(), structure.size().length(), blocks.size(), Optional.of(placement)));
            if (!blocks.isEmpty()) {
                JOBS.put(new SyncKey(player.getUUID(), Optional.of(instance.projectionId())), new SyncJob(player.getUUID(), instance.blueprintId(), Optional.of(instance.projectionId()), toClientBlocks(blocks, instance)));
            }
            FabricProjectionMatchService.queueStatusSnapshot(player, instance.projectionId());
        });
    }

    // Sends queued blocks in batches, spreading a fixed block budget over the pending jobs each tick.
    private static void tick(MinecraftServer server) {
        // Each tick walks jobs from the front and gives each one batch of at most 256 blocks until
        // the budget runs out. With ten busy jobs only the first eight get a batch, and later jobs
        // wait until earlier ones finish; a job holding 300 blocks sends 256, then 44 on the next
        // tick.
        int remaining = BLOCK_BUDGET_PER_TICK;
        Iterator<SyncJob> jobs = JOBS.values().iterator();
        while (jobs.hasNext() && remaining > 0) {
            SyncJob job = jobs.next();
            ServerPlayer player = server.getPlayerList().getPlayer(job.playerId);
            // A player who is offline loses the job, and a later queue call must resend from the
            // start.
            if (player == null) {
                jobs.remove();
                continue;
            }
            // A job's last batch may be smaller, as may a batch cut by the leftover budget.
            int count = Math.min(Math.min(BATCH_SIZE, remaining), job.blocks.size());
            List<ClientProjectionBlock> batch = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                batch.add(job.blocks.removeFirst());
            }
            FabricProjectionNetworking.send(player, new ProjectionSyncBatchPayload(job.blueprintId, job.projectionId, batch));
            remaining -= count;
            if (job.blocks.isEmpty()) {
                jobs.remove();
            }
        }
    }

    /**
     * Preview blocks keep their relative positions and untouched state ids.
     */
    private static ArrayDeque<ClientProjectionBlock> toClientBlocks(List<BlueprintBlock> blocks) {
        ArrayDeque<ClientProjectionBlock> result = new ArrayDeque<>(blocks.size());
        for (BlueprintBlock block : blocks) {
            result.add(new ClientProjectionBlock(block.relativePosition(), Block.getId(block.state())));
        }
        return result;
    }

    /**
     * Replacements are applied before the transform, and positions stay relative; the anchor
     * travels in the start payload's placement.
     */
    private static ArrayDeque<ClientProjectionBlock> toClientBlocks(List<BlueprintBlock> blocks, ProjectionInstance instance) {
        ArrayDeque<ClientProjectionBlock> result = new ArrayDeque<>(blocks.size());
        for (BlueprintBlock block : blocks) {
            result.add(new ClientProjectionBlock(block.relativePosition(), Block.getId(ProjectionTransforms.transformState(FabricProjectionReplacementService.effectiveState(instance, block.state()), instance.transform()))));
        }
        return result;
    }

    /**
     * At most one job per player and projection, and one preview job per player.
     */
    private record SyncKey(UUID playerId, Optional<UUID> projectionId) {}

    /**
     * blocks is consumed from the front by tick; the other fields label every batch sent for the
     * job.
     */
    private static final class SyncJob {
        private final UUID playerId;
        private final UUID blueprintId;
        private final Optional<UUID> projectionId;
        private final ArrayDeque<ClientProjectionBlock> blocks;

        private SyncJob(UUID playerId, UUID blueprintId, Optional<UUID> projectionId, ArrayDeque<ClientProjectionBlock> blocks) {
            this.playerId = playerId;
            this.blueprintId = blueprintId;
            this.projectionId = projectionId;
            this.blocks = blocks;
        }
    }
}
