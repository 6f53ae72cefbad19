/*
 * Runs the server side of the master construction table menu, sending each viewing player a list
 * of the projections that table manages and a detail view of the selected one, and applying the
 * player's actions on them. The tick listener and every action handler end in sync, which rebuilds
 * the entry list from ProjectionStore, keeps only entries in the player's dimension whose manager
 * table is this table, and builds detail from BlueprintDataStore, BlueprintStore and the table's
 * container. LAST_SENT holds the last payloads per menu, so periodic syncs send only what changed,
 * while action handlers force both payloads out. Slot indices in actions refer to positions in the
 * sorted, capped entry list.
 */
package io.github.midetia.blueprint.construction;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.block.entity.MasterConstructionTableBlockEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.data.component.BlueprintReference;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.fabric.network.FabricProjectionNetworking;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableDetailPayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableStatePayload;
import io.github.midetia.blueprint.menu.MasterConstructionTableMenu;
import io.github.midetia.blueprint.network.construction.MasterTableActionPayload;
import io.github.midetia.blueprint.network.construction.MasterTableRegionPayload;
import io.github.midetia.blueprint.projection.FabricProjectionReplacementService;
import io.github.midetia.blueprint.projection.FabricProjectionService;

import it.unimi.dsi.fastutil.longs.LongObjectBiConsumer;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class FabricMasterTableService {
    /**
     * With 10, syncs run on ticks 0, 10, 20 and so on, which is twice a second at the standard 20
     * ticks per second.
     */
    private static final int SYNC_INTERVAL_TICKS = 10;
    /**
     * Weak keys let an entry disappear once its menu is no longer reachable elsewhere, so closed
     * menus do not keep their last payloads alive.
     */
    private static final Map<MasterConstructionTableMenu, LastSentState> LAST_SENT = new WeakHashMap<>();

    private FabricMasterTableService() {
    }

    /**
     * Needs one call during server setup; each call adds another end-of-tick listener.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Skips every tick that is not a multiple of the interval, so this check runs before
            // the per-player loop.
            if (server.getTickCount() % SYNC_INTERVAL_TICKS != 0) {
                return;
            }
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.containerMenu instanceof MasterConstructionTableMenu menu) {
                    // Not forced, so a payload is sent only if it differs from the one recorded
                    // for this menu.
                    sync(player, menu, false);
                }
            }
        });
    }

    /**
     * Cancels every active projection in this level's dimension whose manager table sits at the
     * given position. The ids are gathered into a list first, so the cancellations do not run
     * while the active collection is still being streamed.
     */
    public static void onTableRemoved(ServerLevel level, BlockPos tablePosition) {
        List<UUID> projectionIds = ProjectionStore.get(level.getServer()).active().stream()
                .filter(instance -> instance.dimensionId().equals(level.dimension().identifier()))
                .filter(instance -> instance.managerTable().filter(tablePosition::equals).isPresent())
                .map(ProjectionInstance::projectionId)
                .toList();
        projectionIds.forEach(id -> FabricProjectionService.cancelAndNotify(level.getServer(), id));
    }

    public static void handleAction(ServerPlayer player, MasterTableActionPayload payload) {
        // Drops the action unless the player still has a master table menu open that passes
        // stillValid, which also covers packets that arrive after the menu has closed.
        if (!(player.containerMenu instanceof MasterConstructionTableMenu menu) || !menu.stillValid(player)) {
            return;
        }
        switch (payload.action()) {
            // For SELECT and CANCEL_PROJECTION the slot is an index into the list built by
            // entriesFor.
            case SELECT -> selectProjection(player, menu, payload.slot());
            case ENTER_BUILD_MODE -> menu.table().ifPresent(table -> {
                FabricBuildModeService.enter(player, table);
                // The menu is closed only if entering actually put the player in build mode; if
                // enter declined, the menu stays open.
                if (FabricBuildModeService.isInBuildMode(player.getUUID())) {
                    player.closeContainer();
                }
            });
            // Passes the current selection as an Optional, so a quick build can be requested with
            // nothing selected.
            case QUICK_BUILD -> menu.table().ifPresent(table -> FabricConstructionTableService.startMasterQuickBuild(
                    player, table, menu.selectedProjectionId()));
            case CANCEL_PROJECTION -> cancelProjection(player, menu, payload.slot());
            // For REPLACE_MATERIAL the slot carries the numeric registry id of the source item,
            // not an entry index.
            case REPLACE_MATERIAL -> replaceMaterial(player, menu, payload.slot(), payload.targetItem());
        }
    }

    public static void updateRegion(ServerPlayer player, MasterTableRegionPayload payload) {
        if (!(player.containerMenu instanceof MasterConstructionTableMenu menu) || !menu.stillValid(player)) {
            return;
        }
        menu.table().ifPresent(table -> {
            // The radii from the payload are passed to the table as they arrive; any range
            // checking is left to setRegion.
            table.setRegion(payload.radiusX(), payload.radiusY(), payload.radiusZ());
            sync(player, menu, true);
        });
    }

    public static void renameSelectedProjection(ServerPlayer player, String requestedName) {
        if (!(player.containerMenu instanceof MasterConstructionTableMenu menu) || !menu.stillValid(player)) {
            return;
        }
        // The name is stripped before it is checked, so "  Tower  " is stored as "Tower", and a
        // name made only of whitespace becomes empty and is ignored. More than 64 characters after
        // stripping is also ignored.
        String name = requestedName.strip();
        if (name.isEmpty() || name.length() > 64 || menu.selectedProjectionId().isEmpty()
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        UUID projectionId = menu.selectedProjectionId().orElseThrow();
        // The rename goes through only if the selected projection still exists, lies in this
        // dimension and is managed by this menu's table. It changes the blueprint's stored name,
        // not anything on the projection.
        ProjectionStore.get(level.getServer()).find(projectionId)
                .filter(instance -> instance.dimensionId().equals(level.dimension().identifier()))
                .filter(instance -> menu.table()
                        .flatMap(table -> instance.managerTable().filter(table.getBlockPos()::equals)).isPresent())
                .ifPresent(instance -> {
                    BlueprintStore.get(level.getServer()).rename(instance.blueprintId(), name);
                    sync(player, menu, true);
                });
    }

    private static void selectProjection(ServerPlayer player, MasterConstructionTableMenu menu, int index) {
        // The index is resolved against a freshly built list, so it picks the entry the client
        // meant only while the list matches what was last synced.
        List<FabricMasterTableStatePayload.Entry> entries = entriesFor(player, menu);
        if (index < 0 || index >= entries.size()) {
            return;
        }
        menu.selectProjection(entries.get(index).projectionId());
        sync(player, menu, true);
    }

    private static void cancelProjection(ServerPlayer player, MasterConstructionTableMenu menu, int index) {
        List<FabricMasterTableStatePayload.Entry> entries = entriesFor(player, menu);
        if (index < 0 || index >= entries.size() || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        FabricMasterTableStatePayload.Entry entry = entries.get(index);
        // Rechecks the entry against the store, so a projection cancelled or moved since the list
        // was built is left alone.
        Optional<ProjectionInstance> instance = ProjectionStore.get(level.getServer()).find(entry.projectionId())
                .filter(value -> value.dimensionId().equals(level.dimension().identifier()))
                .filter(value -> menu.table()
                        .flatMap(table -> value.managerTable().filter(table.getBlockPos()::equals)).isPresent());
        if (instance.isEmpty()) {
            return;
        }
        // The projection is cancelled before the working blueprint is deleted, and deletion then
        // puts back the blocks that the working blueprint displaced.
        FabricProjectionService.cancelAndNotify(level.getServer(), entry.projectionId());
        if (entry.working()) {
            menu.table().ifPresent(table -> deleteWorkingBlueprint(level, table, entry.blueprintId()));
        }
        // Clears the selection only when it pointed at the cancelled projection, so the following
        // sync does not build detail for a projection that no longer exists.
        if (menu.selectedProjectionId().filter(entry.projectionId()::equals).isPresent()) {
            menu.selectProjection(null);
        }
        sync(player, menu, true);
    }

    /**
     * Undoes a working blueprint completely: displaced blocks are restored, the table's working
     * state is reset, blueprint items pointing at it are removed from the table, and both stores
     * drop it.
     */
    private static void deleteWorkingBlueprint(
            ServerLevel level,
            MasterConstructionTableBlockEntity table,
            UUID blueprintId
    ) {
        // Put back the blocks that the working blueprint displaced
        table.workingDisplaced().forEach((LongObjectBiConsumer<BlockState>) (position, state) ->
                level.setBlock(BlockPos.of(position), state, 3));
        // Cleared after restoring, so a later call has nothing left to put back.
        table.workingDisplaced().clear();
        table.setWorkingExcavated(new LongOpenHashSet());
        table.setWorkingBlueprint(null, null);
        // Every slot is scanned, so each copy of an item referencing this blueprint is removed,
        // not just the first.
        for (int slot = 0; slot < MasterConstructionTableBlockEntity.BLUEPRINT_SLOTS; slot++) {
            ItemStack stack = table.blueprintContainer().getItem(slot);
            BlueprintReference reference = stack.get(BlueprintContent.BLUEPRINT_REFERENCE);
            if (reference != null && blueprintId.equals(reference.blueprintId())) {
                table.blueprintContainer().setItem(slot, ItemStack.EMPTY);
            }
        }
        // Both the structure data and the metadata are removed, so no store keeps the blueprint's
        // id.
        BlueprintDataStore.get(level.getServer()).remove(blueprintId);
        BlueprintStore.get(level.getServer()).remove(blueprintId);
        table.setChanged();
    }

    /**
     * Unlike deleteWorkingBlueprint, the displaced blocks are not put back, so the built result
     * stays in the world; only the tracking, items and stored data are discarded.
     */
    static void completeWorkingBlueprint(
            ServerLevel level,
            MasterConstructionTableBlockEntity table,
            UUID blueprintId
    ) {
        // Does nothing unless the table's current working blueprint is this id, so a call for any
        // other blueprint leaves the table untouched.
        if (table.workingBlueprintId().filter(blueprintId::equals).isEmpty()) {
            return;
        }
        table.workingDisplaced().clear();
        table.setWorkingExcavated(new LongOpenHashSet());
        table.setWorkingBlueprint(null, null);
        for (int slot = 0; slot < MasterConstructionTableBlockEntity.BLUEPRINT_SLOTS; slot++) {
            ItemStack stack = table.blueprintContainer().getItem(slot);
            BlueprintReference reference = stack.get(BlueprintContent.BLUEPRINT_REFERENCE);
            if (reference != null && blueprintId.equals(reference.blueprintId())) {
                table.blueprintContainer().setItem(slot, ItemStack.EMPTY);
            }
        }
        BlueprintDataStore.get(level.getServer()).remove(blueprintId);
        BlueprintStore.get(level.getServer()).remove(blueprintId);
        table.setChanged();
    }

    private static void replaceMaterial(
            ServerPlayer player,
            MasterConstructionTableMenu menu,
            int sourceItemId,
            Identifier targetId
    ) {
        if (!(player.level() instanceof ServerLevel level) || menu.selectedProjectionId().isEmpty()) {
            return;
        }
        // The source comes from a numeric id and the target from an Identifier. An unknown target
        // falls back to air, which fails the BlockItem check below.
        Item source = BuiltInRegistries.ITEM.byId(sourceItemId);
        Item target = BuiltInRegistries.ITEM.get(targetId).map(Holder.Reference::value).orElse(Items.AIR);
        // Aborts if the source resolves to null or air, or if the target cannot be placed as a
        // block.
        if (source == null || source == Items.AIR || !(target instanceof BlockItem)) {
            return;
        }
        // Acts only on the selected projection, and only when it is in this dimension, is managed
        // by this table and still has structure data; the instance and structure are paired for
        // the replace call.
        ProjectionStore.get(level.getServer()).find(menu.selectedProjectionId().orElseThrow())
                .filter(instance -> instance.dimensionId().equals(level.dimension().identifier()))
                .filter(instance -> menu.table()
                        .flatMap(table -> instance.managerTable().filter(table.getBlockPos()::equals)).isPresent())
                .flatMap(instance -> BlueprintDataStore.get(level.getServer()).find(instance.blueprintId())
                        .map(structure -> Map.entry(instance, structure)))
                .ifPresent(pair -> {
                    // A false result tells the player the replacement needs a block; the menu is
                    // synced either way.
                    if (!FabricProjectionReplacementService.replace(
                            level.getServer(),
                            pair.getKey(),
                            pair.getValue(),
                            source,
                            target
                    )) {
                        player.sendSystemMessage(Component.translatable(
                                "message.mod_blueprint.construction.replace_requires_block"
                        ));
                    }
                    sync(player, menu, true);
                });
    }

    /**
     * Builds both payloads for the current state and sends each one that is forced, being sent for
     * the first time to this menu, or unequal to the last one sent.
     */
    private static void sync(
            ServerPlayer player,
            MasterConstructionTableMenu menu,
            boolean force
    ) {
        Optional<MasterConstructionTableBlockEntity> table = menu.table();
        if (table.isEmpty()) {
            return;
        }
        List<FabricMasterTableStatePayload.Entry> entries = entriesFor(player, menu);
        // A selection counts only if it is still in the current entry list; one that was cancelled
        // or fell past the 128-entry cap becomes null.
        UUID selection = menu.selectedProjectionId()
                .filter(id -> entries.stream().anyMatch(entry -> entry.projectionId().equals(id)))
                .orElse(null);
        // Writes the dropped selection back to the menu, so the server's state matches what the
        // client is about to receive.
        if (selection == null && menu.selectedProjectionId().isPresent()) {
            menu.selectProjection(null);
        }
        FabricMasterTableStatePayload state = new FabricMasterTableStatePayload(
                table.get().getBlockPos(),
                entries,
                selection
        );
        // With no selection the detail is an empty payload for the table position, so equal empty
        // payloads are not resent on every periodic sync.
        FabricMasterTableDetailPayload detail = selection == null
                ? FabricMasterTableDetailPayload.empty(table.get().getBlockPos())
                : detailFor(player, table.get(), selection);
        LastSentState previous = LAST_SENT.get(menu);
        if (force || previous == null || !previous.state().equals(state)) {
            FabricProjectionNetworking.send(player, state);
        }
        if (force || previous == null || !previous.detail().equals(detail)) {
            FabricProjectionNetworking.send(player, detail);
        }
        // Recorded even when nothing was sent, so the next comparison is against the current
        // payloads.
        LAST_SENT.put(menu, new LastSentState(state, detail));
    }

    /**
     * Returns an immutable list, empty when the player is not in a server level or the menu has no
     * table.
     */
    private static List<FabricMasterTableStatePayload.Entry> entriesFor(
            ServerPlayer player,
            MasterConstructionTableMenu menu
    ) {
        if (!(player.level() instanceof ServerLevel level) || menu.table().isEmpty()) {
            return List.of();
        }
        MasterConstructionTableBlockEntity table = menu.table().orElseThrow();
        MinecraftServer server = level.getServer();
        BlockPos tablePosition = table.getBlockPos();
        List<FabricMasterTableStatePayload.Entry> entries = new ArrayList<>();
        for (ProjectionInstance instance : ProjectionStore.get(server).active()) {
            if (!instance.dimensionId().equals(level.dimension().identifier())
                    || instance.managerTable().filter(tablePosition::equals).isEmpty()) {
                continue;
            }
            // Projections whose blueprint has no metadata are shown under the translated auto-name
            // message instead.
            String name = BlueprintStore.get(server).find(instance.blueprintId())
                    .map(metadata -> metadata.name())
                    .orElseGet(() -> Component.translatable(
                            "message.mod_blueprint.build_mode.auto_name"
                    ).getString());
            // An entry is working when its blueprint id equals the table's working blueprint id;
            // false when the table has none.
            boolean working = table.workingBlueprintId().map(instance.blueprintId()::equals).orElse(false);
            entries.add(new FabricMasterTableStatePayload.Entry(
                    instance.projectionId(),
                    instance.blueprintId(),
                    name,
                    instance.anchor(),
                    working
            ));
        }
        // Reversing the boolean order puts working entries first, then names in alphabetical
        // order, then projection id strings to break ties. A working "Zeta" comes before a
        // non-working "Alpha", and two entries both named "Hut" are ordered by id.
        entries.sort(
                Comparator.comparing(FabricMasterTableStatePayload.Entry::working).reversed()
                        .thenComparing(FabricMasterTableStatePayload.Entry::name)
                        .thenComparing(entry -> entry.projectionId().toString())
        );
        // Capped at the first 128 sorted entries, which is why a selection beyond that point is
        // dropped by sync.
        return entries.size() <= 128
                ? List.copyOf(entries)
                : List.copyOf(entries.subList(0, 128));
    }

    private static FabricMasterTableDetailPayload detailFor(
            ServerPlayer player,
            MasterConstructionTableBlockEntity table,
            UUID projectionId
    ) {
        // Each early return gives an empty detail for the table, so the client still gets a
        // payload tied to this table's position.
        if (!(player.level() instanceof ServerLevel level)) {
            return FabricMasterTableDetailPayload.empty(table.getBlockPos());
        }
        MinecraftServer server = level.getServer();
        Optional<ProjectionInstance> instance = ProjectionStore.get(server).find(projectionId)
                .filter(value -> value.dimensionId().equals(level.dimension().identifier()))
                .filter(value -> value.managerTable().filter(table.getBlockPos()::equals).isPresent());
        if (instance.isEmpty()) {
            return FabricMasterTableDetailPayload.empty(table.getBlockPos());
        }
        Optional<BlueprintStructure> structure = BlueprintDataStore.get(server).find(instance.get().blueprintId());
        Optional<BlueprintMetadata> metadata = BlueprintStore.get(server).find(instance.get().blueprintId());
        if (structure.isEmpty() || metadata.isEmpty()) {
            return FabricMasterTableDetailPayload.empty(table.getBlockPos());
        }
        boolean truncated = false;
        Map<Item, Integer> available = containerCounts(table);
        // A creative player outside build mode gets -1 as the available count for every material
        // instead of the container's contents.
        boolean unlimited = player.gameMode.getGameModeForPlayer() == GameType.CREATIVE
                && !FabricBuildModeService.isInBuildMode(player.getUUID());
        // Remaining materials are measured against the world at the projection's anchor and
        // transform, with each state passed through the projection's material replacements first.
        Map<Item, Integer> remaining = BlueprintBuildPlan.remainingMaterials(
                structure.get(),
                level,
                instance.get().anchor(),
                instance.get().transform(),
                state -> FabricProjectionReplacementService.effectiveState(instance.get(), state)
        );
        List<FabricMasterTableDetailPayload.MaterialEntry> materials = new ArrayList<>();
        for (Map.Entry<Item, Integer> entry : remaining.entrySet()) {
            if (entry.getKey() == Items.AIR) {
                continue;
            }
            // The limit is checked before adding, so at most 1024 materials are kept and truncated
            // is set when more remain.
            if (materials.size() == 1024) {
                truncated = true;
                break;
            }
            materials.add(new FabricMasterTableDetailPayload.MaterialEntry(
                    BuiltInRegistries.ITEM.getKey(entry.getKey()),
                    entry.getValue(),
                    unlimited ? -1 : ConstructionMaterials.compatibleCount(available, entry.getKey())
            ));
        }
        // Sorted by the item id's string, so "minecraft:dirt" comes before "minecraft:stone".
        materials.sort(Comparator.comparing(material -> material.item().toString()));
        List<FabricMasterTableDetailPayload.SnapshotBlock> blocks = new ArrayList<>();
        for (BlueprintBlock block : structure.get().blocks()) {
            if (block.state().isAir()) {
                continue;
            }
            // At most 8192 non-air blocks are sent; each is its relative position packed into one
            // value plus the block state's numeric id.
            if (blocks.size() == 8192) {
                truncated = true;
                break;
            }
            BlockPos position = block.relativePosition();
            blocks.add(new FabricMasterTableDetailPayload.SnapshotBlock(
                    FabricMasterTableDetailPayload.SnapshotBlock.pack(position.getX(), position.getY(), position.getZ()),
                    Block.getId(block.state())
            ));
        }
        List<FabricMasterTableDetailPayload.SnapshotEntity> entities = new ArrayList<>();
        for (BlueprintEntity entity : structure.get().entities()) {
            // The cap counts only the entities added so far, so entities that are skipped because
            // their material is air do not use up any of the 128 places.
            if (entities.size() == 128) {
                truncated = true;
                break;
            }
            Item item = BlueprintBuildPlan.entityMaterial(entity);
            if (item != Items.AIR) {
                entities.add(new FabricMasterTableDetailPayload.SnapshotEntity(
                        BuiltInRegistries.ITEM.getKey(item),
                        (float) entity.x(),
                        (float) entity.y(),
                        (float) entity.z()
                ));
            }
        }
        WorkspaceSize size = structure.get().size();
        // The true flag sets this apart from the empty detail payloads returned above; truncated
        // reports whether any of the three lists was cut short.
        return new FabricMasterTableDetailPayload(
                table.getBlockPos(),
                true,
                instance.get().projectionId(),
                metadata.get().name(),
                size.width(),
                size.height(),
                size.length(),
                materials,
                blocks,
                entities,
                truncated
        );
    }

    /**
     * Sums stack counts per item over every slot, so stacks of 64 and 32 stone give stone 96;
     * empty slots add nothing.
     */
    private static Map<Item, Integer> containerCounts(Container container) {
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
     * Pairs the last state and detail payloads sent for a menu, compared with equals to decide
     * whether to resend.
     */
    private record LastSentState(
            FabricMasterTableStatePayload state,
            FabricMasterTableDetailPayload detail
    ) {
    }
}
