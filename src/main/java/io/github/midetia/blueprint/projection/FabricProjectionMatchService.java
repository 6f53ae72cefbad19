/*
 * Tracks, for each active projection, how the blocks in the world compare with the blueprint's
 * expected blocks. Each server tick it first brings the matchers in line with the projection
 * store. It then shares a fixed evaluation budget among the matchers in round-robin order and
 * broadcasts each status change to all players. Projections whose construction is complete are
 * finished at that point. Block breaks and notifyBlockChanged mark the position and its six
 * neighbours dirty, so they are checked first. Separately, a player can request a full status
 * snapshot, which is streamed to them under its own per-tick budget.
 */
package io.github.midetia.blueprint.projection;

import io.github.midetia.blueprint.construction.BlueprintBuildPlan;
import io.github.midetia.blueprint.construction.ConstructionMaterials;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntitySnapshots;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.projection.ProjectionBlockVisualStatus;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.fabric.network.FabricProjectionNetworking;
import io.github.midetia.blueprint.network.projection.ProjectionBlockStatus;
import io.github.midetia.blueprint.network.projection.ProjectionStatusBatchPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

public final class FabricProjectionMatchService {
    /**
     * This is the total number of block positions checked per tick, shared by all matchers, not a
     * per-matcher limit.
     */
    private static final int EVALUATION_BUDGET_PER_TICK = 2_048;
    /**
     * This is the total number of status entries sent per tick, shared by all pending snapshot
     * jobs.
     */
    private static final int SNAPSHOT_BUDGET_PER_TICK = 2_048;
    /**
     * The insertion-ordered map keeps the key order stable between ticks, so the round-robin index
     * points at the same matcher each time.
     */
    private static final Map<UUID, MatcherState> MATCHERS = new LinkedHashMap<>();
    /**
     * There is one job per player and projection. A repeated request replaces the queued snapshot
     * for that pair.
     */
    private static final Map<SnapshotKey, StatusSnapshotJob> SNAPSHOT_JOBS = new LinkedHashMap<>();
    /**
     * This is the index in the matcher key order where the next tick starts. It is reset to 0
     * whenever no matchers remain.
     */
    private static int nextMatcherStartIndex;

    private FabricProjectionMatchService() {
    }

