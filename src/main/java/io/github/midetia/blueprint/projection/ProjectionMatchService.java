/*
 * Tracks, for each active projection, whether each expected blueprint block in the world is
 * matched, wrong or still air, and streams those statuses to clients. On every server tick the
 * matchers are synced with ProjectionStore's active projections. Each matcher then re-checks a
 * budget of positions, edited positions first and then a one-time scan, and changed statuses are
 * broadcast in batches while finished projections go to ProjectionService. Block events and
 * notifyBlockChanged only mark positions dirty. queueStatusSnapshot copies a matcher's statuses
 * into a job that sendSnapshots sends to one player over later ticks.
 */
package io.github.midetia.blueprint.projection;

import io.github.midetia.blueprint.construction.BlueprintBuildPlan;
import io.github.midetia.blueprint.construction.ConstructionMaterials;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntitySnapshots;
import io.github.midetia.blueprint.data.blueprint.BlueprintMinecartPlacements;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.projection.ProjectionBlockVisualStatus;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.network.projection.ProjectionBlockStatus;
import io.github.midetia.blueprint.network.projection.ProjectionStatusBatchPayload;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ProjectionMatchService {
	/**
	 * Example: with three active projections, up to 6144 positions can be checked in one tick.
	 */
	private static final int EVALUATION_BUDGET_PER_TICK = 2048;
	/**
	 * Shared by all snapshot jobs together in one tick, and counted in status entries rather than
	 * payloads.
	 */
	private static final int SNAPSHOT_BUDGET_PER_TICK = 2048;
	/**
	 * Largest number of statuses put in one ProjectionStatusBatchPayload, used for both change
	 * broadcasts and snapshots.
	 */
	private static final int MAX_BATCH_SIZE = 256;
	/**
	 * One job per player and projection. LinkedHashMap keeps the first insertion order, so older
	 * jobs are served first, and a repeated request replaces its job without moving it to the
	 * back.
	 */
	private static final Map<SnapshotKey, StatusSnapshotJob> SNAPSHOT_JOBS = new LinkedHashMap<>();
	private static final Map<UUID, MatcherState> MATCHERS = new LinkedHashMap<>();

	private ProjectionMatchService() {}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(ProjectionMatchService::onBlockBreak);
		NeoForge.EVENT_BUS.addListener(ProjectionMatchService::onBlockPlace);
		NeoForge.EVENT_BUS.addListener(ProjectionMatchService::onServerTick);
	}

	public static void activate(MinecraftServer server, ProjectionInstance instance) {
		// If the blueprint is missing from BlueprintDataStore, nothing is stored and any existing
		// matcher for this id stays in place.
		createMatcher(server, instance).ifPresent(matcher -> MATCHERS.put(instance.projectionId(), matcher));
	}

	public static void clear(UUID projectionId) {
		MATCHERS.remove(projectionId);
		// Pending snapshot jobs for this projection are dropped too, so none of its old statuses
		// are sent later.
		SNAPSHOT_JOBS.keySet().removeIf(key -> key.projectionId().equals(projectionId));
	}

	/**
	 * The new matcher restarts the full initial scan, with every status back at NORMAL until it is
	 * evaluated again.
	 */
	public static void refresh(MinecraftServer server, ProjectionInstance instance) { clear(instance.projectionId()); activate(server, instance); }

	public static void queueStatusSnapshot(ServerPlayer player, UUID projectionId) {
		MatcherState matcher = MATCHERS.get(projectionId);
		if(matcher == null) { return; }
		// 要求時点の状態を複製し、複数Tickに分けて送信する。
		SNAPSHOT_JOBS.put(new SnapshotKey(player.getUUID(), projectionId), new StatusSnapshotJob(player.getUUID(), projectionId, new Long2ByteOpenHashMap(matcher.statusBySourcePosition())));
	}

	private static void onBlockBreak(BreakBlockEvent event) {
		if(event.isCanceled()) { return; }
		if(event.getPlayer() instanceof ServerPlayer player) { queueForPlayer(player, event.getPos()); }
	}

	private static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
		if(event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) { return; }
		// Each replaced snapshot's position is marked, neighbours included, the same way a single
		// placement is.
		if(event instanceof BlockEvent.EntityMultiPlaceEvent multiple) {
			multiple.getReplacedBlockSnapshots().forEach(snapshot -> queueForPlayer(player, snapshot.getPos()));
		} else {
			queueForPlayer(player, event.getPos());
		}
	}

	public static void notifyBlockChanged(ServerLevel level, BlockPos position) {
		// Unlike player edits, only the position itself is marked, without its neighbours.
		for(MatcherState matcher : MATCHERS.values()) { if(matcher.isInDimension(level)) { matcher.dirtyWorldPositions().add(position.asLong()); } }
	}

	private static void queueForPlayer(ServerPlayer player, BlockPos position) {
		if(player == null) { return; }
		for(MatcherState matcher : MATCHERS.values()) {
			// Positions outside a projection still enter the dirty set; evaluation discards them,
			// but they use up budget.
			if(!matcher.isInDimension(player.level())) { continue; }
			matcher.dirtyWorldPositions().add(position.asLong());
			// 隣接ブロックの状態も変わりうるため、6方向の隣接位置も再評価する。
			for(Direction direction : Direction.values()) { matcher.dirtyWorldPositions().add(position.relative(direction).asLong()); }
		}
	}

	private static void onServerTick(ServerTickEvent.Post event) {
		ensureMatchers(event.getServer());
		// 各Projectionはそれぞれ最大EVALUATION_BUDGET_PER_TICK件まで評価する。
		Iterator<Map.Entry<UUID, MatcherState>> iterator = MATCHERS.entrySet().iterator();
		List<UUID> completed = new ArrayList<>();
		while(iterator.hasNext()) {
			Map.Entry<UUID, MatcherState> entry = iterator.next();
			UUID projectionId = entry.getKey();
			MatcherState matcher = entry.getValue();
			// Changes are broadcast to every online player, not only to those in the projection's
			// dimension; an empty list sends nothing.
			List<ProjectionBlockStatus> changed = matcher.evaluate(event.getServer(), EVALUATION_BUDGET_PER_TICK);
			sendToAll(projectionId, changed);
			if(matcher.isConstructionComplete()) { completed.add(projectionId); }
		}
		// Completion runs after the loop, so any change ProjectionService makes to MATCHERS cannot
		// disturb the iterator above.
		completed.forEach(completedId -> ProjectionService.completeAndNotify(event.getServer(), completedId));
		sendSnapshots(event.getServer());
	}

	private static void ensureMatchers(MinecraftServer server) {
		Collection<ProjectionInstance> active = ProjectionStore.get(server).active();
		// Linear search per matcher, so the cost grows with the number of active projections times
		// the number of matchers.
		MATCHERS.keySet().removeIf(projectionId -> active.stream().noneMatch(candidate -> candidate.projectionId().equals(projectionId)));
		for(ProjectionInstance instance : active) {
			// A projection whose blueprint cannot be found gets no matcher, so the lookup is
			// retried on every tick.
			if(!MATCHERS.containsKey(instance.projectionId())) { createMatcher(server, instance).ifPresent(matcher -> MATCHERS.put(instance.projectionId(), matcher)); }
		}
	}

	private static Optional<MatcherState> createMatcher(MinecraftServer server, ProjectionInstance instance) { return BlueprintDataStore.get(server).find(instance.blueprintId()).map(structure -> new MatcherState(instance, structure)); }

	private static void sendSnapshots(MinecraftServer server) {
		int remainingBudget = SNAPSHOT_BUDGET_PER_TICK;
		Iterator<Map.Entry<SnapshotKey, StatusSnapshotJob>> iterator = SNAPSHOT_JOBS.entrySet().iterator();
		// Each job sends at most one batch per tick. Example: jobs holding 300 and 5000 statuses
		// send 256 each on the first tick, leaving 1536 of the 2048 unused.
		while(iterator.hasNext() && remainingBudget > 0) {
			Map.Entry<SnapshotKey, StatusSnapshotJob> entry = iterator.next();
			StatusSnapshotJob job = entry.getValue();
			ServerPlayer player = server.getPlayerList().getPlayer(job.playerId());
			// Jobs for offline players, or for projections that have no matcher, are discarded
			// rather than kept for later.
			if(player == null || !MATCHERS.containsKey(job.projectionId())) { iterator.remove(); continue; }
			int count = Math.min(MAX_BATCH_SIZE, remainingBudget);
			List<ProjectionBlockStatus> batch = job.nextBatch(count);
			if(!batch.isEmpty()) {
				PacketDistributor.sendToPlayer(player, new ProjectionStatusBatchPayload(job.projectionId(), batch));
				remainingBudget -= batch.size();
			}
			// A job with no statuses yields an empty batch, sends nothing and is removed here at
			// once.
			if(job.isComplete()) { iterator.remove(); }
		}
	}

	private static void sendToAll(UUID projectionId, List<ProjectionBlockStatus> changes) {
		// Splits the changes into payload-sized slices: 600 changes go out as 256, 256 and 88.
		for(int start = 0; start < changes.size(); start += MAX_BATCH_SIZE) {
			int end = Math.min(start + MAX_BATCH_SIZE, changes.size());
			PacketDistributor.sendToAllPlayers(new ProjectionStatusBatchPayload(projectionId, changes.subList(start, end)));
		}
	}

	/**
	 * Holds one projection's expected blocks in world coordinates and the last status seen at
	 * each, keyed by source position. matchedCount and wrongCount mirror how many stored statuses
	 * are MATCHED and WRONG, so the completion check needs no full scan.
	 */
	private static final class MatcherState {
		private final ProjectionInstance instance;
		/**
		 * Maps each world position to the block state id of the expected state, after replacement
		 * and transform; air blueprint blocks never appear here.
		 */
		private final Long2IntOpenHashMap expectedStateByWorldPosition = new Long2IntOpenHashMap();
		private final Long2LongOpenHashMap sourcePositionByWorldPosition = new Long2LongOpenHashMap();
		/**
		 * Kept sparse: NORMAL is the default and is removed rather than stored, so only MATCHED
		 * and WRONG entries exist, and only those get copied into snapshots.
		 */
		private final Long2ByteOpenHashMap statusBySourcePosition = new Long2ByteOpenHashMap();
		private final LongOpenHashSet dirtyWorldPositions = new LongOpenHashSet();
		private final List<BlueprintEntity> entities;
		private final List<BlueprintBuildPlan.TargetRemoval> removals;
		private final long[] initialWorldPositions;
		private final int width;
		private final int length;
		private int nextInitialPosition;
		private int matchedCount;
		private int wrongCount;
		/**
		 * Both stay false until the first evaluate call that finds the level loaded, so a new
		 * matcher cannot report completion early.
		 */
		private boolean entitiesMatched;
		private boolean removalsSatisfied;

		private MatcherState(ProjectionInstance instance, BlueprintStructure structure) {
			this.instance = instance;
			entities = structure.entities();
			width = structure.size().width();
			length = structure.size().length();
			removals = BlueprintBuildPlan.removals(structure, instance.anchor(), instance.transform());
			// -1 marks absence, but evaluatePosition checks containsKey first, so -1 never reaches
			// Block.stateById.
			expectedStateByWorldPosition.defaultReturnValue(-1);
			statusBySourcePosition.defaultReturnValue((byte) ProjectionBlockVisualStatus.NORMAL.ordinal());
			for(BlueprintBlock block : structure.blocks()) {
				if(block.state().isAir()) { continue; }
				BlockPos transformed = ProjectionTransforms.transform(block.relativePosition(), width, length, instance.transform());
				// If two blocks land on the same world position, the later one overwrites the
				// earlier.
				long worldPosition = instance.anchor().offset(transformed).asLong();
				BlockState effectiveState = ProjectionReplacementService.effectiveState(instance, block.state());
				expectedStateByWorldPosition.put(worldPosition, Block.getId(ProjectionTransforms.transformState(effectiveState, instance.transform())));
				// The untransformed blueprint position is kept so that statuses sent to clients
				// are indexed by blueprint coordinates.
				sourcePositionByWorldPosition.put(worldPosition, block.relativePosition().asLong());
			}
			initialWorldPositions = expectedStateByWorldPosition.keySet().toLongArray();
		}
		private boolean isInDimension(ServerLevel level) { return instance.dimensionId().equals(level.dimension().identifier()); }
		private LongOpenHashSet dirtyWorldPositions() { return dirtyWorldPositions; }
		private Long2ByteOpenHashMap statusBySourcePosition() { return statusBySourcePosition; }

		private List<ProjectionBlockStatus> evaluate(MinecraftServer server, int budget) {
			ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, instance.dimensionId()));
			// An unloaded dimension skips evaluation and leaves the dirty positions and both flags
			// unchanged for a later tick.
			if(level == null) { return List.of(); }
			List<ProjectionBlockStatus> changed = new ArrayList<>();
			int remaining = budget;
			// 編集差分を優先し、残りの予算で初回走査を進める。
			for(LongIterator dirtyIterator = dirtyWorldPositions.iterator(); dirtyIterator.hasNext() && remaining > 0; remaining--) {
				// Removal happens only after evaluation, and every position costs one unit of
				// budget.
				evaluatePosition(level, dirtyIterator.nextLong(), changed);
				dirtyIterator.remove();
			}
			while(nextInitialPosition < initialWorldPositions.length && remaining > 0) {
				evaluatePosition(level, initialWorldPositions[nextInitialPosition++], changed);
				remaining--;
			}
			// 評価ごとに占有済みエンティティの集合を作り直して照合する。
			Set<UUID> claimedEntities = new HashSet<>(BlueprintMinecartPlacements.claimed(level, instance.anchor()));
			// Entities already built through BlueprintMinecartPlacements are skipped; the first
			// entity without a match stops the check.
			entitiesMatched = true;
			for(int entityIndex = 0; entityIndex < entities.size(); entityIndex++) {
				BlueprintEntity entity = entities.get(entityIndex);
				if(BlueprintMinecartPlacements.wasBuilt(level, instance.anchor(), entity, entityIndex)) { continue; }
				if(!matchesEntity(level, entity, claimedEntities)) { entitiesMatched = false; break; }
			}
			// Satisfied once no removal position still holds the state that had to be removed.
			removalsSatisfied = removals.stream().noneMatch(removal -> level.getBlockState(removal.position()).equals(removal.expectedState()));
			return changed;
		}

		private boolean isConstructionComplete() {
			// Requires something to build, the initial scan finished, every expected position
			// MATCHED, none WRONG, and both checks passing; a blueprint with no blocks, entities
			// or removals never completes.
			return (initialWorldPositions.length > 0 || !entities.isEmpty() || !removals.isEmpty()) && nextInitialPosition >= initialWorldPositions.length && matchedCount == initialWorldPositions.length && wrongCount == 0 && entitiesMatched && removalsSatisfied;
		}

		private boolean matchesEntity(ServerLevel level, BlueprintEntity snapshot, Set<UUID> claimed) {
			BlueprintEntity transformed = BlueprintEntitySnapshots.transform(snapshot, width, length, instance.transform());
			Vec3 target = new Vec3(instance.anchor().getX() + transformed.x(), instance.anchor().getY() + transformed.y(), instance.anchor().getZ() + transformed.z());
			Optional<Entity> matching = BlueprintEntitySnapshots.findMatch(level, transformed, target, claimed);
			// 同じエンティティを複数の設計図エンティティに重複して一致させないよう、一致したものを占有集合へ追加する。
			matching.ifPresent(entity -> claimed.add(entity.getUUID()));
			return matching.isPresent();
		}

		private void evaluatePosition(ServerLevel level, long worldPosition, List<ProjectionBlockStatus> changed) {
			if(!expectedStateByWorldPosition.containsKey(worldPosition)) { return; }
			BlockState expected = Block.stateById(expectedStateByWorldPosition.get(worldPosition));
			BlockState actual = level.getBlockState(BlockPos.of(worldPosition));
			// Air counts as NORMAL whatever is expected; any other block is MATCHED if
			// ConstructionMaterials accepts it, otherwise WRONG.
			ProjectionBlockVisualStatus nextStatus = actual.isAir() ? ProjectionBlockVisualStatus.NORMAL : ConstructionMaterials.statesMatch(expected, actual) ? ProjectionBlockVisualStatus.MATCHED : ProjectionBlockVisualStatus.WRONG;
			long sourcePosition = sourcePositionByWorldPosition.get(worldPosition);
			ProjectionBlockVisualStatus previousStatus = ProjectionBlockVisualStatus.values()[statusBySourcePosition.get(sourcePosition)];
			if(previousStatus == nextStatus) { return; }
			// Example: WRONG to MATCHED decrements wrongCount and increments matchedCount, while
			// MATCHED to NORMAL only decrements matchedCount.
			if(previousStatus == ProjectionBlockVisualStatus.MATCHED) { matchedCount--; } else if(previousStatus == ProjectionBlockVisualStatus.WRONG) { wrongCount--; }
			if(nextStatus == ProjectionBlockVisualStatus.NORMAL) {
				statusBySourcePosition.remove(sourcePosition);
			} else {
				statusBySourcePosition.put(sourcePosition, (byte) nextStatus.ordinal());
				if(nextStatus == ProjectionBlockVisualStatus.MATCHED) { matchedCount++; } else { wrongCount++; }
			}
			changed.add(new ProjectionBlockStatus(BlockPos.of(sourcePosition), nextStatus));
		}
	}

	private record SnapshotKey(UUID playerId, UUID projectionId) {}

	/**
	 * Walks its own copy of the statuses, so later matcher changes neither disturb the iterator
	 * nor show up in the job.
	 */
	private static final class StatusSnapshotJob {
		private final UUID playerId;
		private final UUID projectionId;
		private final Long2ByteOpenHashMap pendingStatuses;
		private final LongIterator sourcePositions;

		private StatusSnapshotJob(UUID playerId, UUID projectionId, Long2ByteOpenHashMap pendingStatuses) {
			this.playerId = playerId;
			this.projectionId = projectionId;
			this.pendingStatuses = pendingStatuses;
			sourcePositions = pendingStatuses.keySet().iterator();
		}

		private UUID playerId() { return playerId; }
		private UUID projectionId() { return projectionId; }

		private List<ProjectionBlockStatus> nextBatch(int limit) {
			List<ProjectionBlockStatus> batch = new ArrayList<>(limit);
			// Resumes where the previous batch stopped: 300 entries with a limit of 256 give 256
			// now and 44 on the next call.
			while(sourcePositions.hasNext() && batch.size() < limit) {
				long sourcePosition = sourcePositions.nextLong();
				batch.add(new ProjectionBlockStatus(BlockPos.of(sourcePosition), ProjectionBlockVisualStatus.values()[pendingStatuses.get(sourcePosition)]));
			}
			return batch;
		}

		private boolean isComplete() { return !sourcePositions.hasNext(); }
	}
}
