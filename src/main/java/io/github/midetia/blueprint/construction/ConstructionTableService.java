/*
 * Places a building chest next to a projection's footprint, reports the materials a bound
 * blueprint still needs, and runs one build job at a time, one step per server tick. Every job
 * works in phases: it first removes blocks the plan expects to clear, then clears excavated
 * positions copied from a master table, then places steps within a shared per-tick budget. Steps
 * that cannot stand yet are retried in later passes, entities are restored after that, and a
 * summary is sent at the end. Materials are taken from the container at the table position, and
 * harvested drops go back into it. The static activeJob is the only shared state, and register
 * must run for jobs to advance and to be dropped on server stop.
 */
package io.github.midetia.blueprint.construction;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.block.entity.BuildingChestBlockEntity;
import io.github.midetia.blueprint.content.block.entity.MasterConstructionTableBlockEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntityMaterials;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntitySnapshots;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintMinecartPlacements;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionRotation;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.menu.ConstructionTableMenu;
import io.github.midetia.blueprint.network.construction.ConstructionBuildStatePayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchDetailService;
import io.github.midetia.blueprint.network.workbench.WorkbenchMaterialRefreshPayload;
import io.github.midetia.blueprint.projection.ProjectionMatchService;
import io.github.midetia.blueprint.projection.ProjectionReplacementService;
import io.github.midetia.blueprint.projection.ProjectionService;
import io.github.midetia.blueprint.projection.ProjectionTransforms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ConstructionTableService {
    /**
     * One budget shared by the removal, excavation and step phases within a tick; it also caps how
     * many entities placeEntities handles per call. Removals, excavations and steps that are
     * skipped spend none of it.
     */
    private static final int BLOCKS_PER_TICK = 6;
    /**
     * Cap on non-air blocks sent in a detail payload; once reached, the payload is marked
     * truncated.
     */
    private static final int MAX_SNAPSHOT_BLOCKS = 8192;

    /**
     * The one running job, or null when idle. It is global rather than per level or per player;
     * startQuickBuild refuses to start while it is set, but startBuild replaces it without
     * checking.
     */
    private static BuildJob activeJob;

    private ConstructionTableService() {
    }

    /**
     * The stop listener drops any job when the server stops. The Post tick listener drives tick
     * once per server tick, so no job advances unless this was called.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> activeJob = null);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick());
    }

    /**
     * Picks a chest spot on the side of the footprint facing the player. Rotations of 90 degrees
     * swap width and length, the footprint's center is found, and a ray is walked from it toward
     * the player. For example, a 5 wide by 9 long blueprint rotated 90 with anchor x 0 gives width
     * 9, length 5, centerX 4.5 and a starting radius of 9/2+1.5 = 6.0.
     */
    public static void spawn(ServerPlayer player, ProjectionInstance projection) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        Optional<BlueprintStructure> blueprint = BlueprintDataStore.get(server).find(projection.blueprintId());
        if (blueprint.isEmpty()) {
            return;
        }
        WorkspaceSize size = blueprint.get().size();
        boolean swaps = projection.transform().rotation() == ProjectionRotation.CLOCKWISE_90
                || projection.transform().rotation() == ProjectionRotation.COUNTERCLOCKWISE_90;
        int width = swaps ? size.length() : size.width();
        int length = swaps ? size.width() : size.length();
        BlockPos anchor = projection.anchor();
        double centerX = anchor.getX() + width / 2.0;
        double centerZ = anchor.getZ() + length / 2.0;
        Vec3 outward = new Vec3(player.getX() - centerX, 0.0, player.getZ() - centerZ);
        // A player standing on the center gives a zero vector that cannot be normalized, so +Z is
        // used instead.
        if (outward.lengthSqr() < 0.0001) {
            outward = new Vec3(0.0, 0.0, 1.0);
        }
        outward = outward.normalize();
        // The search starts at half the larger side plus 1.5 blocks from the center and moves out
        // one block at a time, up to 10 more.
        double baseRing = Math.max(width, length) / 2.0 + 1.5;
        BlockPos chosen = null;
        // Walk outward from the footprint towards the player, looking for a free two-block-high spot on solid ground.
        for (int distance = 0; distance <= 10 && chosen == null; distance++) {
            int x = Mth.floor(centerX + outward.x * (baseRing + distance));
            int z = Mth.floor(centerZ + outward.z * (baseRing + distance));
            // Each column is scanned from two above the player's feet down to four below, so the
            // highest fitting spot in that column is chosen.
            for (int dy = 2; dy >= -4; dy--) {
                BlockPos candidate = new BlockPos(x, player.getBlockY() + dy, z);
                if (level.isInWorldBounds(candidate)
                        && level.getBlockState(candidate).isAir()
                        && level.getBlockState(candidate.above()).isAir()
                        && !level.getBlockState(candidate.below()).isAir()) {
                    chosen = candidate;
                    break;
                }
            }
        }
        if (chosen == null) {
            // Fallback is the block in front of the player; unlike the ray search it needs only
            // two air blocks, without a solid-ground or world-bounds check.
            BlockPos fallback = player.blockPosition().relative(player.getDirection());
            if (level.getBlockState(fallback).isAir() && level.getBlockState(fallback.above()).isAir()) {
                chosen = fallback;
            }
        }
        if (chosen == null) {
            return;
        }
        // The chest faces the nearest horizontal direction from its own position toward the
        // player.
        Direction facing = Direction.getApproximateNearest(
                player.getX() - chosen.getX(), 0.0, player.getZ() - chosen.getZ());
        level.setBlock(chosen, BlueprintContent.BUILDING_CHEST.get().defaultBlockState()
                .setValue(ChestBlock.FACING, facing), Block.UPDATE_ALL);
        // The binding stores the blueprint id, anchor and transform, which later lookups use to
        // find the matching projection.
        if (level.getBlockEntity(chosen) instanceof BuildingChestBlockEntity table) {
            table.bind(projection.blueprintId(), anchor, projection.transform());
        }
        player.sendSystemMessage(Component.translatable("message.mod_blueprint.construction.table_spawned"));
    }

    /**
     * Cancels the first active projection with the same blueprint id and anchor as the removed
     * table; dimension and transform are not compared here. Unbound tables and client levels do
     * nothing.
     */
    public static void onTableRemoved(Level level, BuildingChestBlockEntity table) {
        if (!(level instanceof ServerLevel serverLevel) || table.binding().isEmpty()) {
            return;
        }
        MinecraftServer server = serverLevel.getServer();
        BuildingChestBlockEntity.Binding binding = table.binding().get();
        Optional<ProjectionInstance> matching = ProjectionStore.get(server).active().stream()
                .filter(instance -> instance.blueprintId().equals(binding.blueprintId())
                        && instance.anchor().equals(binding.anchor()))
                .findFirst();
        matching.ifPresent(instance -> ProjectionService.cancelAndNotify(server, instance.projectionId()));
    }

    /**
     * Builds the full detail payload for the menu. Required amounts come from requiredMaterials,
     * and available counts come from the table container, with -1 sent when the player may build
     * without materials.
     */
    public static WorkbenchBlueprintDetailPayload detail(ServerPlayer player, ConstructionTableMenu menu) {
        Optional<BuildingChestBlockEntity> linked = menu.table();
        if (linked.isEmpty() || linked.get().binding().isEmpty()) {
            return WorkbenchBlueprintDetailPayload.empty();
        }
        BuildingChestBlockEntity.Binding binding = linked.get().binding().get();
        MinecraftServer server = player.level().getServer();
        Optional<BlueprintMetadata> metadata = BlueprintStore.get(server).find(binding.blueprintId());
        Optional<BlueprintStructure> structure = BlueprintDataStore.get(server).find(binding.blueprintId());
        if (metadata.isEmpty() || structure.isEmpty()) {
            return WorkbenchBlueprintDetailPayload.empty();
        }
        Map<Item, Integer> inventory = countContainer(menu.tableContainer());
        boolean unlimitedMaterials = CreativeBuildPolicy.allowsUnlimitedMaterials(player);
        List<WorkbenchBlueprintDetailPayload.MaterialEntry> materials = new ArrayList<>();
        for (Map.Entry<Item, Integer> required : requiredMaterials(player, structure.get(), binding).entrySet()) {
            materials.add(new WorkbenchBlueprintDetailPayload.MaterialEntry(
                    BuiltInRegistries.ITEM.getKey(required.getKey()),
                    required.getValue(),
                    unlimitedMaterials
                            ? -1
                            : ConstructionMaterials.compatibleCount(inventory, required.getKey())));
        }
        List<WorkbenchBlueprintDetailPayload.SnapshotBlock> blocks = new ArrayList<>();
        boolean truncated = false;
        // The cap is checked before each blueprint block, air included, so truncated becomes true
        // as soon as any block is reached after 8192 have been collected.
        for (var block : structure.get().blocks()) {
            if (blocks.size() >= MAX_SNAPSHOT_BLOCKS) {
                truncated = true;
                break;
            }
            if (block.state().isAir()) {
                continue;
            }
            BlockPos relative = block.relativePosition();
            // Positions are packed relative coordinates and states are global block-state ids, so
            // the client can rebuild the preview without the structure data.
            blocks.add(new WorkbenchBlueprintDetailPayload.SnapshotBlock(
                    WorkbenchBlueprintDetailPayload.SnapshotBlock.pack(relative.getX(), relative.getY(), relative.getZ()),
                    Block.getId(block.state())));
        }
        WorkspaceSize size = structure.get().size();
        return new WorkbenchBlueprintDetailPayload(
                new WorkbenchBlueprintDetailPayload.Header(true, metadata.get().name(),
                        size.width(), size.height(), size.length()),
                materials,
                blocks,
                WorkbenchDetailService.snapshotEntities(structure.get()),
                truncated);
    }

    /**
     * Returns only the material list, computed the same way as in detail; an empty list is sent
     * when the table is unbound or the blueprint cannot be found.
     */
    public static WorkbenchMaterialRefreshPayload materials(ServerPlayer player, ConstructionTableMenu menu) {
        Optional<BuildingChestBlockEntity> linked = menu.table();
        if (linked.isEmpty() || linked.get().binding().isEmpty()) {
            return new WorkbenchMaterialRefreshPayload(List.of());
        }
        Optional<BlueprintStructure> structure = BlueprintDataStore.get(player.level().getServer())
                .find(linked.get().binding().get().blueprintId());
        if (structure.isEmpty()) {
            return new WorkbenchMaterialRefreshPayload(List.of());
        }
        Map<Item, Integer> inventory = countContainer(menu.tableContainer());
        boolean unlimitedMaterials = CreativeBuildPolicy.allowsUnlimitedMaterials(player);
        List<WorkbenchBlueprintDetailPayload.MaterialEntry> materials = new ArrayList<>();
        BuildingChestBlockEntity.Binding binding = linked.get().binding().orElseThrow();
        for (Map.Entry<Item, Integer> required : requiredMaterials(player, structure.get(), binding).entrySet()) {
            materials.add(new WorkbenchBlueprintDetailPayload.MaterialEntry(
                    BuiltInRegistries.ITEM.getKey(required.getKey()),
                    required.getValue(),
                    unlimitedMaterials ? -1
                            : ConstructionMaterials.compatibleCount(inventory, required.getKey())));
        }
        return new WorkbenchMaterialRefreshPayload(materials);
    }

    /**
     * Totals for the whole blueprint, ignoring what already stands in the world.
     */
    private static Map<Item, Integer> requiredMaterials(BlueprintStructure blueprint) {
        return BlueprintBuildPlan.totalMaterials(blueprint);
    }

    /**
     * Uses the remaining amounts against the world at the binding's anchor and transform, with
     * active projection replacements applied; it falls back to whole-blueprint totals when the
     * level is not a ServerLevel.
     */
    private static Map<Item, Integer> requiredMaterials(ServerPlayer player,
            BlueprintStructure blueprint,
            BuildingChestBlockEntity.Binding binding) {
        if (player.level() instanceof ServerLevel level) {
            return BlueprintBuildPlan.remainingMaterials(blueprint, level, binding.anchor(),
                    binding.transform(), replacementResolver(level, binding));
        }
        return requiredMaterials(blueprint);
    }

    /**
     * Finds the active projection matching blueprint, dimension, anchor and transform, and maps
     * states through its replacements. With no match it returns identity, so replacements only
     * count while that projection is active.
     */
    private static UnaryOperator<BlockState> replacementResolver(ServerLevel level,
            BuildingChestBlockEntity.Binding binding) {
        return ProjectionStore.get(level.getServer()).active().stream()
                .filter(instance -> instance.blueprintId().equals(binding.blueprintId())
                        && instance.dimensionId().equals(level.dimension().identifier())
                        && instance.anchor().equals(binding.anchor())
                        && instance.transform().equals(binding.transform()))
                .findFirst()
                .map(instance -> (UnaryOperator<BlockState>) state ->
                        ProjectionReplacementService.effectiveState(instance, state))
                .orElse(UnaryOperator.identity());
    }

    /**
     * Sums stack counts per item type across all slots, ignoring components; empty slots are
     * skipped.
     */
    private static Map<Item, Integer> countContainer(Container container) {
        Map<Item, Integer> counts = new HashMap<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) {
                counts.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
        return counts;
    }

    /**
     * Starts a build from a menu, using the table's own position as the material container and the
     * binding's replacement resolver. It refuses with a message while another job runs or when
     * there is no blueprint.
     */
    public static void startQuickBuild(ServerPlayer player, ConstructionTableMenu menu) {
        if (activeJob != null) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.construction.already_building"));
            return;
        }
        Optional<BuildingChestBlockEntity> linked = menu.table();
        if (linked.isEmpty() || linked.get().binding().isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.construction.no_blueprint"));
            return;
        }
        BuildingChestBlockEntity.Binding binding = linked.get().binding().get();
        Optional<BlueprintStructure> blueprint = BlueprintDataStore.get(player.level().getServer()).find(binding.blueprintId());
        if (blueprint.isEmpty() || !(player.level() instanceof ServerLevel level)) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.construction.no_blueprint"));
            return;
        }
        BlockPos tablePos = linked.get().getBlockPos().immutable();
        BlueprintStructure structure = blueprint.get();
        startBuild(level, tablePos, binding.anchor(), binding.transform(), structure, player,
                replacementResolver(level, binding));
        // The start message differs for players allowed unlimited materials.
        player.sendSystemMessage(Component.translatable(
                CreativeBuildPolicy.allowsUnlimitedMaterials(player)
                        ? "message.mod_blueprint.construction.build_started_creative"
                        : "message.mod_blueprint.construction.build_started"));
    }

    /**
     * Builds with blueprint states exactly as stored, since the resolver is identity.
     */
    public static void startBuild(ServerLevel level, BlockPos tablePos, BlockPos anchor,
            ProjectionTransform transform, BlueprintStructure blueprint, ServerPlayer builder) {
        startBuild(level, tablePos, anchor, transform, blueprint, builder, UnaryOperator.identity());
    }

    /**
     * Swaps one required material for another in the matching active projection, then sends
     * refreshed detail. If no projection matches, nothing happens and no message is sent.
     */
    public static void replaceMaterial(ServerPlayer player,
            ConstructionTableMenu menu,
            int sourceItemId,
            Identifier targetId) {
        Optional<BuildingChestBlockEntity> linked = menu.table();
        if (linked.isEmpty() || linked.get().binding().isEmpty()
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        BuildingChestBlockEntity.Binding binding = linked.get().binding().get();
        Optional<BlueprintStructure> blueprint = BlueprintDataStore.get(level.getServer())
                .find(binding.blueprintId());
        if (blueprint.isEmpty()) {
            return;
        }
        // The source arrives as a raw numeric registry id; null or air ends the request.
        Item from = BuiltInRegistries.ITEM.byId(sourceItemId);
        if (from == null || from == Items.AIR) {
            return;
        }
        // An unknown target identifier becomes AIR rather than ending the request; the result of
        // replace then decides between refreshed detail and the error message.
        Item to = BuiltInRegistries.ITEM.get(targetId).map(Holder::value).orElse(Items.AIR);
        ProjectionStore.get(level.getServer()).active().stream()
                .filter(instance -> instance.blueprintId().equals(binding.blueprintId())
                        && instance.dimensionId().equals(level.dimension().identifier())
                        && instance.anchor().equals(binding.anchor())
                        && instance.transform().equals(binding.transform()))
                .findFirst()
                .ifPresent(instance -> {
                    // Remaining materials are computed with this projection's current
                    // replacements, so a source that was already replaced no longer appears.
                    Map<Item, Integer> remaining = BlueprintBuildPlan.remainingMaterials(
                            blueprint.get(),
                            level,
                            binding.anchor(),
                            binding.transform(),
                            state -> ProjectionReplacementService.effectiveState(instance, state));
                    // When the source is no longer needed, the detail is resent so the client list
                    // matches the server.
                    if (!remaining.containsKey(from)) {
                        PacketDistributor.sendToPlayer(
                                player,
                                detail(player, menu));
                        return;
                    }
                    if (ProjectionReplacementService.replace(level.getServer(), instance,
                            blueprint.get(), from, to)) {
                        PacketDistributor.sendToPlayer(
                                player,
                                detail(player, menu));
                        return;
                    }
                    player.sendSystemMessage(Component.translatable(
                            "message.mod_blueprint.construction.replace_requires_block"));
                });
    }

    /**
     * Replaces activeJob outright and tells every player a build is running. The plan, removals
     * and excavation list are all computed now, inside the BuildJob constructor.
     */
    public static void startBuild(ServerLevel level, BlockPos tablePos, BlockPos anchor,
            ProjectionTransform transform, BlueprintStructure blueprint,
            ServerPlayer builder, UnaryOperator<BlockState> materialStateResolver) {
        activeJob = new BuildJob(level, tablePos, anchor, transform, blueprint, builder,
                materialStateResolver);
        PacketDistributor.sendToAllPlayers(
                new ConstructionBuildStatePayload(true));
    }

    public static boolean isBuilding() {
        return activeJob != null;
    }

    /**
     * Advances the job once per tick; when step returns false the job is dropped and all players
     * are told building stopped.
     */
    private static void tick() {
        if (activeJob == null) {
            return;
        }
        if (!activeJob.step()) {
            activeJob = null;
            PacketDistributor.sendToAllPlayers(
                    new ConstructionBuildStatePayload(false));
        }
    }

    /**
     * State of one build. Each call to step continues where the last stopped, using the indices
     * below for removals, excavations, steps and entities.
     */
    private static final class BuildJob {
        private final ServerLevel level;
        private final BlockPos tablePos;
        private final BlockPos anchor;
        private final ProjectionTransform transform;
        /**
         * Reassigned to the deferred list whenever another pass starts.
         */
        private List<BlueprintBuildPlan.Step> steps;
        private final List<BlueprintEntity> entities;
        private int entityIndex;
        /**
         * Set once the entity phase has begun, so it keeps running on later ticks even after
         * entity shortages add to missing.
         */
        private boolean entitiesStarted;
        /**
         * UUIDs of world entities already matched to blueprint entities, so one world entity is
         * never matched twice.
         */
        private final Set<UUID> claimedEntities = new HashSet<>();
        private final List<BlueprintBuildPlan.TargetRemoval> removals;
        /**
         * Steps whose primary block could not survive during the current pass.
         */
        private List<BlueprintBuildPlan.Step> deferred = new ArrayList<>();
        /**
         * Unrotated blueprint width; ProjectionTransforms applies the rotation itself.
         */
        private final int width;
        private final int length;
        private final ServerPlayer player;
        private int index;
        /**
         * Steps placed in the current pass; it decides whether the deferred steps get another
         * pass.
         */
        private int placedThisPass;
        /**
         * Counts blocks, not steps, so a two-block step adds 2.
         */
        private int placed;
        /**
         * Counts blocks destroyed by clearAndHarvest, including those occupying step targets.
         */
        private int cleared;
        /**
         * Insertion order is kept so the final summary lists shortages in the order they were
         * first recorded.
         */
        private final Map<Item, Integer> missing = new LinkedHashMap<>();
        /**
         * Packed BlockPos longs copied once from a master table at construction; later changes to
         * the master's set are not seen.
         */
        private final List<Long> excavatedTodo = new ArrayList<>();
        private int excavatedIndex;
        private int removalIndex;

        BuildJob(ServerLevel level, BlockPos tablePos, BlockPos anchor,
                ProjectionTransform transform, BlueprintStructure blueprint, ServerPlayer player,
                UnaryOperator<BlockState> stateResolver) {
            this.level = level;
            this.tablePos = tablePos;
            this.anchor = anchor;
            this.transform = transform;
            var orderedSteps = BlueprintBuildPlan.create(blueprint, stateResolver);
            this.steps = new ArrayList<>(orderedSteps);
            this.entities = blueprint.entities();
            this.removals = BlueprintBuildPlan.removals(blueprint, anchor, transform);
            this.width = blueprint.size().width();
            this.length = blueprint.size().length();
            this.player = player;
            // Only a master table contributes excavations; a plain building chest leaves the list
            // empty.
            if (level.getBlockEntity(tablePos) instanceof MasterConstructionTableBlockEntity master) {
                master.workingExcavated().longIterator().forEachRemaining(excavatedTodo::add);
            }
        }

        /**
         * Runs one tick of work and returns true to keep the job alive. The container is looked up
         * again each tick, so a table that has been broken aborts the build with a message.
         */
        boolean step() {
            boolean creativeBuild = CreativeBuildPolicy.allowsUnlimitedMaterials(player);
            Container chest = null;
            if (level.getBlockEntity(tablePos) instanceof BuildingChestBlockEntity table) {
                chest = table.menuContainer();
            } else if (level.getBlockEntity(tablePos) instanceof Container container) {
                chest = container;
            }
            if (chest == null) {
                player.sendSystemMessage(Component.translatable("message.mod_blueprint.construction.build_aborted"));
                return false;
            }
            int budget = BLOCKS_PER_TICK;
            while (budget > 0 && removalIndex < removals.size()) {
                // The index advances even when a removal is skipped, because the block no longer
                // matches its expected state or is out of bounds.
                BlueprintBuildPlan.TargetRemoval removal = removals.get(removalIndex++);
                if (level.isInWorldBounds(removal.position())
                        && level.getBlockState(removal.position()).equals(removal.expectedState())) {
                    clearAndHarvest(chest, removal.position());
                    budget--;
                }
            }
            // Air positions are skipped without spending budget. Each cleared position is removed
            // from the master's set and marked changed, so it is not excavated again from saved
            // state.
            while (budget > 0 && excavatedIndex < excavatedTodo.size()) {
                BlockPos pos = BlockPos.of(excavatedTodo.get(excavatedIndex++));
                if (level.isInWorldBounds(pos) && !level.getBlockState(pos).isAir()) {
                    clearAndHarvest(chest, pos);
                    budget--;
                    if (level.getBlockEntity(tablePos) instanceof MasterConstructionTableBlockEntity master) {
                        master.workingExcavated().remove(pos.asLong());
                        master.setChanged();
                    }
                }
            }
            while (budget > 0 && index < steps.size()) {
                BlueprintBuildPlan.Step step = steps.get(index++);
                // Steps already matching the world cost nothing and are skipped.
                if (step.matches(level, anchor, width, length, transform)) {
                    continue;
                }
                // The first block of a step is its primary; its survival alone decides whether the
                // whole step is tried now or deferred.
                BlueprintBlock primaryBlock = step.blocks().get(0);
                BlockPos primaryTarget = anchor.offset(ProjectionTransforms.transform(
                        primaryBlock.relativePosition(), width, length, transform));
                BlockState primaryState = ProjectionTransforms.transformState(primaryBlock.state(), transform);
                if (!level.isInWorldBounds(primaryTarget)) {
                    continue;
                }
                // Blocks that cannot stand yet are retried in a later pass.
                if (!primaryState.canSurvive(level, primaryTarget)) {
                    deferred.add(step);
                    continue;
                }
                // Budget is spent before the material check, so steps that fail for lack of
                // materials still limit how much is done per tick.
                budget--;
                // All of the step's needs are checked before any are consumed, so a step never
                // takes part of its materials and then stops.
                if (!creativeBuild && !hasMaterials(chest, step.materials())) {
                    // A step without materials is recorded as missing and dropped, not retried
                    // later.
                    recordMissing(step.materials());
                    continue;
                }
                if (!creativeBuild) {
                    consumeMaterials(chest, step.materials());
                }
                placeStep(chest, step);
                placedThisPass++;
            }
            // Example: in a pass with a torch that cannot stand yet and a wall it needs, the torch
            // is deferred and the wall placed. The next pass runs only the torch and resets
            // placedThisPass. The pass returns true at once, so the new pass starts on the next
            // tick.
            if (index >= steps.size() && !deferred.isEmpty()) {
                // Another pass only makes sense if the previous one placed something.
                if (placedThisPass > 0) {
                    steps = deferred;
                    deferred = new ArrayList<>();
                    index = 0;
                    placedThisPass = 0;
                    return true;
                }
                // When a pass placed nothing, the remaining deferred steps can never stand, so
                // their materials are recorded as missing even though survival, not stock, blocked
                // them.
                for (BlueprintBuildPlan.Step waiting : deferred) {
                    recordMissing(waiting.materials());
                }
                deferred.clear();
            }
            if (removalIndex >= removals.size() && excavatedIndex >= excavatedTodo.size() && index >= steps.size()) {
                // Entities are only started when no block shortage was recorded; once started,
                // placeEntities returns true while entities remain, keeping the job alive across
                // ticks.
                if ((entitiesStarted || missing.isEmpty()) && placeEntities(chest, creativeBuild)) {
                    return true;
                }
                if (level.getBlockEntity(tablePos) instanceof MasterConstructionTableBlockEntity master) {
                    MasterTableService.pushMarkers(level, master);
                }
                player.sendSystemMessage(Component.translatable(
                        "message.mod_blueprint.construction.build_done", placed, cleared));
                // The chest removes itself only when nothing is missing and the position still
                // holds a building chest.
                if (missing.isEmpty() && level.getBlockEntity(tablePos) instanceof BuildingChestBlockEntity) {
                    player.sendSystemMessage(Component.translatable("message.mod_blueprint.construction.chest_auto_removed"));
                    level.destroyBlock(tablePos, true);
                }
                if (!missing.isEmpty()) {
                    // Lists up to five shortages as count, a multiplication sign and the item
                    // name; a sixth entry replaces the rest with an ellipsis. With exactly five
                    // entries there is no ellipsis.
                    StringBuilder summary = new StringBuilder();
                    int shown = 0;
                    for (Map.Entry<Item, Integer> entry : missing.entrySet()) {
                        if (shown++ >= 5) {
                            summary.append("\u2026");
                            break;
                        }
                        if (summary.length() > 0) {
                            summary.append(", ");
                        }
                        summary.append(entry.getValue()).append("\u00d7")
                                .append(Component.translatable(entry.getKey().getDescriptionId()).getString());
                    }
                    player.sendSystemMessage(Component.translatable(
                            "message.mod_blueprint.construction.build_missing", summary.toString()));
                }
                return false;
            }
            return true;
        }

        /**
         * Handles up to BLOCKS_PER_TICK entities per call and returns true while more remain. The
         * first call loads the entities already claimed at this anchor. Each entity is then
         * skipped if it was already built or has no material. Otherwise a matching world entity is
         * claimed if one exists, or else one material is paid and the entity restored.
         */
        private boolean placeEntities(Container chest, boolean creativeBuild) {
            if (!entitiesStarted) {
                claimedEntities.addAll(BlueprintMinecartPlacements.claimed(level, anchor));
                entitiesStarted = true;
            }
            int processed = 0;
            while (entityIndex < entities.size() && processed < BLOCKS_PER_TICK) {
                BlueprintEntity entity = entities.get(entityIndex);
                if (BlueprintMinecartPlacements.wasBuilt(level, anchor, entity, entityIndex)) {
                    entityIndex++;
                    processed++;
                    continue;
                }
                Item material = BlueprintBuildPlan.entityMaterial(entity);
                // Entities whose material is AIR still advance the index and count toward the
                // per-call limit.
                if (material == Items.AIR) {
                    entityIndex++;
                    processed++;
                    continue;
                }
                // Positions are transformed like blocks, then offset by the anchor into world
                // coordinates.
                BlueprintEntity transformedEntity = BlueprintEntitySnapshots.transform(
                        entity, width, length, transform);
                Vec3 worldPosition = new Vec3(
                        anchor.getX() + transformedEntity.x(),
                        anchor.getY() + transformedEntity.y(),
                        anchor.getZ() + transformedEntity.z());
                Optional<Entity> existing = BlueprintEntitySnapshots.findMatch(
                        level, transformedEntity, worldPosition, claimedEntities);
                if (existing.isPresent()) {
                    claimedEntities.add(existing.get().getUUID());
                    BlueprintMinecartPlacements.remember(level, anchor, entity, entityIndex, existing.get());
                } else if (!creativeBuild && BlueprintEntityMaterials.requiresCreative(entity)) {
                    missing.merge(material, 1, Integer::sum);
                    player.sendSystemMessage(Component.translatable(
                            "message.mod_blueprint.construction.entity_creative_only",
                            Component.translatable("entity." + entity.typeId().getNamespace()
                                    + "." + entity.typeId().getPath())));
                } else if (creativeBuild || consume(chest, material)) {
                    // The material is consumed before the restore is tried, so a failed restore
                    // returns one item to the chest or drops it at the anchor.
                    Optional<Entity> restored = BlueprintEntitySnapshots.restore(
                            level, transformedEntity, anchor);
                    if (restored.isPresent()) {
                        claimedEntities.add(restored.get().getUUID());
                        BlueprintMinecartPlacements.remember(
                                level, anchor, entity, entityIndex, restored.get());
                    } else {
                        if (!creativeBuild) {
                            insertOrDrop(chest, anchor, new ItemStack(material));
                        }
                        missing.merge(material, 1, Integer::sum);
                    }
                } else {
                    missing.merge(material, 1, Integer::sum);
                }
                entityIndex++;
                processed++;
            }
            return entityIndex < entities.size();
        }

        /**
         * Places every block of one step at its transformed position and state. Occupied targets
         * are harvested into the container first, and the match service is notified for every
         * position.
         */
        private void placeStep(Container staging, BlueprintBuildPlan.Step step) {
            List<BlockPos> positions = new ArrayList<>(step.blocks().size());
            List<BlockState> states = new ArrayList<>(step.blocks().size());
            for (BlueprintBlock block : step.blocks()) {
                BlockPos target = anchor.offset(ProjectionTransforms.transform(
                        block.relativePosition(), width, length, transform));
                positions.add(target);
                states.add(ProjectionTransforms.transformState(block.state(), transform));
            }
            // All targets are cleared before any block is set, so no clearing runs over a part
            // this step has already placed.
            for (BlockPos target : positions) {
                if (!level.getBlockState(target).isAir()) {
                    clearAndHarvest(staging, target);
                }
            }
            // Secondary parts go in first; the primary block is placed last with full updates.
            for (int i = 1; i < positions.size(); i++) {
                // The flags carry Block.UPDATE_CLIENTS plus UPDATE_KNOWN_SHAPE, so
                // there is no neighbour update. A half-built multi-block is never checked against
                // its missing parts. The primary block gets UPDATE_ALL afterwards and settles the
                // whole group.
                level.setBlock(positions.get(i), states.get(i), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            level.setBlock(positions.get(0), states.get(0), Block.UPDATE_ALL);
            for (int i = 0; i < positions.size(); i++) {
                ProjectionMatchService.notifyBlockChanged(level, positions.get(i));
            }
            placed += positions.size();
            // Sound plays when the running total reaches or passes a multiple of four: single
            // blocks going from 3 to 4 give 4%4=0<1, and a two-block step going from 3 to 5 gives
            // 5%4=1<2. Steps of four or more blocks always play it.
            if (placed % 4 < positions.size()) {
                level.playSound(null, positions.get(0),
                        states.get(0).getSoundType().getPlaceSound(), SoundSource.BLOCKS, 0.8f, 1.0f);
            }
        }

        /**
         * Drops are computed with the block entity, so its loot is included. destroyBlock is then
         * called without drops so nothing drops twice. Air is ignored and not counted.
         */
        private void clearAndHarvest(Container staging, BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                return;
            }
            for (ItemStack drop : Block.getDrops(state, level, pos, level.getBlockEntity(pos))) {
                insertOrDrop(staging, pos, drop);
            }
            level.destroyBlock(pos, false);
            cleared++;
            ProjectionMatchService.notifyBlockChanged(level, pos);
        }

        /**
         * Mutates the given stack. Matching partial stacks with equal components are topped up
         * first, then a copy fills the first empty slot, and any rest pops into the world at pos.
         * Example: 40 items against a slot holding 50 of 64 moves 14 and puts the other 26 in an
         * empty slot.
         */
        private void insertOrDrop(Container staging, BlockPos pos, ItemStack stack) {
            for (int slot = 0; slot < staging.getContainerSize() && !stack.isEmpty(); slot++) {
                ItemStack existing = staging.getItem(slot);
                if (!existing.isEmpty()
                        && ItemStack.isSameItemSameComponents(existing, stack)
                        && existing.getCount() < existing.getMaxStackSize()) {
                    int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                    existing.grow(moved);
                    stack.shrink(moved);
                    // Setting the same stack back lets the container register the change.
                    staging.setItem(slot, existing);
                }
            }
            for (int slot = 0; slot < staging.getContainerSize() && !stack.isEmpty(); slot++) {
                if (staging.getItem(slot).isEmpty()) {
                    staging.setItem(slot, stack.copy());
                    stack.setCount(0);
                }
            }
            if (!stack.isEmpty()) {
                Block.popResource(level, pos, stack);
            }
        }

        /**
         * Takes one unit of the first item in slot order that ConstructionMaterials accepts for
         * the required item, and returns false when none is found.
         */
        private boolean consume(Container staging, Item required) {
            for (int slot = 0; slot < staging.getContainerSize(); slot++) {
                ItemStack stack = staging.getItem(slot);
                if (!stack.isEmpty() && ConstructionMaterials.accepts(required, stack.getItem())) {
                    stack.shrink(1);
                    if (stack.isEmpty()) {
                        staging.setItem(slot, ItemStack.EMPTY);
                    }
                    staging.setChanged();
                    return true;
                }
            }
            return false;
        }

        /**
         * Pools stock per item type, then allocates it greedily across requirements, lowering the
         * shared pool so two requirements that accept the same item cannot both count it. Example:
         * needs of 3 and 2 against 4 items accepted by both leave 1 for the second need, so the
         * result is false. Stock is visited in hash-map order.
         */
        private boolean hasMaterials(Container staging, Map<Item, Integer> required) {
            Map<Item, Integer> available = new HashMap<>();
            for (int slot = 0; slot < staging.getContainerSize(); slot++) {
                ItemStack stack = staging.getItem(slot);
                if (!stack.isEmpty()) {
                    available.merge(stack.getItem(), stack.getCount(), Integer::sum);
                }
            }
            for (Map.Entry<Item, Integer> requirement : required.entrySet()) {
                int remaining = requirement.getValue();
                for (Map.Entry<Item, Integer> stock : available.entrySet()) {
                    if (remaining <= 0) {
                        break;
                    }
                    if (!ConstructionMaterials.accepts(requirement.getKey(), stock.getKey())) {
                        continue;
                    }
                    int consumed = Math.min(remaining, stock.getValue());
                    stock.setValue(stock.getValue() - consumed);
                    remaining -= consumed;
                }
                if (remaining > 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Called only after hasMaterials succeeded in step, one unit per consume call.
         */
        private void consumeMaterials(Container staging, Map<Item, Integer> required) {
            for (Map.Entry<Item, Integer> requirement : required.entrySet()) {
                for (int amount = 0; amount < requirement.getValue(); amount++) {
                    consume(staging, requirement.getKey());
                }
            }
        }

        /**
         * Adds every amount of a step's requirement into the running shortage totals.
         */
        private void recordMissing(Map<Item, Integer> required) {
            required.forEach((item, amount) -> missing.merge(item, amount, Integer::sum));
        }
    }
}