    public static void register() {
        // Only server levels are handled. The broken position is queued together with its
        // neighbours.
        PlayerBlockBreakEvents.AFTER.register((level, player, position, state, blockEntity) -> {
            if (level instanceof ServerLevel serverLevel) {
                queueNearby(serverLevel, position);
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(FabricProjectionMatchService::tick);
    }

    public static void activate(MinecraftServer server, ProjectionInstance instance) {
        // If the blueprint cannot be found, no matcher is stored, and ensureMatchers tries again
        // on the next tick.
        createMatcher(server, instance).ifPresent(matcher -> MATCHERS.put(instance.projectionId(), matcher));
    }

    public static void clear(UUID projectionId) {
        MATCHERS.remove(projectionId);
        // Snapshot jobs for the projection are dropped along with its matcher.
        SNAPSHOT_JOBS.keySet().removeIf(key -> key.projectionId.equals(projectionId));
        if (MATCHERS.isEmpty()) {
            nextMatcherStartIndex = 0;
        }
    }

    public static void refresh(MinecraftServer server, ProjectionInstance instance) {
        // Rebuilding from scratch resets the counters, the statuses and the progress of the first
        // pass, and it drops pending snapshots.
        clear(instance.projectionId());
        activate(server, instance);
    }

    public static void notifyBlockChanged(ServerLevel level, BlockPos position) {
        queueNearby(level, position);
    }

    /**
     * The snapshot is copied at request time, and it contains only positions whose status is not
     * NORMAL. Nothing is queued when the projection has no matcher.
     */
    public static void queueStatusSnapshot(ServerPlayer player, UUID projectionId) {
        MatcherState matcher = MATCHERS.get(projectionId);
        if (matcher != null) {
            SNAPSHOT_JOBS.put(
                    new SnapshotKey(player.getUUID(), projectionId),
                    new StatusSnapshotJob(player.getUUID(), projectionId, matcher.statusSnapshot()));
        }
    }

    private static void tick(MinecraftServer server) {
        // Syncing first means projections added or removed since the last tick are reflected
        // before any budget is spent.
        ensureMatchers(server);
        int remaining = EVALUATION_BUDGET_PER_TICK;
        List<UUID> completed = new ArrayList<>();
        // A snapshot of the keys gives fixed indices for this tick's round-robin.
        List<UUID> matcherIds = List.copyOf(MATCHERS.keySet());
        if (matcherIds.isEmpty()) {
            // Snapshots still run with no matchers, and since no matcher exists, every pending job
            // is then dropped.
            sendSnapshots(server);
            return;
        }
        // floorMod brings a start index that has gone past the end, after matchers were removed,
        // back into range.
        int start = Math.floorMod(nextMatcherStartIndex, matcherIds.size());
        int visited = 0;
        for (int matcherIndex : ProjectionMatcherRoundRobin.visitOrder(matcherIds.size(), start, matcherIds.size())) {
            if (remaining <= 0) {
                break;
            }
            UUID projectionId = matcherIds.get(matcherIndex);
            MatcherState matcher = MATCHERS.get(projectionId);
            int remainingMatchers = matcherIds.size() - visited;
            // The slice comes from the budget still left and the number of matchers not yet
            // visited.
            int slice = ProjectionMatcherRoundRobin.sliceBudget(remaining, remainingMatchers);
            if (matcher != null) {
                List<ProjectionBlockStatus> changed = matcher.evaluate(server, slice);
                // The actual count is subtracted, not the slice, so a matcher that uses less
                // leaves more for the matchers after it.
                remaining -= matcher.lastEvaluationCount();
                sendToAll(server, projectionId, changed);
                if (matcher.isConstructionComplete()) {
                    completed.add(projectionId);
                }
            }
            visited++;
        }
        // The next start is derived from how many matchers got a turn this tick.
        nextMatcherStartIndex = ProjectionMatcherRoundRobin.nextStartIndex(matcherIds.size(), start, visited);
        // Completion runs after the loop, outside the iteration over matchers.
        completed.forEach(projectionId -> FabricProjectionService.completeAndNotify(server, projectionId));
        sendSnapshots(server);
    }

    private static void ensureMatchers(MinecraftServer server) {
        List<ProjectionInstance> active = List.copyOf(ProjectionStore.get(server).active());
        // Matchers whose projection is no longer active are removed. Their snapshot jobs are
        // dropped later by sendSnapshots.
        MATCHERS.keySet().removeIf(projectionId -> active.stream()
                .noneMatch(instance -> instance.projectionId().equals(projectionId)));
        if (MATCHERS.isEmpty()) {
            nextMatcherStartIndex = 0;
        }
        for (ProjectionInstance instance : active) {
            if (!MATCHERS.containsKey(instance.projectionId())) {
                activate(server, instance);
            }
        }
    }

    private static Optional<MatcherState> createMatcher(MinecraftServer server, ProjectionInstance instance) {
        // This is empty when the blueprint id is unknown in the data store.
        return BlueprintDataStore.get(server).find(instance.blueprintId())
                .map(structure -> new MatcherState(instance, structure));
    }

    private static void queueNearby(ServerLevel level, BlockPos position) {
        // Only matchers in the broken block's dimension are touched, and markDirty ignores
        // positions the matcher does not expect.
        for (MatcherState matcher : MATCHERS.values()) {
            if (!matcher.isInDimension(level)) {
                continue;
            }
            matcher.markDirty(position);
            for (Direction direction : Direction.values()) {
                matcher.markDirty(position.relative(direction));
            }
        }
    }

    private static void sendToAll(MinecraftServer server, UUID projectionId, List<ProjectionBlockStatus> changes) {
        // The changes are split into packets of at most MAX_BLOCKS_PER_PACKET. With a limit L,
        // 2L+1 changes go out as L, L and 1, and an empty list sends nothing.
        for (int start = 0; start < changes.size(); start += ProjectionStatusBatchPayload.MAX_BLOCKS_PER_PACKET) {
            int end = Math.min(start + ProjectionStatusBatchPayload.MAX_BLOCKS_PER_PACKET, changes.size());
            FabricProjectionNetworking.sendToAll(server,
                    new ProjectionStatusBatchPayload(projectionId, changes.subList(start, end)));
        }
    }

    private static void sendSnapshots(MinecraftServer server) {
        int remaining = SNAPSHOT_BUDGET_PER_TICK;
        Iterator<StatusSnapshotJob> iterator = SNAPSHOT_JOBS.values().iterator();
        // Jobs are served in insertion order, and each job sends at most one packet per tick.
        while (iterator.hasNext() && remaining > 0) {
            StatusSnapshotJob job = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(job.playerId);
            // A job is dropped when its player has gone offline or its projection's matcher is
            // gone.
            if (player == null || !MATCHERS.containsKey(job.projectionId)) {
                iterator.remove();
                continue;
            }
            // The batch size is capped by both the per-packet limit and the remaining snapshot
            // budget.
            List<ProjectionBlockStatus> batch = job.nextBatch(Math.min(remaining, ProjectionStatusBatchPayload.MAX_BLOCKS_PER_PACKET));
            if (!batch.isEmpty()) {
                FabricProjectionNetworking.send(player,
                        new ProjectionStatusBatchPayload(job.projectionId, batch));
                remaining -= batch.size();
            }
            // An empty snapshot sends no packet and is removed on its first pass.
            if (job.complete()) {
                iterator.remove();
            }
        }
    }

    private record SnapshotKey(UUID playerId, UUID projectionId) {
    }

    /**
     * Holds one projection's expected blocks and the last status computed for each. It splits
     * checks into three phases: dirty positions, a first full pass, and then a rotating recheck.
     * It also keeps matched and wrong counts so completion can be tested without a rescan.
     */
    private static final class MatcherState {
        private final ProjectionInstance instance;
        /**
         * Maps a packed world position to the expected block at that position. Air blueprint
         * blocks never get an entry.
         */
        private final Map<Long, ExpectedBlock> expectedByWorldPosition = new LinkedHashMap<>();
        /**
         * This map is keyed by the packed blueprint-relative position, which is also what clients
         * receive. NORMAL statuses are removed rather than stored, so the map holds only MATCHED
         * and WRONG entries.
         */
        private final Map<Long, ProjectionBlockVisualStatus> statusBySourcePosition = new LinkedHashMap<>();
        private final ArrayDeque<Long> dirtyWorldPositions = new ArrayDeque<>();
        /**
         * The set mirrors the queue, so each position is queued at most once.
         */
        private final LinkedHashSet<Long> dirtyWorldPositionSet = new LinkedHashSet<>();
        /**
         * Holds the expected world positions in blueprint block order. It is used by both the
         * first pass and the rotating recheck.
         */
        private final List<Long> orderedWorldPositions;
        private final List<BlueprintEntity> entities;
        private final List<BlueprintBuildPlan.TargetRemoval> removals;
        private final int width;
        private final int length;
        /**
         * This counts progress through the first full pass, and completion requires the pass to be
         * finished.
         */
        private int nextInitialPosition;
        private int nextReconcilePosition;
        /**
         * These counters always equal the number of MATCHED and WRONG entries in
         * statusBySourcePosition.
         */
        private int matchedCount;
        private int wrongCount;
        private int lastEvaluationCount;
        /**
         * These two flags are recomputed at the end of each evaluate call that reaches the level.
         */
        private boolean entitiesMatched;
        private boolean removalsSatisfied;

        private MatcherState(ProjectionInstance instance, BlueprintStructure structure) {
            this.instance = instance;
            this.width = structure.size().width();
            this.length = structure.size().length();
            this.entities = structure.entities();
            this.removals = BlueprintBuildPlan.removals(
                    structure,
                    instance.anchor(),
                    instance.transform());
            // If two blueprint blocks map to the same world position, the later one overwrites the
            // earlier one.
            for (BlueprintBlock block : structure.blocks()) {
                if (block.state().isAir()) {
                    continue;
                }
                // The relative position is transformed within the blueprint's width and length
                // footprint and then offset from the anchor. The expected state has replacements
                // applied first, and then the same transform.
                BlockPos transformed = ProjectionTransforms.transform(
                        block.relativePosition(),
                        width,
                        length,
                        instance.transform());
                BlockPos worldPosition = instance.anchor().offset(transformed);
                BlockState expected = ProjectionTransforms.transformState(
                        FabricProjectionReplacementService.effectiveState(instance, block.state()),
                        instance.transform());
                expectedByWorldPosition.put(
                        worldPosition.asLong(),
                        new ExpectedBlock(block.relativePosition().immutable(), expected));
            }
            this.orderedWorldPositions = List.copyOf(expectedByWorldPosition.keySet());
        }

        private boolean isInDimension(ServerLevel level) {
            return instance.dimensionId().equals(level.dimension().identifier());
        }

        private void markDirty(BlockPos position) {
            long packed = position.asLong();
            // Positions that are not expected are skipped. The return value of add on the set
            // blocks duplicate queue entries.
            if (expectedByWorldPosition.containsKey(packed) && dirtyWorldPositionSet.add(packed)) {
                dirtyWorldPositions.addLast(packed);
            }
        }

        /**
         * Work is spent in priority order. Take a budget of 100 with 30 dirty positions and the
         * first pass at 950 of 1000: this gives 30 dirty checks, then 50 first-pass checks to
         * reach 1000, then 20 rechecks.
         */
        private List<ProjectionBlockStatus> evaluate(MinecraftServer server, int budget) {
            lastEvaluationCount = 0;
            ServerLevel level = server.getLevel(ResourceKey.create(
                    Registries.DIMENSION, instance.dimensionId()));
            // An unloaded level or a budget of zero or less returns nothing and leaves the entity
            // and removal flags as they were.
            if (level == null || budget <= 0) {
                return List.of();
            }
            List<ProjectionBlockStatus> changed = new ArrayList<>();
            while (lastEvaluationCount < budget && !dirtyWorldPositions.isEmpty()) {
                long position = dirtyWorldPositions.removeFirst();
                // The position is taken off the set as well, so a later change can queue it again.
                dirtyWorldPositionSet.remove(position);
                evaluatePosition(level, position, changed);
                lastEvaluationCount++;
            }
            while (lastEvaluationCount < budget && nextInitialPosition < orderedWorldPositions.size()) {
                evaluatePosition(level, orderedWorldPositions.get(nextInitialPosition++), changed);
                lastEvaluationCount++;
            }
            // Leftover budget re-checks positions in rotation.
            while (lastEvaluationCount < budget && !orderedWorldPositions.isEmpty()) {
                // The reconcile index only grows and is reduced with floorMod, so it stays in range
                // after int overflow.
                long position = orderedWorldPositions.get(
                        Math.floorMod(nextReconcilePosition++, orderedWorldPositions.size()));
                evaluatePosition(level, position, changed);
                lastEvaluationCount++;
            }
            // The entity and removal checks run in full on every call and do not count against the
            // block budget.
            entitiesMatched = entities.stream().allMatch(entity -> matchesEntity(level, entity));
            // A removal counts as done only when its position no longer holds the state that is
            // expected there.
            removalsSatisfied = removals.stream().noneMatch(removal -> level.getBlockState(removal.position())
                    .equals(removal.expectedState()));
            return changed;
        }

        private void evaluatePosition(ServerLevel level, long worldPosition, List<ProjectionBlockStatus> changed) {
            ExpectedBlock expected = expectedByWorldPosition.get(worldPosition);
            if (expected == null) {
                return;
            }
            BlockState actual = level.getBlockState(BlockPos.of(worldPosition));
            // Air means the block is not placed yet, so it shows as NORMAL. Any other block is
            // MATCHED if it fits the expected state and WRONG if it does not.
            ProjectionBlockVisualStatus next = actual.isAir()
                    ? ProjectionBlockVisualStatus.NORMAL
                    : ConstructionMaterials.statesMatch(expected.state, actual)
                    ? ProjectionBlockVisualStatus.MATCHED
                    : ProjectionBlockVisualStatus.WRONG;
            ProjectionBlockVisualStatus previous = statusBySourcePosition.getOrDefault(
                    expected.sourceRelativePosition.asLong(),
                    ProjectionBlockVisualStatus.NORMAL);
            // Only transitions are reported, so rechecking an unchanged block sends nothing.
            if (previous == next) {
                return;
            }
            // For example, going from WRONG to MATCHED lowers wrongCount by one and raises
            // matchedCount by one.
            adjustCounters(previous, -1);
            adjustCounters(next, 1);
            if (next == ProjectionBlockVisualStatus.NORMAL) {
                statusBySourcePosition.remove(expected.sourceRelativePosition.asLong());
            } else {
                statusBySourcePosition.put(expected.sourceRelativePosition.asLong(), next);
            }
            changed.add(new ProjectionBlockStatus(expected.sourceRelativePosition, next));
        }

        private void adjustCounters(ProjectionBlockVisualStatus status, int delta) {
            // NORMAL changes no counter.
            if (status == ProjectionBlockVisualStatus.MATCHED) {
                matchedCount += delta;
            } else if (status == ProjectionBlockVisualStatus.WRONG) {
                wrongCount += delta;
            }
        }

        private Map<Long, ProjectionBlockVisualStatus> statusSnapshot() {
            // The immutable copy keeps a running snapshot job unaffected by later changes to the
            // statuses.
            return Map.copyOf(statusBySourcePosition);
        }

        private int lastEvaluationCount() {
            return lastEvaluationCount;
        }

        private boolean isConstructionComplete() {
            // A projection with no blocks, no entities and no removals never counts as complete.
            // Otherwise the first pass must be done, every expected position must be MATCHED,
            // nothing may be WRONG, and the entity and removal checks must both hold.
            return (!orderedWorldPositions.isEmpty() || !entities.isEmpty() || !removals.isEmpty())
                    && nextInitialPosition >= orderedWorldPositions.size()
                    && matchedCount == orderedWorldPositions.size()
                    && wrongCount == 0
                    && entitiesMatched
                    && removalsSatisfied;
        }

        private boolean matchesEntity(ServerLevel level, BlueprintEntity snapshot) {
            // The stored entity is turned into the projection's orientation before it is compared
            // in the level relative to the anchor.
            BlueprintEntity transformed =
                    BlueprintEntitySnapshots.transform(
                            snapshot,
                            width,
                            length,
                            instance.transform());
            return BlueprintEntitySnapshots.matches(
                    level,
                    transformed,
                    instance.anchor());
        }
    }

    /**
     * The source position is kept so that statuses can be reported under the blueprint-relative
     * key rather than the world position.
     */
    private record ExpectedBlock(BlockPos sourceRelativePosition, BlockState state) {
    }

    /**
     * Streams one status snapshot to one player in batches across ticks, reading the entries
     * through a single iterator.
     */
    private static final class StatusSnapshotJob {
        private final UUID playerId;
        private final UUID projectionId;
        private final Iterator<Map.Entry<Long, ProjectionBlockVisualStatus>> iterator;

        private StatusSnapshotJob(
                UUID playerId,
                UUID projectionId,
                Map<Long, ProjectionBlockVisualStatus> statuses) {
            this.playerId = playerId;
            this.projectionId = projectionId;
            this.iterator = statuses.entrySet().iterator();
        }

        private List<ProjectionBlockStatus> nextBatch(int limit) {
            List<ProjectionBlockStatus> batch = new ArrayList<>(limit);
            // Each call continues from where the previous one stopped, and a batch is shorter than
            // the limit only when the entries run out.
            while (iterator.hasNext() && batch.size() < limit) {
                Map.Entry<Long, ProjectionBlockVisualStatus> entry = iterator.next();
                batch.add(new ProjectionBlockStatus(BlockPos.of(entry.getKey()), entry.getValue()));
            }
            return batch;
        }

        private boolean complete() {
            return !iterator.hasNext();
        }
    }

}
