/*
 * Runs the server side of the master construction table. Block break and place listeners watch
 * positions that a table has marked for excavation, and they batch marker refreshes into the next
 * server tick. Menu handlers build blueprint detail and material payloads, list and cancel the
 * projections this table manages, start quick builds, swap materials and enter build mode.
 * Material counts come from the remaining work of the selected projection while it is active, and
 * otherwise from the blueprint's full total. Shared state is the static dirty-table set, each
 * table's excavated and displaced collections, and the menu's last synced projection list, which
 * cancelProjection indexes into.
 */
package io.github.midetia.blueprint.construction;

import io.github.midetia.blueprint.content.block.entity.MasterConstructionTableBlockEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.menu.MasterConstructionTableMenu;
import io.github.midetia.blueprint.network.construction.BuildModeStatePayload;
import io.github.midetia.blueprint.network.construction.MasterTableProjectionsPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchDetailService;
import io.github.midetia.blueprint.network.workbench.WorkbenchMaterialRefreshPayload;
import io.github.midetia.blueprint.projection.ProjectionMatchService;
import io.github.midetia.blueprint.projection.ProjectionReplacementService;
import io.github.midetia.blueprint.projection.ProjectionTransforms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side handling of the master construction table's menu actions. */
public final class MasterTableService {
    /**
     * Upper bound on the non-air blocks put in a detail snapshot. A blueprint with 10,000 solid
     * blocks sends the first 8192 in iteration order and flags the payload truncated.
     */
    private static final int MAX_SNAPSHOT_BLOCKS = 8192;

    private MasterTableService() {
    }

    /**
     * Block changes are batched per tick: tables touched by a change are
     * collected here and get their markers pushed once on the next server tick.
     */
    private static final Set<GlobalPos> DIRTY_TABLES = new LinkedHashSet<>();

