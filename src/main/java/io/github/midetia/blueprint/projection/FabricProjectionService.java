/*
 * Starts and ends projections of blueprints in the world. A player confirmation first passes
 * validateConfirmation: not in the workspace dimension, holding the blueprint or a book that
 * contains it, a finite distance, and the blueprint present in both stores. confirmAuthorized then
 * places the anchor along the player's look, checks world bounds, the build region when in build
 * mode, and overlap, and only then stores the instance and starts its anchor, matching and client
 * sync. Master-table activation skips those checks and first cancels the table's projection for
 * the same blueprint. Every ending runs through complete, and clients are told only when the store
 * actually held the projection.
 */
package io.github.midetia.blueprint.projection;

import io.github.midetia.blueprint.book.FabricBlueprintBookService;
import io.github.midetia.blueprint.construction.FabricBuildModeService;
import io.github.midetia.blueprint.construction.FabricConstructionTableService;
import io.github.midetia.blueprint.construction.FabricMasterTableRegistry;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.block.entity.MasterConstructionTableBlockEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.component.BlueprintReference;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.fabric.network.FabricProjectionNetworking;
import io.github.midetia.blueprint.fabric.workspace.BlueprintWorkspaceDimensions;
import io.github.midetia.blueprint.network.projection.ClearProjectionPayload;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public final class FabricProjectionService {
    private FabricProjectionService() {}

    /**
     * False when the stack in that hand is not a blueprint or carries no reference component.
     */
    public static boolean isHoldingBlueprint(ServerPlayer player, UUID blueprintId, boolean offHand) {
        InteractionHand hand = offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        BlueprintReference reference = stack.is(BlueprintContent.BLUEPRINT)
            ? stack.get(BlueprintContent.BLUEPRINT_REFERENCE)
            : null;
        return reference != null && reference.blueprintId().equals(blueprintId);
    }

    /**
     * Both the book's id must equal bookId and the book must contain the blueprint.
     */
    public static boolean isHoldingBookBlueprint(ServerPlayer player, UUID bookId, UUID blueprintId, boolean offHand) {
        ItemStack stack = player.getItemInHand(offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        return FabricBlueprintBookService.bookId(stack).filter(bookId::equals).isPresent()
            && FabricBlueprintBookService.contains(stack, blueprintId);
    }

    /**
     * Differs from confirmBook only in which held item authorizes the request.
     */
    public static void confirm(
        ServerPlayer player,
        UUID blueprintId,
        boolean offHand,
        ProjectionTransform transform,
        double requestedDistance
    ) {
        if (!validateConfirmation(player, blueprintId, requestedDistance, isHoldingBlueprint(player, blueprintId, offHand))) {
            return;
        }
        confirmAuthorized(player, blueprintId, transform, requestedDistance);
    }

    public static void confirmBook(
        ServerPlayer player,
        UUID bookId,
        UUID blueprintId,
        boolean offHand,
        ProjectionTransform transform,
        double requestedDistance
    ) {
        if (!validateConfirmation(player, blueprintId, requestedDistance, isHoldingBookBlueprint(player, bookId, blueprintId, offHand))) {
            return;
        }
        confirmAuthorized(player, blueprintId, transform, requestedDistance);
    }

    /**
     * Checks run in order and the first failure sends its own message and returns false, so a
     * player in the workspace dimension is told only that.
     */
    private static boolean validateConfirmation(
        ServerPlayer player,
        UUID blueprintId,
        double requestedDistance,
        boolean holdsRequestedSource
    ) {
        if (player.level().dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.projection.workspace_forbidden"));
            return false;
        }
        if (!holdsRequestedSource) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.projection.source_missing"));
            return false;
        }
        // Rejects NaN and infinite distances before they reach the clamp and anchor maths.
        if (!Double.isFinite(requestedDistance)) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.projection.invalid_target"));
            return false;
        }
        // The blueprint must exist in both stores, since confirmAuthorized reads its structure
        // from the data store.
        if (BlueprintStore.get(player.level().getServer()).find(blueprintId).isEmpty()
            || BlueprintDataStore.get(player.level().getServer()).find(blueprintId).isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.projection.blueprint_missing"));
            return false;
        }
        return true;
    }

    private static void confirmAuthorized(
        ServerPlayer player,
        UUID blueprintId,
        ProjectionTransform transform,
        double requestedDistance
    ) {
        // If the structure disappeared since validation, nothing happens and no message is sent.
        BlueprintDataStore.get(player.level().getServer()).find(blueprintId).ifPresent(structure -> {
            // Keeps the anchor 3 to 24 blocks away: a request of 30.0 becomes 24.0, 1.5 becomes
            // 3.0.
            double distance = Mth.clamp(requestedDistance, 3.0, 24.0);
            BlockPos anchor = ProjectionTransforms.computeAnchor(player.getEyePosition(), player.getLookAngle(), distance, structure.size().width(), structure.size().length(), transform);
            if (!player.level().isInWorldBounds(anchor)) {
                player.sendSystemMessage(Component.translatable("message.mod_blueprint.projection.invalid_target"));
                return;
            }
            boolean inBuildMode = FabricBuildModeService.isInBuildMode(player.getUUID());
            Optional<MasterConstructionTableBlockEntity> regionTable = Optional.empty();
            // Outside build mode regionTable stays empty, so the instance gets no manager table.
            if (inBuildMode && player.level() instanceof ServerLevel serverLevel) {
                regionTable = FabricMasterTableRegistry.findContaining(serverLevel, anchor);
                if (regionTable.isEmpty()) {
                    player.sendSystemMessage(Component.translatable("message.mod_blueprint.projection.not_in_build_region"));
                    return;
                }
                // The whole transformed structure, not just the anchor, must lie inside the
                // table's region.
                if (!structureFitsRegion(structure, anchor, transform, regionTable.get())) {
                    player.sendSystemMessage(Component.translatable("message.mod_blueprint.projection.out_of_region"));
                    return;
                }
            }
            MinecraftServer server = player.level().getServer();
            ProjectionStore store = ProjectionStore.get(server);
            // Only the anchor is tested for overlap in the player's current dimension.
            if (store.hasOverlap(player.level().dimension().identifier(), anchor)) {
                player.sendSystemMessage(Component.translatable("message.mod_blueprint.projection.already_active"));
                return;
            }
            // Each confirmation gets a fresh random id and starts with no material replacements.
            ProjectionInstance instance = new ProjectionInstance(UUID.randomUUID(), blueprintId, player.getUUID(), player.level().dimension().identifier(), anchor, transform, regionTable.map(table -> table.getBlockPos().immutable()), Map.of());
            // The instance is stored before the anchor, match and sync services run.
            store.put(instance);
            FabricProjectionAnchorService.create(server, instance);
            FabricProjectionMatchService.activate(server, instance);
            // A construction table is spawned only outside build mode, where no region table
            // manages the projection.
            if (!inBuildMode) {
                FabricConstructionTableService.spawn(player, instance);
            }
            FabricProjectionSyncService.queueActiveProjectionForAll(server, instance);
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.projection.activated"));
        });
    }

    /**
     * Builds the bounding box of every block's transformed world position and tests its two
     * extreme corners against the table's region.
     */
    private static boolean structureFitsRegion(BlueprintStructure structure, BlockPos anchor, ProjectionTransform transform, MasterConstructionTableBlockEntity table) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlueprintBlock block : structure.blocks()) {
            BlockPos world = anchor.offset(ProjectionTransforms.transform(block.relativePosition(), structure.size().width(), structure.size().length(), transform));
            minX = Math.min(minX, world.getX());
            minY = Math.min(minY, world.getY());
            minZ = Math.min(minZ, world.getZ());
            maxX = Math.max(maxX, world.getX());
            maxY = Math.max(maxY, world.getY());
            maxZ = Math.max(maxZ, world.getZ());
        }
        // With no blocks minX stays Integer.MAX_VALUE, above maxX, so an empty structure always
        // fits.
        return minX > maxX || table.containsInRegion(new BlockPos(minX, minY, minZ)) && table.containsInRegion(new BlockPos(maxX, maxY, maxZ));
    }

    /**
     * Cancels only the player's latest projection, if any.
     */
    public static void cancelLatest(ServerPlayer player) {
        ProjectionStore.get(player.level().getServer()).latestBy(player.getUUID())
            .ifPresent(instance -> cancelAndNotify(player.level().getServer(), instance.projectionId()));
    }

    /**
     * Uses the identity transform and the table's position as manager, and does no distance,
     * bounds, region or overlap checks and spawns no construction table.
     */
    public static void activateFromMasterTable(
        MinecraftServer server,
        ServerPlayer owner,
        UUID blueprintId,
        ServerLevel level,
        BlockPos anchor,
        BlockPos tablePosition
    ) {
        cancelMasterTableProjection(server, tablePosition, blueprintId);
        ProjectionInstance instance = new ProjectionInstance(
            UUID.randomUUID(),
            blueprintId,
            owner.getUUID(),
            level.dimension().identifier(),
            anchor,
            ProjectionTransform.IDENTITY,
            Optional.of(tablePosition),
            Map.of()
        );
        ProjectionStore.get(server).put(instance);
        FabricProjectionAnchorService.create(server, instance);
        FabricProjectionMatchService.activate(server, instance);
        FabricProjectionSyncService.queueActiveProjectionForAll(server, instance);
    }

    public static void cancelMasterTableProjection(MinecraftServer server, BlockPos tablePosition, UUID blueprintId) {
        // Ids are collected into a list first, so each cancellation runs after the stream over
        // active() has finished.
        ProjectionStore.get(server).active().stream()
            .filter(instance -> instance.blueprintId().equals(blueprintId) && instance.managerTable().filter(tablePosition::equals).isPresent())
            .map(ProjectionInstance::projectionId)
            .toList()
            .forEach(projectionId -> cancelAndNotify(server, projectionId));
    }

    /**
     * An unknown or already removed id changes nothing and sends nothing.
     */
    public static void cancelAndNotify(MinecraftServer server, UUID projectionId) {
        if (complete(server, projectionId)) {
            FabricProjectionNetworking.sendToAll(server, new ClearProjectionPayload(projectionId));
        }
    }

    /**
     * Like cancelAndNotify, but also broadcasts a completion message to every player.
     */
    public static void completeAndNotify(MinecraftServer server, UUID projectionId) {
        if (complete(server, projectionId)) {
            FabricProjectionNetworking.sendToAll(server, new ClearProjectionPayload(projectionId));
            server.getPlayerList().broadcastSystemMessage(
                Component.translatable("message.mod_blueprint.projection.completed"),
                false
            );
        }
    }

    /**
     * True only when the store held the id; pending sync jobs, the anchor and match state are then
     * cleared for it.
     */
    private static boolean complete(MinecraftServer server, UUID projectionId) {
        return ProjectionStore.get(server).remove(projectionId)
            .map(instance -> {
                FabricProjectionSyncService.cancelActiveProjectionSync(projectionId);
                FabricProjectionAnchorService.clear(server, instance);
                FabricProjectionMatchService.clear(projectionId);
                return true;
            })
            .orElse(false);
    }
}
