/*
 * Creates, cancels and completes projections. activate checks a player's request in a fixed order
 * and returns a status for the first failure; in build mode the anchor must lie in a master
 * table's region and the transformed structure's bounding box must fit it. On success the instance
 * is stored, its anchor created and matching started, and outside build mode a construction table
 * is spawned. activateFromMasterTable checks only for overlap and also queues client sync for
 * everyone. Removal goes through complete; the notify variants also drop pending sync jobs and
 * tell every client to clear the projection.
 */
package io.github.midetia.blueprint.projection;

import io.github.midetia.blueprint.construction.BuildModeService;
import io.github.midetia.blueprint.construction.ConstructionTableService;
import io.github.midetia.blueprint.construction.MasterTableRegistry;
import io.github.midetia.blueprint.content.block.entity.MasterConstructionTableBlockEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.network.projection.ClearProjectionPayload;
import io.github.midetia.blueprint.workspace.BlueprintDimensions;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ProjectionService {
    private ProjectionService() {
    }

    public static ProjectionActivationResult activate(
            ServerPlayer player,
            UUID blueprintId,
            BlockPos anchor,
            ProjectionTransform transform
    ) {
        // Projections may not be placed in the workspace dimension.
        if (player.level().dimension().equals(BlueprintDimensions.WORKSPACE_LEVEL)) {
            return ProjectionActivationResult.of(ProjectionActivationStatus.WORKSPACE_DIMENSION_FORBIDDEN);
        }

        // The catalog entry is checked first; the next check separately reports an entry whose
        // structure data is missing.
        if (BlueprintStore.get(player.level().getServer()).find(blueprintId).isEmpty()) {
            return ProjectionActivationResult.of(ProjectionActivationStatus.BLUEPRINT_NOT_FOUND);
        }

        if (BlueprintDataStore.get(player.level().getServer()).find(blueprintId).isEmpty()) {
            return ProjectionActivationResult.of(ProjectionActivationStatus.BLUEPRINT_DATA_MISSING);
        }

        ProjectionStore store = ProjectionStore.get(player.level().getServer());
        // Overlap is tested with only the dimension and the anchor position.
        if (store.hasOverlap(player.level().dimension().identifier(), anchor)) {
            return ProjectionActivationResult.of(ProjectionActivationStatus.PROJECTION_ALREADY_ACTIVE);
        }

        // Build mode is looked up by the player's UUID.
        boolean inBuildMode = BuildModeService.isInBuildMode(player.getUUID());
        Optional<MasterConstructionTableBlockEntity> regionTable = Optional.empty();
        // If the level is not a ServerLevel the region checks are skipped and regionTable stays
        // empty.
        if (inBuildMode && player.level() instanceof ServerLevel serverLevel) {
            regionTable = MasterTableRegistry.findContaining(serverLevel, anchor);
            if (regionTable.isEmpty()) {
                return ProjectionActivationResult.of(ProjectionActivationStatus.PROJECTION_NOT_IN_BUILD_REGION);
            }

            if (!structureFitsRegion(serverLevel, anchor, blueprintId, transform, regionTable.get())) {
                return ProjectionActivationResult.of(ProjectionActivationStatus.PROJECTION_OUT_OF_REGION);
            }
        }

        // Gets a random id and no substitutions; the manager table is the region table's position
        // made immutable, or empty outside build mode.
        ProjectionInstance instance = new ProjectionInstance(
                UUID.randomUUID(),
                blueprintId,
                player.getUUID(),
                player.level().dimension().identifier(),
                anchor,
                transform,
                regionTable.map(table -> table.getBlockPos().immutable()),
                Map.of()
        );
        store.put(instance);
        ProjectionAnchorService.create(player.level().getServer(), instance);
        ProjectionMatchService.activate(player.level().getServer(), instance);
        // Unlike activateFromMasterTable, no client sync is queued here.
        if (!inBuildMode) {
            ConstructionTableService.spawn(player, instance);
        }

        return ProjectionActivationResult.activated(instance);
    }

    /**
     * Transforms each block's relative position with the structure's width and length, offsets it
     * by the anchor and tracks the axis-aligned minimum and maximum. Example: relative x from 0 to
     * 4 at anchor x 10 gives minX 10 and maxX 14. Only the two corner points are then tested
     * against the table's region.
     */
    private static boolean structureFitsRegion(
            ServerLevel level,
            BlockPos anchor,
            UUID blueprintId,
            ProjectionTransform transform,
            MasterConstructionTableBlockEntity table
    ) {
        Optional<BlueprintStructure> structure = BlueprintDataStore.get(level.getServer()).find(blueprintId);
        if (structure.isEmpty()) {
            return false;
        }

        int width = structure.get().size().width();
        int length = structure.get().size().length();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        for (BlueprintBlock block : structure.get().blocks()) {
            BlockPos rel = ProjectionTransforms.transform(block.relativePosition(), width, length, transform);
            BlockPos world = anchor.offset(rel);
            minX = Math.min(minX, world.getX());
            maxX = Math.max(maxX, world.getX());
            minY = Math.min(minY, world.getY());
            maxY = Math.max(maxY, world.getY());
            minZ = Math.min(minZ, world.getZ());
            maxZ = Math.max(maxZ, world.getZ());
        }

        // With no blocks minX is still MAX_VALUE and above maxX, so an empty structure counts as
        // fitting.
        if (minX > maxX) {
            return true;
        }

        BlockPos min = new BlockPos(minX, minY, minZ);
        BlockPos max = new BlockPos(maxX, maxY, maxZ);
        return table.containsInRegion(min) && table.containsInRegion(max);
    }

    /**
     * The caller supplies the dimension and the manager table; no dimension, blueprint or region
     * checks run, and an overlap yields empty.
     */
    public static Optional<ProjectionInstance> activateFromMasterTable(
            MinecraftServer server,
            UUID placedBy,
            UUID blueprintId,
            Identifier dimensionId,
            BlockPos anchor,
            ProjectionTransform transform,
            BlockPos managerTable
    ) {
        ProjectionStore store = ProjectionStore.get(server);
        if (store.hasOverlap(dimensionId, anchor)) {
            return Optional.empty();
        }

        ProjectionInstance instance = new ProjectionInstance(
                UUID.randomUUID(),
                blueprintId,
                placedBy,
                dimensionId,
                anchor,
                transform,
                Optional.of(managerTable.immutable()),
                Map.of()
        );
        store.put(instance);
        ProjectionAnchorService.create(server, instance);
        ProjectionMatchService.activate(server, instance);
        ProjectionSyncService.queueActiveProjectionForAll(server, instance);
        return Optional.of(instance);
    }

    /**
     * An empty store returns NO_ACTIVE_PROJECTION at once. Otherwise only the player's latest
     * projection is cancelled, and a player with none gets NOT_PLACED_BY_PLAYER even when other
     * players' projections exist.
     */
    public static ProjectionCancellationStatus cancel(ServerPlayer player) {
        ProjectionStore store = ProjectionStore.get(player.level().getServer());
        if (store.isEmpty()) {
            return ProjectionCancellationStatus.NO_ACTIVE_PROJECTION;
        }

        return store.latestBy(player.getUUID())
                .map(instance -> {
                    cancelAndNotify(player.level().getServer(), instance.projectionId());
                    return ProjectionCancellationStatus.CANCELLED;
                })
                .orElse(ProjectionCancellationStatus.NOT_PLACED_BY_PLAYER);
    }

    /**
     * Clients are told only when the store actually removed the id, so a repeated call for the
     * same id does nothing.
     */
    public static void cancelAndNotify(MinecraftServer server, UUID projectionId) {
        if (complete(server, projectionId)) {
            clearClientProjection(projectionId);
        }
    }

    /**
     * Same as cancelAndNotify, plus a system chat message to all players; false sends it to chat
     * rather than the action bar.
     */
    public static void completeAndNotify(MinecraftServer server, UUID projectionId) {
        if (complete(server, projectionId)) {
            clearClientProjection(projectionId);
            server.getPlayerList().broadcastSystemMessage(
                    Component.translatable("message.mod_blueprint.projection.completed"),
                    false
            );
        }
    }

    /**
     * Pending sync jobs are dropped before the clear packet goes out, so later ticks send no
     * batches for a projection clients have already cleared.
     */
    private static void clearClientProjection(UUID projectionId) {
        ProjectionSyncService.cancelActiveProjectionSync(projectionId);
        PacketDistributor.sendToAllPlayers(new ClearProjectionPayload(projectionId));
    }

    /**
     * True only when the store held the id; the anchor and match state are cleared for the removed
     * instance.
     */
    public static boolean complete(MinecraftServer server, UUID projectionId) {
        return ProjectionStore.get(server).remove(projectionId)
                .map(instance -> {
                    ProjectionAnchorService.clear(server, instance);
                    ProjectionMatchService.clear(projectionId);

                    return true;
                })
                .orElse(false);
    }
}
