/*
 * Runs server-side construction from blueprint projections. It places a building chest beside a
 * projection and drives one global build job that, on each server tick, stores drops for displaced
 * blocks, clears blocks to be removed and excavated positions, then places blueprint steps.
 * Materials come from a container unless the player counts as plain creative. Only one job exists
 * at a time through the static activeJob, and register must run so the tick handler can advance
 * it. Each start method resolves a projection and blueprint, then builds the job with a state
 * resolver, a container resolver and a completion callback. When step returns false the handler
 * drops the job and broadcasts a build-state payload of false, pairing with the true sent at
 * start.
 */
package io.github.midetia.blueprint.construction;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.block.entity.BuildingChestBlockEntity;
import io.github.midetia.blueprint.content.block.entity.MasterConstructionTableBlockEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntitySnapshots;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionRotation;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.fabric.network.FabricProjectionNetworking;
import io.github.midetia.blueprint.fabric.network.construction.FabricConstructionBuildStatePayload;
import io.github.midetia.blueprint.fabric.workspace.BlueprintWorkspaceDimensions;
import io.github.midetia.blueprint.fabric.workspace.FabricWorkspaceService;
import io.github.midetia.blueprint.menu.ConstructionTableMenu;
import io.github.midetia.blueprint.projection.FabricProjectionMatchService;
import io.github.midetia.blueprint.projection.FabricProjectionReplacementService;
import io.github.midetia.blueprint.projection.FabricProjectionService;
import io.github.midetia.blueprint.projection.ProjectionTransforms;