    /**
     * Installs three listeners on the NeoForge bus. Calling it again would register each of them a
     * second time.
     */
    public static void register() {
        // Breaks are reported with broken=true for the breaking player. A canceled break is
        // ignored because the block stays in place.
        NeoForge.EVENT_BUS.addListener((BreakBlockEvent event) -> {
            if (event.isCanceled()) {
                return;
            }
            if (event.getPlayer().level() instanceof ServerLevel level) {
                onExcavationSiteChanged(level, event.getPos(), event.getPlayer().getUUID(), true);
            }
        });
        // Placements count only when a server player places the block. Placements by other
        // entities are not tracked.
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent event) -> {
            if (event.isCanceled()) {
                return;
            }
            if (event.getEntity().level() instanceof ServerLevel level && event.getEntity() instanceof ServerPlayer player) {
                onExcavationSiteChanged(level, event.getPos(), player.getUUID(), false);
            }
        });
        // After each server tick, every table marked dirty gets one marker push, however many
        // block changes touched it during that tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            if (DIRTY_TABLES.isEmpty()) {
                return;
            }
            // Iterates a copy and clears the set afterwards. Positions whose dimension yields no
            // level, or that no longer hold a master table, are dropped without a push.
            for (GlobalPos tablePos : List.copyOf(DIRTY_TABLES)) {
                ServerLevel level = event.getServer().getLevel(tablePos.dimension());
                if (level == null) {
                    continue;
                }
                BlockEntity blockEntity = level.getBlockEntity(tablePos.pos());
                if (blockEntity instanceof MasterConstructionTableBlockEntity table) {
                    pushMarkers(level, table);
                }
            }
            DIRTY_TABLES.clear();
        });
    }

    /**
     * Reacts only to positions in a table's working excavated set, and skips players in build mode
     * entirely. A break leaves the position in the set, and the next push hides it because it is
     * now air. A placement removes it from the set and marks the table changed for saving. Either
     * way the table is queued for a push.
     */
    private static void onExcavationSiteChanged(ServerLevel level, BlockPos pos, UUID playerId, boolean broken) {
        if (BuildModeService.isInBuildMode(playerId)) {
            return;
        }
        long key = pos.asLong();
        // Every registered table in this level is checked, so a position shared by several tables
        // dirties all of them.
        MasterTableRegistry.forEachIn(level, table -> {
            if (!table.workingExcavated().contains(key)) {
                return;
            }
            if (!broken) {
                table.workingExcavated().remove(key);
                table.setChanged();
            }
            DIRTY_TABLES.add(GlobalPos.of(level.dimension(), table.getBlockPos()));
        });
    }

    /** Coalesces excavated and displaced origins into a single broadcast. */
    public static void pushMarkers(ServerLevel level, MasterConstructionTableBlockEntity table) {
        // Excavated markers include only positions that are still non-air, so a fully dug site
        // sends an empty list. Displaced positions are sent unfiltered.
        List<BlockPos> excavated = new ArrayList<>();
        table.workingExcavated().longIterator()
                .forEachRemaining(key -> {
                    BlockPos pos = BlockPos.of(key);
                    if (!level.getBlockState(pos).isAir()) {
                        excavated.add(pos);
                    }
                });
        List<BlockPos> displaced = new ArrayList<>();
        table.workingDisplaced().keySet().longIterator().forEachRemaining(key -> displaced.add(BlockPos.of(key)));
        // Sent to every player on the server, not just those in this dimension, with the
        // build-mode flag false and the numeric fields zeroed.
        PacketDistributor.sendToAllPlayers(new BuildModeStatePayload(false, table.getBlockPos(), 0, 0, 0,
                0, excavated, displaced));
    }

    /** Detail payload for the selected blueprint. */
    public static WorkbenchBlueprintDetailPayload detail(ServerPlayer player, MasterConstructionTableMenu menu) {
        // Structure and display metadata live in separate stores. Both must resolve for the
        // selected id, otherwise the client gets an empty detail payload.
        Optional<BlueprintStructure> structure = menu.selectedBlueprintId()
                .flatMap(id -> BlueprintDataStore.get(player.level().getServer()).find(id));
        Optional<BlueprintMetadata> metadata = menu.selectedBlueprintId()
                .flatMap(id -> BlueprintStore.get(player.level().getServer()).find(id));
        if (structure.isEmpty() || metadata.isEmpty()) {
            return WorkbenchBlueprintDetailPayload.empty();
        }
        // Available counts come from the menu's material container, merged per item. When the
        // player is allowed unlimited materials, -1 is sent as the available count instead.
        Map<Item, Integer> containerCounts = countContainer(menu.materialContainer());
        boolean unlimitedMaterials = CreativeBuildPolicy.allowsUnlimitedMaterials(player);
        List<WorkbenchBlueprintDetailPayload.MaterialEntry> materials = new ArrayList<>();
        // Required counts depend on whether a projection is selected; the three-argument
        // requiredMaterials decides.
        for (Map.Entry<Item, Integer> entry : requiredMaterials(player, menu, structure.get()).entrySet()) {
            materials.add(new WorkbenchBlueprintDetailPayload.MaterialEntry(
                    BuiltInRegistries.ITEM.getKey(entry.getKey()), entry.getValue(),
                    unlimitedMaterials ? -1 : ConstructionMaterials.compatibleCount(containerCounts, entry.getKey())));
        }
        List<WorkbenchBlueprintDetailPayload.SnapshotBlock> blocks = new ArrayList<>();
        boolean truncated = false;
        // The size check runs before the air check, so truncated is set once 8192 blocks are kept
        // and any further block follows, even air. Air blocks are skipped and do not count toward
        // the cap. Each kept block is sent as its packed relative position and numeric block-state
        // id.
        for (BlueprintBlock block : structure.get().blocks()) {
            if (blocks.size() >= MAX_SNAPSHOT_BLOCKS) {
                truncated = true;
                break;
            }
            if (block.state().isAir()) {
                continue;
            }
            BlockPos pos = block.relativePosition();
            blocks.add(new WorkbenchBlueprintDetailPayload.SnapshotBlock(
                    WorkbenchBlueprintDetailPayload.SnapshotBlock.pack(pos.getX(), pos.getY(), pos.getZ()),
                    Block.getId(block.state())));
        }
        WorkspaceSize size = structure.get().size();
        return new WorkbenchBlueprintDetailPayload(
                new WorkbenchBlueprintDetailPayload.Header(true, metadata.get().name(),
                        size.width(), size.height(), size.length()),
                materials, blocks, WorkbenchDetailService.snapshotEntities(structure.get()), truncated);
    }

    /**
     * A lighter refresh than detail: it sends only material rows and needs just the structure, not
     * the metadata. It returns an empty list when nothing is selected.
     */
    public static WorkbenchMaterialRefreshPayload materials(ServerPlayer player, MasterConstructionTableMenu menu) {
        Optional<BlueprintStructure> structure = menu.selectedBlueprintId()
                .flatMap(id -> BlueprintDataStore.get(player.level().getServer()).find(id));
        if (structure.isEmpty()) {
            return new WorkbenchMaterialRefreshPayload(List.of());
        }
        Map<Item, Integer> containerCounts = countContainer(menu.materialContainer());
        boolean unlimitedMaterials = CreativeBuildPolicy.allowsUnlimitedMaterials(player);
        List<WorkbenchBlueprintDetailPayload.MaterialEntry> entries = new ArrayList<>();
        for (Map.Entry<Item, Integer> entry : requiredMaterials(player, menu, structure.get()).entrySet()) {
            entries.add(new WorkbenchBlueprintDetailPayload.MaterialEntry(
                    BuiltInRegistries.ITEM.getKey(entry.getKey()), entry.getValue(),
                    unlimitedMaterials ? -1 : ConstructionMaterials.compatibleCount(containerCounts, entry.getKey())));
        }
        return new WorkbenchMaterialRefreshPayload(entries);
    }

    private static Map<Item, Integer> requiredMaterials(BlueprintStructure structure) {
        return BlueprintBuildPlan.totalMaterials(structure);
    }

    /**
     * With a selected projection that is still active, counts what is left to build at its anchor
     * and transform, after applying the projection's material replacements to each state. With no
     * selection, a non-server level or a projection that is no longer active, it falls back to the
     * blueprint's full total.
     */
    private static Map<Item, Integer> requiredMaterials(
            ServerPlayer player,
            MasterConstructionTableMenu menu,
            BlueprintStructure structure) {
        if (!(player.level() instanceof ServerLevel level) || menu.selectedProjection().isEmpty()) {
            return requiredMaterials(structure);
        }
        return ProjectionStore.get(level.getServer()).active().stream()
                .filter(instance -> instance.projectionId()
                        .equals(menu.selectedProjection().get().projectionId()))
                .findFirst()
                .map(instance -> BlueprintBuildPlan.remainingMaterials(
                        structure,
                        level,
                        instance.anchor(),
                        instance.transform(),
                        state -> ProjectionReplacementService.effectiveState(instance, state)))
                .orElseGet(() -> requiredMaterials(structure));
    }

    /**
     * Sums stack counts per item across all slots and skips empty ones. For example, stone stacks
     * of 64 and 10 in two slots give stone=74.
     */
    private static Map<Item, Integer> countContainer(Container container) {
        Map<Item, Integer> counts = new HashMap<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                counts.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
        return counts;
    }

    /**
     * Lists active projections in the player's dimension whose manager table is this table, each
     * with a display name and a working flag. The list is stored on the menu before sending, and
     * cancelProjection indexes into that stored copy. A missing table or non-server level stores
     * and sends an empty list.
     */
    public static void syncProjections(ServerPlayer player, MasterConstructionTableMenu menu) {
        List<MasterTableProjectionsPayload.Entry> entries = new ArrayList<>();
        if (player.level() instanceof ServerLevel level && menu.table().isPresent()) {
            MasterConstructionTableBlockEntity table = menu.table().get();
            MinecraftServer server = level.getServer();
            net.minecraft.core.BlockPos tablePos = table.getBlockPos();
            for (ProjectionInstance instance : ProjectionStore.get(server).active()) {
                if (!instance.dimensionId().equals(level.dimension().identifier())
                        || instance.managerTable().filter(tablePos::equals).isEmpty()) {
                    continue;
                }
                // Blueprints without stored metadata fall back to a translated default name.
                String name = BlueprintStore.get(server).find(instance.blueprintId())
                        .map(BlueprintMetadata::name)
                        .orElseGet(() -> net.minecraft.network.chat.Component.translatable(
                                "message.mod_blueprint.build_mode.auto_name").getString());
                // An entry is working when the table's working blueprint is this projection's
                // blueprint. Working entries get the full teardown in cancelProjection.
                boolean working = table.workingBlueprintId()
                        .map(id -> id.equals(instance.blueprintId()))
                        .orElse(false);
                entries.add(new MasterTableProjectionsPayload.Entry(
                        instance.projectionId(), instance.blueprintId(), name,
                        instance.anchor(), working));
            }
        }
        menu.setRegionProjections(entries);
        PacketDistributor.sendToPlayer(player, new MasterTableProjectionsPayload(entries));
    }

    /**
     * The index refers to the list from the last syncProjections, and an out-of-range index does
     * nothing. The live projection is canceled only if it is still active, but the rest of the
     * teardown runs either way.
     */
    public static void cancelProjection(ServerPlayer player, MasterConstructionTableMenu menu, int index) {
        List<MasterTableProjectionsPayload.Entry> entries = menu.regionProjections();
        if (index < 0 || index >= entries.size() || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        MasterTableProjectionsPayload.Entry entry = entries.get(index);
        MinecraftServer server = level.getServer();
        ProjectionStore.get(server).active().stream()
                .filter(instance -> instance.projectionId().equals(entry.projectionId()))
                .findFirst()
                .ifPresent(instance -> ProjectionServiceAccessor.cancel(server, instance.projectionId()));
        // Displaced blocks are restored first because the structure is read from
        // BlueprintDataStore here, before that entry is removed below.
        if (entry.working()) {
            menu.table().ifPresent(table -> {
                java.util.Optional<BlueprintStructure> structure = BlueprintDataStore.get(server)
                        .find(entry.blueprintId());
                java.util.Map<Long, net.minecraft.world.level.block.state.BlockState> expectedByPos =
                        new java.util.HashMap<>();
                // Maps each world position the blueprint covers to its expected state, placing
                // relative positions at the anchor with the identity transform. If the structure
                // is gone, the map stays empty and every displaced block is restored.
                structure.ifPresent(value -> {
                    int width = value.size().width();
                    int length = value.size().length();
                    net.minecraft.core.BlockPos anchor = entry.anchor();
                    for (io.github.midetia.blueprint.data.blueprint.BlueprintBlock block : value.blocks()) {
                        net.minecraft.core.BlockPos world = anchor.offset(ProjectionTransforms.transform(
                                block.relativePosition(), width, length,
                                io.github.midetia.blueprint.data.projection.ProjectionTransform.IDENTITY));
                        expectedByPos.put(world.asLong(), block.state());
                    }
                });
                // Restore the displaced blocks, except where the blueprint's
                // expected block is currently in place.
                var displaced = table.workingDisplaced();
                for (var iter = displaced.long2ObjectEntrySet().iterator(); iter.hasNext();) {
                    var displacedEntry = iter.next();
                    long key = displacedEntry.getLongKey();
                    net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.of(key);
                    net.minecraft.world.level.block.state.BlockState expected = expectedByPos.get(key);
                    // A displaced position keeps its current block only when it already equals the
                    // blueprint's expected state. Otherwise the saved block is put back with full
                    // update flags and the match service is told of the change.
                    if (expected != null && level.getBlockState(pos).equals(expected)) {
                        continue;
                    }
                    level.setBlock(pos, displacedEntry.getValue(), Block.UPDATE_ALL);
                    ProjectionMatchService.notifyBlockChanged(level, pos);
                }
                // Every displaced entry is dropped, including ones left in place, so later marker
                // pushes no longer list them.
                displaced.clear();
                table.setChanged();
            });
            // Deletes the blueprint's structure and metadata, then clears the table's working
            // state. It also empties every blueprint slot whose item carries this blueprint id, so
            // none of those slots points at the deleted blueprint.
            BlueprintDataStore.get(server).remove(entry.blueprintId());
            BlueprintStore.get(server).remove(entry.blueprintId());
            menu.table().ifPresent(table -> {
                table.setWorkingBlueprint(null, null);
                table.setWorkingExcavated(new it.unimi.dsi.fastutil.longs.LongOpenHashSet());
                for (int i = 0; i < MasterConstructionTableBlockEntity.BLUEPRINT_SLOTS; i++) {
                    ItemStack stack = table.blueprintContainer().getItem(i);
                    if (!stack.isEmpty()
                            && io.github.midetia.blueprint.content.item.BlueprintItemFactory.blueprintId(stack)
                                    .map(entry.blueprintId()::equals).orElse(false)) {
                        table.blueprintContainer().setItem(i, ItemStack.EMPTY);
                    }
                }
            });
            player.sendSystemMessage(
                    net.minecraft.network.chat.Component.translatable("message.mod_blueprint.master.working_deleted"));
        } else {
            player.sendSystemMessage(
                    net.minecraft.network.chat.Component.translatable("message.mod_blueprint.master.projection_canceled"));
        }
        // If the canceled entry was the selected slot, the menu is deselected and an empty detail
        // is sent so the client panel clears.
        if (menu.selectedSlot() == index) {
            menu.selectSlot(-1);
            PacketDistributor.sendToPlayer(player, WorkbenchBlueprintDetailPayload.empty());
        }
        // An empty marker update clears the client's markers; it is keyed by the table position,
        // or by the entry's anchor when there is no table. The resync then rebuilds the menu list,
        // so later indices shift.
        PacketDistributor.sendToPlayer(player, new BuildModeStatePayload(false,
                menu.table().map(t -> t.getBlockPos()).orElse(entry.anchor()), 0, 0, 0,
                0, List.of(), List.of()));
        syncProjections(player, menu);
    }

    /**
     * Refuses while ConstructionTableService reports a build in progress. A missing selection,
     * table or server level returns silently. A projection that is no longer active gets a
     * message, and a missing structure also returns silently.
     */
    public static void quickBuild(ServerPlayer player, MasterConstructionTableMenu menu) {
        if (ConstructionTableService.isBuilding()) {
            player.sendSystemMessage(
                    net.minecraft.network.chat.Component.translatable("message.mod_blueprint.construction.already_building"));
            return;
        }
        var selected = menu.selectedProjection();
        var table = menu.table();
        if (selected.isEmpty() || table.isEmpty() || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        var projections = ProjectionStore.get(server).active();
        var projection = projections.stream()
                .filter(instance -> instance.projectionId().equals(selected.get().projectionId()))
                .findFirst();
        if (projection.isEmpty()) {
            player.sendSystemMessage(
                    net.minecraft.network.chat.Component.translatable("message.mod_blueprint.master.no_projection"));
            return;
        }
        var structure = BlueprintDataStore.get(server).find(selected.get().blueprintId());
        if (structure.isEmpty()) {
            return;
        }
        ProjectionInstance instance = projection.get();
        // The build runs at the projection's anchor and transform with its replacements applied,
        // and is tied to the immutable form of the table position.
        ConstructionTableService.startBuild(
                level, table.get().getBlockPos().immutable(), instance.anchor(),
                instance.transform(), structure.get(), player,
                state -> ProjectionReplacementService.effectiveState(instance, state));
        player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                CreativeBuildPolicy.allowsUnlimitedMaterials(player)
                        ? "message.mod_blueprint.construction.build_started_creative"
                        : "message.mod_blueprint.construction.build_started"));
    }

    /**
     * The source item comes by numeric registry id and the target by identifier, and an unknown
     * target becomes air rather than aborting. If the source item is not among the remaining
     * materials, nothing is replaced and the client just gets a fresh detail payload.
     */
    public static void replaceMaterial(
            ServerPlayer player,
            MasterConstructionTableMenu menu,
            int sourceItemId,
            Identifier targetItemId) {
        if (!(player.level() instanceof ServerLevel level) || menu.selectedProjection().isEmpty()) {
            return;
        }
        var selected = menu.selectedProjection().get();
        var instance = ProjectionStore.get(level.getServer()).find(selected.projectionId());
        var structure = BlueprintDataStore.get(level.getServer()).find(selected.blueprintId());
        if (instance.isEmpty() || structure.isEmpty()) {
            return;
        }
        Item sourceItem = BuiltInRegistries.ITEM.byId(sourceItemId);
        if (sourceItem == null || sourceItem == Items.AIR) {
            return;
        }
        Item targetItem = BuiltInRegistries.ITEM.get(targetItemId)
                .map(net.minecraft.core.Holder.Reference::value)
                .orElse(Items.AIR);
        Map<Item, Integer> remaining = BlueprintBuildPlan.remainingMaterials(
                structure.get(), level, instance.get().anchor(), instance.get().transform(),
                state -> ProjectionReplacementService.effectiveState(instance.get(), state));
        if (!remaining.containsKey(sourceItem)) {
            PacketDistributor.sendToPlayer(player, detail(player, menu));
            return;
        }
        // On success the detail payload is resent so counts reflect the replacement. A false
        // result is reported to the player as a chat message.
        if (ProjectionReplacementService.replace(
                level.getServer(), instance.get(), structure.get(), sourceItem, targetItem)) {
            PacketDistributor.sendToPlayer(player, detail(player, menu));
        } else {
            player.sendSystemMessage(
                    Component.translatable("message.mod_blueprint.construction.replace_requires_block"));
        }
    }

    /**
     * Forwards the three radii to the table and does nothing if the menu has no table.
     */
    public static void setRegion(ServerPlayer player, MasterConstructionTableMenu menu, int radiusX, int radiusY, int radiusZ) {
        menu.table().ifPresent(table -> table.setRegion(radiusX, radiusY, radiusZ));
    }

    /**
     * Closes the menu before handing the player to build mode.
     */
    public static void enterBuildMode(ServerPlayer player, MasterConstructionTableMenu menu) {
        menu.table().ifPresent(table -> {
            player.closeContainer();
            BuildModeService.enter(player, table);
        });
    }
}