import it.unimi.dsi.fastutil.longs.LongConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class FabricConstructionTableService {
    /**
     * Caps the counted operations per tick across all four phases: displaced drops, removals,
     * excavations and step placements. Entries that are skipped do not count, so one tick can pass
     * over many already-matching steps or stale removals.
     */
    private static final int BLOCKS_PER_TICK = 6;
    /**
     * The single shared job, and null means idle. Both start methods refuse with an
     * already_building message while this is set, and only the tick handler or server stop clears
     * it.
     */
    private static BuildJob activeJob;

    private FabricConstructionTableService() {
    }

    public static void register() {
        // Clearing on stop means a later server in the same process does not step a job that still
        // holds the old level and player.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> activeJob = null);
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (activeJob == null) {
                return;
            }
            // step returns false on abort, on a finish with missing materials and on a full
            // completion, so every way a job ends passes through here and sends the false build
            // state.
            if (!activeJob.step()) {
                activeJob = null;
                FabricProjectionNetworking.sendToAll(server, new FabricConstructionBuildStatePayload(false));
            }
        });
    }

    public static void spawn(ServerPlayer player, ProjectionInstance instance) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        BlueprintDataStore.get(level.getServer()).find(instance.blueprintId()).ifPresent(structure -> {
            BlockPos position = findChestPosition(level, player, instance, structure);
            if (position == null) {
                return;
            }
            // The vector runs from the chest to the player with y set to 0, so the chest faces the
            // player horizontally; for example, a player 5 blocks east and 1 block south gives
            // EAST.
            Direction facing = Direction.getApproximateNearest(player.getX() - position.getX(), 0, player.getZ() - position.getZ());
            level.setBlock(position, BlueprintContent.BUILDING_CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing), Block.UPDATE_ALL);
            BlockEntity blockEntity = level.getBlockEntity(position);
            // The chest is bound and the player told only when the placed block really holds a
            // building chest entity; otherwise the block stays placed but unbound.
            if (blockEntity instanceof BuildingChestBlockEntity table) {
                table.bind(instance.blueprintId(), instance.anchor(), instance.transform());
                player.sendSystemMessage(Component.translatable("message.mod_blueprint.construction.table_spawned"));
            }
        });
    }

    /**
     * Cancels the first active projection whose blueprint, dimension, anchor and transform all
     * equal the table's binding, using the same matching as findInstance. An unbound table, or one
     * with no matching projection, changes nothing.
     */
    public static void onTableRemoved(ServerLevel level, BuildingChestBlockEntity table) {
        table.binding().ifPresent(binding -> ProjectionStore.get(level.getServer()).active().stream()
                .filter(instance -> instance.blueprintId().equals(binding.blueprintId())
                        && instance.dimensionId().equals(level.dimension().identifier())
                        && instance.anchor().equals(binding.anchor())
                        && instance.transform().equals(binding.transform()))
                .findFirst()
                .ifPresent(instance -> FabricProjectionService.cancelAndNotify(level.getServer(), instance.projectionId())));
    }

    public static void startQuickBuild(ServerPlayer player, ConstructionTableMenu menu) {
        if (activeJob != null) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.construction.already_building"));
            return;
        }
        Optional<BuildingChestBlockEntity> table = menu.table();
        if (table.isEmpty() || table.get().binding().isEmpty() || !(player.level() instanceof ServerLevel level)) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.construction.no_blueprint"));
            return;
        }
        // Cannot throw, because the empty binding was rejected above.
        BuildingChestBlockEntity.Binding binding = table.get().binding().orElseThrow();
        BlueprintDataStore.get(level.getServer()).find(binding.blueprintId()).ifPresentOrElse(structure -> {
            // The blueprint existing is not enough; a projection in this dimension must still be
            // active with the exact anchor and transform of the binding.
            ProjectionInstance instance = findInstance(level, binding).orElse(null);
            if (instance == null) {
                player.sendSystemMessage(Component.translatable("message.mod_blueprint.construction.no_blueprint"));
                return;
            }
            // The position is captured by the resolver and completion lambdas that run on later
            // ticks, so it is copied as an immutable value.
            BlockPos tablePosition = table.get().getBlockPos().immutable();
            activeJob = new BuildJob(level, tablePosition, binding.anchor(), binding.transform(), structure, player,
                    state -> FabricProjectionReplacementService.effectiveState(instance, state),
                    currentLevel -> {
                        // The block entity is looked up again on every tick, so breaking or
                        // replacing the chest makes the resolver return null and the job aborts on
                        // its next step.
                        BlockEntity blockEntity = currentLevel.getBlockEntity(tablePosition);
                        return blockEntity instanceof BuildingChestBlockEntity chest ? chest.menuContainer() : null;
                    },
                    () -> {
                        FabricProjectionService.completeAndNotify(level.getServer(), instance.projectionId());
                        // The projection is completed first, then the chest is broken with drops
                        // enabled, but only if the block there is still the building chest.
                        if (level.getBlockState(tablePosition).is(BlueprintContent.BUILDING_CHEST)) {
                            level.destroyBlock(tablePosition, true);
                        }
                    });
            // Sent to every player, not only the builder; the tick handler sends the matching
            // false when the job ends.
            FabricProjectionNetworking.sendToAll(level.getServer(), new FabricConstructionBuildStatePayload(true));
            // The creative message appears only for creative players outside build mode, workspace
            // sessions and the workspace dimension, matching when the job skips materials.
            player.sendSystemMessage(Component.translatable(isCreative(player)
                    ? "message.mod_blueprint.construction.build_started_creative"
                    : "message.mod_blueprint.construction.build_started"));
        }, () -> player.sendSystemMessage(Component.translatable("message.mod_blueprint.construction.no_blueprint")));
    }

    /**
     * The source arrives as a raw numeric registry id and the target as an identifier. Every early
     * exit is silent, and a message is sent only when the replacement service reports failure.
     */
    public static void replaceMaterial(ServerPlayer player, ConstructionTableMenu menu,
            int sourceItemId, Identifier targetItemId) {
        Optional<BuildingChestBlockEntity> table = menu.table();
        if (table.isEmpty() || table.get().binding().isEmpty() || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        Item source = BuiltInRegistries.ITEM.byId(sourceItemId);
        // An unknown target identifier falls back to air instead of stopping the request.
        Item target = BuiltInRegistries.ITEM.get(targetItemId).map(Holder.Reference::value).orElse(Items.AIR);
        // A null or air source ends the request without any message.
        if (source == null || source == Items.AIR) {
            return;
        }
        BuildingChestBlockEntity.Binding binding = table.get().binding().orElseThrow();
        BlueprintDataStore.get(level.getServer()).find(binding.blueprintId()).ifPresent(structure ->
                findInstance(level, binding).ifPresent(instance -> {
                    if (!FabricProjectionReplacementService.replace(level.getServer(), instance, structure, source, target)) {
                        player.sendSystemMessage(Component.translatable(
                                "message.mod_blueprint.construction.replace_requires_block"));
                    }
                }));
    }

    /**
     * With no selection, the first active projection managed by this table is built.
     */
    public static void startMasterQuickBuild(ServerPlayer player, MasterConstructionTableBlockEntity table) {
        startMasterQuickBuild(player, table, Optional.empty());
    }

    public static void startMasterQuickBuild(ServerPlayer player, MasterConstructionTableBlockEntity table,
            Optional<UUID> selectedProjection) {
        if (activeJob != null) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.construction.already_building"));
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Keeps only projections in this dimension whose manager table is at this table's
        // position; a given selection then narrows to that id, while an empty selection accepts
        // any.
        Optional<ProjectionInstance> projection = ProjectionStore.get(level.getServer()).active().stream()
                .filter(instance -> instance.dimensionId().equals(level.dimension().identifier())
                        && instance.managerTable().filter(table.getBlockPos()::equals).isPresent())
                .filter(instance -> selectedProjection.map(instance.projectionId()::equals).orElse(true))
                .findFirst();
        if (projection.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.master.no_projection"));
            return;
        }
        BlueprintDataStore.get(level.getServer()).find(projection.get().blueprintId()).ifPresentOrElse(structure -> {
            ProjectionInstance instance = projection.get();
            // Decided once at start: when the table's working blueprint is this projection's
            // blueprint, completion also finalizes that draft and clears the player's inactive
            // guides.
            boolean completesWorkingDraft = table.workingBlueprintId().filter(instance.blueprintId()::equals).isPresent();
            // The master table acts as both job table and container. Because its position is the
            // job's table position, the constructor also reads its excavated and displaced sets.
            activeJob = new BuildJob(level, table.getBlockPos(), instance.anchor(), instance.transform(), structure,
                    player, state -> FabricProjectionReplacementService.effectiveState(instance, state),
                    currentLevel -> {
                        BlockEntity blockEntity = currentLevel.getBlockEntity(table.getBlockPos());
                        return blockEntity instanceof MasterConstructionTableBlockEntity master ? master : null;
                    },
                    () -> {
                        FabricProjectionService.completeAndNotify(level.getServer(), instance.projectionId());
                        if (completesWorkingDraft) {
                            // Uses the table object captured at start, not a fresh lookup at
                            // completion time.
                            FabricMasterTableService.completeWorkingBlueprint(level, table, instance.blueprintId());
                            FabricBuildModeService.clearInactiveGuides(player, table.getBlockPos());
                        }
                    });
            FabricProjectionNetworking.sendToAll(level.getServer(), new FabricConstructionBuildStatePayload(true));
            player.sendSystemMessage(Component.translatable(isCreative(player)
                    ? "message.mod_blueprint.construction.build_started_creative"
                    : "message.mod_blueprint.construction.build_started"));
        }, () -> player.sendSystemMessage(Component.translatable("message.mod_blueprint.master.no_projection")));
    }

    /**
     * Several projections can share all four keys; the first in the store's stream order wins.
     */
    private static Optional<ProjectionInstance> findInstance(ServerLevel level, BuildingChestBlockEntity.Binding binding) {
        return ProjectionStore.get(level.getServer()).active().stream()
                .filter(instance -> instance.blueprintId().equals(binding.blueprintId())
                        && instance.dimensionId().equals(level.dimension().identifier())
                        && instance.anchor().equals(binding.anchor())
                        && instance.transform().equals(binding.transform()))
                .findFirst();
    }

    /**
     * Build mode, a workspace session and the workspace dimension count as controlled building, so
     * a creative player there still pays materials.
     */
    private static boolean isCreative(ServerPlayer player) {
        return isCreative(player.gameMode.getGameModeForPlayer(),
                FabricBuildModeService.isInBuildMode(player.getUUID())
                        || FabricWorkspaceService.hasSession(player)
                        || player.level().dimension().equals(BlueprintWorkspaceDimensions.LEVEL));
    }

    /**
     * For example, CREATIVE with controlled set gives false, and any non-creative game type gives
     * false whatever the flag.
     */
    static boolean isCreative(GameType gameType, boolean controlledBuildMode) {
        return gameType == GameType.CREATIVE && !controlledBuildMode;
    }

    private static BlockPos findChestPosition(ServerLevel level, ServerPlayer player,
            ProjectionInstance instance, BlueprintStructure structure) {
        // A 90-degree turn swaps the footprint axes, so a blueprint 8 wide and 4 long covers 4 by
        // 8 in the world.
        boolean swapped = instance.transform().rotation() == ProjectionRotation.CLOCKWISE_90
                || instance.transform().rotation() == ProjectionRotation.COUNTERCLOCKWISE_90;
        int width = swapped ? structure.size().length() : structure.size().width();
        int length = swapped ? structure.size().width() : structure.size().length();
        // The centre is the anchor plus half of each rotated side; an anchor at x=10 with a
        // footprint 4 wide gives 12.0.
        double centerX = instance.anchor().getX() + width / 2.0;
        double centerZ = instance.anchor().getZ() + length / 2.0;
        Vec3 direction = new Vec3(player.getX() - centerX, 0, player.getZ() - centerZ);
        // A player within 0.01 blocks of the centre would give a zero vector that cannot be
        // normalized, so +Z is used.
        if (direction.lengthSqr() < 0.0001) {
            direction = new Vec3(0, 0, 1);
        }
        direction = direction.normalize();
        // The search starts 1.5 blocks past half the larger side, which is 5.5 from the centre for
        // an 8 by 4 footprint, and the loop then moves out up to 10 more blocks.
        double distance = Math.max(width, length) / 2.0 + 1.5;
        for (int step = 0; step <= 10; step++) {
            int x = Mth.floor(centerX + direction.x * (distance + step));
            int z = Mth.floor(centerZ + direction.z * (distance + step));
            // Each column is scanned from 2 blocks above the player's feet down to 4 below. The
            // first spot with air at the spot and above it and a solid block below wins.
            for (int dy = 2; dy >= -4; dy--) {
                BlockPos pos = new BlockPos(x, player.getBlockY() + dy, z);
                if (level.isInWorldBounds(pos)
                        && level.getBlockState(pos).isAir()
                        && level.getBlockState(pos.above()).isAir()
                        && !level.getBlockState(pos.below()).isAir()) {
                    return pos;
                }
            }
        }
        // The fallback is the block in front of the player; it needs two air blocks but no floor.
        // If that is blocked too, null makes spawn do nothing.
        BlockPos front = player.blockPosition().relative(player.getDirection());
        if (level.isInWorldBounds(front) && level.getBlockState(front).isAir() && level.getBlockState(front.above()).isAir()) {
            return front;
        }
        return null;
    }

    /**
     * Holds one build's cursors and counters so the work spreads across ticks. step always runs
     * phases in this order: displaced drops, removals, excavations, then placement passes.
     */
    private static final class BuildJob {
        private final ServerLevel level;
        private final BlockPos tablePosition;
        private final BlockPos anchor;
        private final ProjectionTransform transform;
        /**
         * The full plan; remainingSteps first points to it, and after a retry it points to the
         * previous pass's deferred list.
         */
        private final List<BlueprintBuildPlan.Step> steps;
        private List<BlueprintBuildPlan.Step> remainingSteps;
        /**
         * Steps whose primary block could not survive at its spot during the current pass, kept
         * for the next pass.
         */
        private List<BlueprintBuildPlan.Step> deferred = new ArrayList<>();
        private final List<BlueprintEntity> entities;
        private final List<BlueprintBuildPlan.TargetRemoval> removals;
        private final ServerPlayer player;
        private final int width;
        private final int length;
        private final Function<ServerLevel, Container> containerResolver;
        private final Runnable completed;
        /**
         * Index into remainingSteps; it is reset to 0 whenever a deferred pass starts.
         */
        private int nextStep;
        private int removalIndex;
        private int excavatedIndex;
        /**
         * Placements in the current pass only; a pass that placed nothing ends the retries.
         */
        private int placedThisPass;
        /**
         * placed counts every block of each placed step, and cleared counts blocks broken by
         * clearAndStore; both are reported when the build is done.
         */
        private int placed;
        private int cleared;
        /**
         * Item to count of shortfalls from steps that could not be paid for, steps still
         * unsupported after the last pass, and entities. If anything is recorded at the end, the
         * completion callback does not run.
         */
        private final Map<Item, Integer> missing = new HashMap<>();
        /**
         * Positions packed as long values, unpacked with BlockPos.of when processed.
         */
        private final List<Long> excavatedTodo = new ArrayList<>();
        private final List<DisplacedBlock> displacedTodo = new ArrayList<>();
        private int displacedIndex;

        private BuildJob(ServerLevel level, BlockPos tablePosition, BlockPos anchor, ProjectionTransform transform,
                BlueprintStructure structure, ServerPlayer player, UnaryOperator<BlockState> stateResolver,
                Function<ServerLevel, Container> containerResolver, Runnable completed) {
            this.level = level;
            this.tablePosition = tablePosition.immutable();
            this.anchor = anchor.immutable();
            this.transform = transform;
            // Copies the plan so the job's lists do not share the list returned by the plan.
            this.steps = new ArrayList<>(BlueprintBuildPlan.create(structure, stateResolver));
            this.remainingSteps = steps;
            this.entities = structure.entities();
            // Removals are computed once from the anchor and transform at start.
            this.removals = BlueprintBuildPlan.removals(structure, anchor, transform);
            this.player = player;
            // These are the unrotated blueprint sizes; ProjectionTransforms applies the rotation
            // when mapping positions.
            this.width = structure.size().width();
            this.length = structure.size().length();
            this.containerResolver = containerResolver;
            this.completed = completed;
            // Only a master table seeds these lists; building-chest jobs leave them empty. They
            // are snapshots taken at start, while the table's own sets are pruned as entries are
            // handled.
            if (level.getBlockEntity(tablePosition) instanceof MasterConstructionTableBlockEntity master) {
                // The cast selects the primitive long overload of forEach, and each value is boxed
                // into the list.
                master.workingExcavated().forEach((LongConsumer) excavatedTodo::add);
                master.workingDisplaced().long2ObjectEntrySet()
                        .forEach(entry -> displacedTodo.add(new DisplacedBlock(entry.getLongKey(), entry.getValue())));
            }
        }

        /**
         * Returns true to be called again next tick, and false once the job is over, whether it
         * aborted, finished with missing materials or completed.
         */
        private boolean step() {
            // A null container aborts without the completion callback, and everything already
            // placed or cleared stays in the world.
            Container container = containerResolver.apply(level);
            if (container == null) {
                player.sendSystemMessage(Component.translatable("message.mod_blueprint.construction.build_aborted"));
                return false;
            }

            int operations = 0;
            // Stores drops for the recorded original state, not the current block, and changes
            // nothing in the world. Removing the entry from the master table keeps the same block
            // from being stored twice by a later job.
            while (operations < BLOCKS_PER_TICK && displacedIndex < displacedTodo.size()) {
                DisplacedBlock displaced = displacedTodo.get(displacedIndex++);
                storeOriginalDrops(container, BlockPos.of(displaced.position()), displaced.state());
                if (level.getBlockEntity(tablePosition) instanceof MasterConstructionTableBlockEntity master) {
                    master.workingDisplaced().remove(displaced.position());
                    master.setChanged();
                }
                operations++;
            }
            while (operations < BLOCKS_PER_TICK && removalIndex < removals.size()) {
                BlueprintBuildPlan.TargetRemoval removal = removals.get(removalIndex++);
                // A removal runs only when the current state equals the expected state exactly;
                // any other block is skipped uncounted.
                if (!level.isInWorldBounds(removal.position())
                        || !level.getBlockState(removal.position()).equals(removal.expectedState())) {
                    continue;
                }
                clearAndStore(container, removal.position());
                operations++;
            }
            while (operations < BLOCKS_PER_TICK && excavatedIndex < excavatedTodo.size()) {
                BlockPos position = BlockPos.of(excavatedTodo.get(excavatedIndex++));
                // Air at an excavated position is skipped without counting an operation; a solid
                // block is broken into the container and dropped from the table's set.
                if (level.isInWorldBounds(position) && !level.getBlockState(position).isAir()) {
                    clearAndStore(container, position);
                    if (level.getBlockEntity(tablePosition) instanceof MasterConstructionTableBlockEntity master) {
                        master.workingExcavated().remove(position.asLong());
                        master.setChanged();
                    }
                    operations++;
                }
            }
            while (operations < BLOCKS_PER_TICK && nextStep < remainingSteps.size()) {
                BlueprintBuildPlan.Step step = remainingSteps.get(nextStep++);
                // A step that already matches the world is passed over and not counted.
                if (step.matches(level, anchor, width, length, transform)) {
                    continue;
                }
                BlockPos primary = worldPosition(step.blocks().getFirst().relativePosition());
                BlockState primaryState = transformedState(step.blocks().getFirst().state());
                if (!level.isInWorldBounds(primary)) {
                    continue;
                }
                // Support is checked only for the primary block at its spot, before anything is
                // cleared.
                if (!primaryState.canSurvive(level, primary)) {
                    deferred.add(step);
                    continue;
                }
                // isCreative is checked per step, so a game-mode change mid-build affects later
                // steps. An unaffordable step is not deferred: its materials go into missing and
                // the step is dropped for this job.
                if (!isCreative(player) && !hasMaterials(container, step.materials())) {
                    recordMissing(step.materials());
                    continue;
                }
                if (!isCreative(player)) {
                    consumeMaterials(container, step.materials());
                }
                placeStep(container, step);
                placedThisPass++;
                operations++;
            }
            // Retry steps that lacked support as long as the last pass placed something
            if (nextStep >= remainingSteps.size() && !deferred.isEmpty()) {
                // For example, a torch whose wall was not built yet is deferred; if this pass
                // placed the wall, the torch gets a fresh pass.
                if (placedThisPass > 0) {
                    remainingSteps = deferred;
                    deferred = new ArrayList<>();
                    nextStep = 0;
                    placedThisPass = 0;
                    // Returning here lets the next tick start the new pass and run the end check
                    // against the new list.
                    return true;
                }
                // After a pass that placed nothing, the remaining deferred steps are given up and
                // their materials counted as missing, which stops completion.
                for (BlueprintBuildPlan.Step step : deferred) {
                    recordMissing(step.materials());
                }
                deferred.clear();
            }
            // The job is done only when all four cursors have reached the ends of their lists.
            if (displacedIndex >= displacedTodo.size() && removalIndex >= removals.size()
                    && excavatedIndex >= excavatedTodo.size() && nextStep >= remainingSteps.size()) {
                if (missing.isEmpty()) {
                    // Entities are placed only when no block is missing, and a failed entity adds
                    // to missing, so the check below can still stop completion.
                    placeEntities(container);
                }
                // The placed and cleared counts are reported whether or not the build completes.
                player.sendSystemMessage(Component.translatable("message.mod_blueprint.construction.build_done", placed, cleared));
                if (!missing.isEmpty()) {
                    player.sendSystemMessage(Component.translatable("message.mod_blueprint.construction.build_missing", missingSummary()));
                    return false;
                }
                // Runs only when nothing is missing.
                completed.run();
                return false;
            }
            return true;
        }

        /**
         * Works out all target positions and rotated states first, clears whatever stands there
         * into the container, then places the blocks.
         */
        private void placeStep(Container container, BlueprintBuildPlan.Step step) {
            List<BlockPos> positions = new ArrayList<>(step.blocks().size());
            List<BlockState> states = new ArrayList<>(step.blocks().size());
            for (BlueprintBlock block : step.blocks()) {
                positions.add(worldPosition(block.relativePosition()));
                states.add(transformedState(block.state()));
            }
            for (BlockPos position : positions) {
                // The primary position is cleared here too, and the broken block's drops go to the
                // container or the world.
                if (!level.getBlockState(position).isAir()) {
                    clearAndStore(container, position);
                }
            }
            // The other blocks of a step go in first with client updates and no neighbour updates.
            // The primary block is placed last with a full update, so neighbour updates from it see
            // the whole multi-block piece already present.
            for (int i = 1; i < positions.size(); i++) {
                level.setBlock(positions.get(i), states.get(i), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            level.setBlock(positions.getFirst(), states.getFirst(), Block.UPDATE_ALL);
            // Each block is reported to the projection match service once it and the rest of its
            // step are in place.
            for (BlockPos position : positions) {
                FabricProjectionMatchService.notifyBlockChanged(level, position);
            }
            // A step of two blocks, for example, adds 2.
            placed += positions.size();
            // With a null player the place sound of the primary block is played to everyone
            // nearby.
            level.playSound(null, positions.getFirst(), states.getFirst().getSoundType().getPlaceSound(), SoundSource.BLOCKS, 0.8F, 1.0F);
        }

        /**
         * Entities whose material is air are never placed, and ones already present are skipped.
         * Any other entity costs one item; if restoring fails, the item is returned outside
         * creative and the entity still counts as missing.
         */
        private void placeEntities(Container container) {
            for (BlueprintEntity entity : entities) {
                Item material = BlueprintBuildPlan.entityMaterial(entity);
                if (material == Items.AIR) {
                    continue;
                }
                BlueprintEntity transformed = BlueprintEntitySnapshots.transform(entity, width, length, transform);
                if (BlueprintEntitySnapshots.matches(level, transformed, anchor)) {
                    continue;
                }
                if (!isCreative(player) && !consume(container, material)) {
                    missing.merge(material, 1, Integer::sum);
                    continue;
                }
                if (BlueprintEntitySnapshots.restore(level, transformed, anchor).isEmpty()) {
                    if (!isCreative(player)) {
                        insertOrDrop(container, anchor, new ItemStack(material));
                    }
                    missing.merge(material, 1, Integer::sum);
                }
            }
        }

        /**
         * Drops are computed from the live state and block entity before the block is broken, and
         * destroyBlock runs without drops so nothing is dropped twice. Air and bedrock are left
         * alone and not counted.
         */
        private void clearAndStore(Container container, BlockPos position) {
            BlockState state = level.getBlockState(position);
            if (state.isAir() || state.is(Blocks.BEDROCK)) {
                return;
            }
            List<ItemStack> drops = Block.getDrops(state, level, position, level.getBlockEntity(position));
            for (ItemStack drop : drops) {
                insertOrDrop(container, position, drop);
            }
            level.destroyBlock(position, false);
            FabricProjectionMatchService.notifyBlockChanged(level, position);
            cleared++;
        }

        /**
         * No block entity is passed to the drop calculation, and nothing is counted as cleared.
         */
        private void storeOriginalDrops(Container container, BlockPos position, BlockState originalState) {
            if (originalState.isAir() || originalState.is(Blocks.BEDROCK)) {
                return;
            }
            for (ItemStack drop : Block.getDrops(originalState, level, position, null)) {
                insertOrDrop(container, position, drop);
            }
        }

        /**
         * Fills matching stacks first, then empty slots, and drops any remainder at the position.
         * For example, 20 cobblestone with one slot holding 60 of 64 moves 4 there and puts 16 in
         * the first empty slot.
         */
        private void insertOrDrop(Container container, BlockPos position, ItemStack stack) {
            for (int slot = 0; slot < container.getContainerSize() && !stack.isEmpty(); slot++) {
                ItemStack present = container.getItem(slot);
                // Matching needs the same item and the same components, and full stacks are
                // skipped.
                if (ItemStack.isSameItemSameComponents(present, stack) && present.getCount() < present.getMaxStackSize()) {
                    int moved = Math.min(stack.getCount(), present.getMaxStackSize() - present.getCount());
                    present.grow(moved);
                    stack.shrink(moved);
                    container.setItem(slot, present);
                }
            }
            for (int slot = 0; slot < container.getContainerSize() && !stack.isEmpty(); slot++) {
                if (container.getItem(slot).isEmpty()) {
                    // A copy is stored and the original set to zero, which ends both loops and
                    // leaves nothing to drop.
                    container.setItem(slot, stack.copy());
                    stack.setCount(0);
                }
            }
            if (!stack.isEmpty()) {
                Block.popResource(level, position, stack);
            }
        }

        /**
         * Tallies the container by item, then lets each requirement draw from any item that
         * ConstructionMaterials accepts. The tally is reduced as it goes so two requirements
         * cannot count the same items, and the container itself is never changed.
         */
        private boolean hasMaterials(Container container, Map<Item, Integer> required) {
            Map<Item, Integer> available = new HashMap<>();
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty()) {
                    available.merge(stack.getItem(), stack.getCount(), Integer::sum);
                }
            }
            for (Map.Entry<Item, Integer> requirement : required.entrySet()) {
                int remaining = requirement.getValue();
                // For example, a need of 3 met by 2 oak and 5 birch, both accepted, takes 2 oak
                // and 1 birch when oak comes first in the map.
                for (Map.Entry<Item, Integer> candidate : available.entrySet()) {
                    if (ConstructionMaterials.accepts(requirement.getKey(), candidate.getKey())) {
                        int used = Math.min(remaining, candidate.getValue());
                        candidate.setValue(candidate.getValue() - used);
                        remaining -= used;
                    }
                    if (remaining == 0) {
                        break;
                    }
                }
                if (remaining > 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Takes one item at a time from the first accepting slot, in slot order rather than the
         * map order hasMaterials used, so the items taken can differ from those counted; it relies
         * on hasMaterials having passed.
         */
        private void consumeMaterials(Container container, Map<Item, Integer> required) {
            required.forEach((item, amount) -> {
                for (int count = 0; count < amount; count++) {
                    for (int slot = 0; slot < container.getContainerSize(); slot++) {
                        ItemStack stack = container.getItem(slot);
                        if (!stack.isEmpty() && ConstructionMaterials.accepts(item, stack.getItem())) {
                            stack.shrink(1);
                            // A stack emptied by the shrink is replaced with ItemStack.EMPTY.
                            container.setItem(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
                            break;
                        }
                    }
                }
            });
        }

        /**
         * Removes one accepted item from the first matching slot and reports whether one was
         * found.
         */
        private boolean consume(Container container, Item material) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty() && ConstructionMaterials.accepts(material, stack.getItem())) {
                    stack.shrink(1);
                    container.setItem(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
                    container.setChanged();
                    return true;
                }
            }
            return false;
        }

        /**
         * Adds each required count to any amount already recorded for that item.
         */
        private void recordMissing(Map<Item, Integer> required) {
            required.forEach((item, count) -> missing.merge(item, count, Integer::sum));
        }

        private BlockPos worldPosition(BlockPos relative) {
            // The relative position is mapped within the unrotated width and length footprint by
            // the transform, then offset from the anchor.
            return anchor.offset(ProjectionTransforms.transform(relative, width, length, transform));
        }

        private BlockState transformedState(BlockState state) {
            return ProjectionTransforms.transformState(state, transform);
        }

        private String missingSummary() {
            // Skips air and sorts by translation key, not by shown name. It keeps the first five
            // and joins entries as count×name with commas, such as "3×Oak Planks, 1×Torch", or
            // returns an empty string when nothing is listed.
            return missing.entrySet().stream()
                    .filter(entry -> entry.getKey() != Items.AIR)
                    .sorted(Comparator.comparing(entry -> entry.getKey().getDescriptionId()))
                    .limit(5)
                    .map(entry -> entry.getValue() + "×" + Component.translatable(entry.getKey().getDescriptionId()).getString())
                    .reduce((left, right) -> left + ", " + right)
                    .orElse("");
        }

        /**
         * Pairs a packed position with the block state recorded for it before it was displaced.
         */
        private record DisplacedBlock(long position, BlockState state) {
        }
    }
}
