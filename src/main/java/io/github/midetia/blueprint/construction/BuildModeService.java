/*
 * Runs a shared, server-side build mode around a master construction table. Players in it become
 * invisible, glowing creative builders confined to the table's cuboid region, and when the last of
 * them leaves, their edits become a stored blueprint. Two static maps hold the state: one
 * Participant per player (inventory snapshot, previous game mode, entry position) and one
 * SharedSession per table location, shared by up to MAX_COLLABORATORS players. The first enter
 * creates the session, writes the table's working blueprint back into the world and re-digs saved
 * excavations. Event listeners then log each place and break into the session's position sets and
 * maps, and a tick handler clamps members inside the region. exit restores the player; the final
 * exit captures blocks, entities and removals, clears written cells, restores broken originals,
 * saves excavation state on the table and starts a projection.
 */
package io.github.midetia.blueprint.construction;

import io.github.midetia.blueprint.content.block.BuildingChestBlock;
import io.github.midetia.blueprint.content.block.MasterConstructionTableBlock;
import io.github.midetia.blueprint.content.block.entity.MasterConstructionTableBlockEntity;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntitySnapshots;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintRemoval;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.InventorySnapshot;
import io.github.midetia.blueprint.data.blueprint.WorkspaceArea;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.network.construction.BuildModeStatePayload;
import io.github.midetia.blueprint.projection.ProjectionMatchService;
import io.github.midetia.blueprint.projection.ProjectionService;
import io.github.midetia.blueprint.workspace.BlueprintDimensions;
import io.github.midetia.blueprint.workspace.WorkspaceService;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * All state sits in static maps not tied to any one level; the group key carries the dimension, so
 * tables at the same coordinates in different dimensions get separate sessions.
 */
public final class BuildModeService {
    /**
     * enter refuses a player once an existing session already has this many members, so a session
     * holds at most ten players.
     */
    public static final int MAX_COLLABORATORS = 10;

    /**
     * Keyed by player UUID; having an entry here is what isInBuildMode and every event listener
     * check.
     */
    private static final Map<UUID, Participant> PARTICIPANTS = new HashMap<>();
    /**
     * Keyed by dimension plus table position; an entry lives from the first member's enter until
     * the last member's exit removes it.
     */
    private static final Map<GlobalPos, SharedSession> GROUPS = new HashMap<>();

    private BuildModeService() {
    }

    /**
     * Nothing in this class reacts to the game until this has been called once. On logout the
     * player is exited without the teleport back to the entry position.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(BuildModeService::onServerTick);
        NeoForge.EVENT_BUS.addListener(BuildModeService::onAttackEntity);
        NeoForge.EVENT_BUS.addListener(BuildModeService::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(BuildModeService::onBlockPlace);
        NeoForge.EVENT_BUS.addListener(BuildModeService::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(BuildModeService::onItemToss);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                exit(player, false);
            }
        });
    }

    public static boolean isInBuildMode(UUID playerId) {
        return PARTICIPANTS.containsKey(playerId);
    }

    /**
     * Matches participants by both dimension and table position. They are gathered into a list
     * first because exit removes entries from PARTICIPANTS, and removing during the entrySet loop
     * would throw ConcurrentModificationException. A participant who is not online is skipped and
     * keeps its entry.
     */
    public static void onMasterTableRemoved(ServerLevel level, BlockPos tablePos) {
        List<ServerPlayer> toExit = new ArrayList<>();
        for (var entry : PARTICIPANTS.entrySet()) {
            if (entry.getValue().groupKey().dimension().equals(level.dimension())
                    && entry.getValue().groupKey().pos().equals(tablePos)) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    toExit.add(player);
                }
            }
        }
        // The one-argument exit is used, so each player is also teleported back to where they
        // entered.
        toExit.forEach(BuildModeService::exit);
    }

    /**
     * Does nothing if the player is already a participant or is not in a ServerLevel; a player can
     * belong to only one session at a time.
     */
    public static void enter(ServerPlayer player, MasterConstructionTableBlockEntity table) {
        if (PARTICIPANTS.containsKey(player.getUUID()) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        // The position becomes part of the GlobalPos key, so an immutable copy is taken.
        BlockPos tablePos = table.getBlockPos().immutable();
        // The player must stand inside the region, checked axis by axis: with the table at x=100
        // and radiusX 5, a player at x=106 is refused while x=105 is accepted.
        if (!insideRegion(table, tablePos, player.blockPosition())) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.build_mode.too_far"));
            return;
        }
        GlobalPos groupKey = GlobalPos.of(level.dimension(), tablePos);
        SharedSession session = GROUPS.get(groupKey);
        // The capacity check only applies to a session that already exists; a new session starts
        // with this player as its only member.
        if (session != null && session.members().size() >= MAX_COLLABORATORS) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.build_mode.full"));
            return;
        }
        // Only the first member builds the session and becomes its owner, whose id is later used
        // when a new blueprint is created on the final exit.
        if (session == null) {
            // Entities in the region are recorded before the working blueprint is materialized, so
            // entities restored from the blueprint are not in this set and are captured again on
            // exit.
            session = new SharedSession(groupKey, table.radiusX(), table.radiusY(), table.radiusZ(), player.getUUID(),
                    initialDecorationEntities(level, table));
            GROUPS.put(groupKey, session);
            // 恢复主构建台上保存的遗留挖掘/位移记录。
            session.excavated().addAll(table.workingExcavated());
            // Saved displacements are restored alongside the excavations so that breaking a block
            // placed over displaced terrain can still bring that terrain back.
            session.displaced().putAll(table.workingDisplaced());
            // Materializing has to come before re-excavation, because re-excavation skips cells
            // that materializing has just claimed.
            materializeWorkingBlueprint(player, level, table, session);
            // The flag is only set when materializing recorded something. exit uses it to write an
            // empty structure if every trace of the blueprint was removed during the session.
            if (!session.materialized().isEmpty() || !session.suppressed().isEmpty()
                    || !session.materializedEntityIds().isEmpty() || !session.removedBlueprintBlocks().isEmpty()) {
                session.setHadWorkingBlueprint(true);
            }
            reexcavateAfterMaterialize(level, session);
        }
        // The snapshot is taken before the switch to creative, so exit gives back the survival
        // inventory and the earlier game mode.
        Participant participant = new Participant(groupKey, InventorySnapshot.capture(player.getInventory()),
                player.gameMode.getGameModeForPlayer(), player.blockPosition().immutable());
        session.members().add(player.getUUID());
        PARTICIPANTS.put(player.getUUID(), participant);
        player.setGameMode(GameType.CREATIVE);
        player.setInvisible(true);
        player.setGlowingTag(true);
        // The payload's Y range is the region clamped to the level's build limits: with the table
        // at y=70 and radiusY 10 it is 60 to 80, unless a limit is closer. No markers are sent on
        // entry.
        PacketDistributor.sendToPlayer(player, new BuildModeStatePayload(true, tablePos, table.radiusX(),
                table.radiusZ(), Math.max(level.getMinY(), tablePos.getY() - table.radiusY()),
                Math.min(level.getMaxY(), tablePos.getY() + table.radiusY()), List.of(), List.of()));
        player.sendSystemMessage(Component.translatable("message.mod_blueprint.build_mode.entered"));
    }

    /**
     * 把主构建台的工作蓝图重新落回世界：空位写入方块，已有相同方块的格只登记，
     * 已有不同方块的格记为被压制；同时登记蓝图中的移除记录并恢复蓝图实体。
     */
    private static void materializeWorkingBlueprint(
            ServerPlayer player,
            ServerLevel level,
            MasterConstructionTableBlockEntity table,
            SharedSession session
    ) {
        // Needs both a working blueprint id and an anchor; without either, or without a stored
        // structure, the session starts with no materialized state.
        if (table.workingBlueprintId().isEmpty() || table.workingAnchor() == null) {
            return;
        }
        var server = level.getServer();
        var structureOpt = BlueprintDataStore.get(server).find(table.workingBlueprintId().get());
        if (structureOpt.isEmpty()) {
            return;
        }
        var structure = structureOpt.get();
        if (structure.blocks().isEmpty() && structure.entities().isEmpty() && structure.removals().isEmpty()) {
            return;
        }
        // 先取消该工作蓝图正在运行的投影。
        var workingProjectionId = ProjectionStore.get(server)
                .active()
                .stream()
                .filter(instance -> instance.blueprintId().equals(table.workingBlueprintId().get()))
                .findFirst()
                .map(ProjectionInstance::projectionId);
        // The cancel happens before any block is written.
        workingProjectionId.ifPresent(id -> ProjectionService.cancelAndNotify(server, id));

        List<BlockPos> materializedPositions = new ArrayList<>();
        // Air entries in the structure are skipped, so they never overwrite or claim a cell.
        for (var block : structure.blocks()) {
            if (block.state().isAir()) {
                continue;
            }
            BlockPos world = table.workingAnchor().offset(block.relativePosition());
            BlockState actual = level.getBlockState(world);
            if (actual.isAir()) {
                // The placement flags differ from UPDATE_ALL; neighbour notification and client
                // sync for these cells are done in the loop below, once every block has been
                // written.
                level.setBlock(world, block.state(), 260);
                // A materialized cell is cleared on the final exit, and breaking it counts as
                // removing a blueprint block.
                session.materialized().add(world.asLong());
                materializedPositions.add(world.immutable());
            } else if (actual.equals(block.state())) {
                // 世界中已是相同方块：登记为已物质化，但退出时不清除。
                session.materialized().add(world.asLong());
                session.materializedMatched().add(world.asLong());
            } else {
                // The differing world block is left in place. The blueprint's state is kept so
                // that the final exit writes the blueprint state for this cell into the structure,
                // not the world block, and leaves the world block standing.
                session.suppressed().put(world.asLong(), block.state());
            }
        }
        // 对新写入的方块通知邻居并同步到客户端。
        for (BlockPos position : materializedPositions) {
            BlockState state = level.getBlockState(position);
            level.updateNeighboursOnBlockSet(position, state);
            level.sendBlockUpdated(position, state, state, Block.UPDATE_CLIENTS);
        }
        // Removal records are converted from anchor-relative to absolute keys, so exit can turn
        // them back into relative removals against a possibly new anchor.
        for (var removal : structure.removals()) {
            session.removedBlueprintBlocks().put(
                    table.workingAnchor().offset(removal.relativePosition()).asLong(),
                    removal.expectedState()
            );
        }
        // 恢复蓝图中的实体并记录其 UUID。
        for (var entity : structure.entities()) {
            // Only entities that were actually restored have their UUID recorded.
            BlueprintEntitySnapshots.restore(level, entity, table.workingAnchor())
                    .ifPresent(restored -> session.materializedEntityIds().add(restored.getUUID()));
        }
    }

    /**
     * Returns the ids of the supported entities in the region at the time the session is created.
     * exit filters these out, so only entities that arrived later are captured.
     */
    private static Set<UUID> initialDecorationEntities(ServerLevel level, MasterConstructionTableBlockEntity table) {
        // The upper corner gets +1 because a block fills its whole cell: with the table at x=10
        // and radiusX 2 the box spans 8.0 to 13.0, covering blocks 8 to 12.
        AABB bounds = new AABB(
                table.getBlockPos().getX() - table.radiusX(),
                table.getBlockPos().getY() - table.radiusY(),
                table.getBlockPos().getZ() - table.radiusZ(),
                table.getBlockPos().getX() + table.radiusX() + 1,
                table.getBlockPos().getY() + table.radiusY() + 1,
                table.getBlockPos().getZ() + table.radiusZ() + 1
        );
        Set<UUID> ids = new HashSet<>();
        BlueprintEntitySnapshots.findSupported(level, bounds).forEach(entity -> ids.add(entity.getUUID()));
        return ids;
    }

    /**
     * 对区域内未被物质化的遗留挖掘位置重新挖除方块，并记录原状态以便退出时恢复。
     */
    private static void reexcavateAfterMaterialize(ServerLevel level, SharedSession session) {
        // Walks the excavation keys restored from the table. Skipped keys stay in the set, so they
        // are saved back to the table again on exit.
        for (var iter = session.excavated().iterator(); iter.hasNext(); ) {
            long key = iter.nextLong();
            BlockPos pos = BlockPos.of(key);
            // A cell now holding a materialized blueprint block keeps that block instead of being
            // dug out again.
            if (!insideRegion(session, pos) || session.materialized().contains(key)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            // putIfAbsent keeps the first recorded original, which is the state written back on
            // the final exit.
            session.broken().putIfAbsent(key, state);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Every participant is stopped from attacking entities.
     */
    private static void onAttackEntity(AttackEntityEvent event) {
        if (isInBuildMode(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }

    /**
     * For participants, cancels right-clicks on any block that offers a menu, except the table
     * itself and building chests; blocks without a menu are left to their normal behaviour.
     */
    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !PARTICIPANTS.containsKey(player.getUUID())) {
            return;
        }
        // 潜行时不拦截，保留原本的交互。
        if (player.isSecondaryUseActive()) {
            return;
        }
        BlockState state = player.level().getBlockState(event.getPos());
        if (state.getBlock() instanceof MasterConstructionTableBlock
                || state.getBlock() instanceof BuildingChestBlock) {
            return;
        }
        if (state.getMenuProvider(player.level(), event.getPos()) != null) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    /**
     * A placement by a participant is cancelled as a whole if any affected cell lies outside the
     * region.
     */
    private static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SharedSession session = sharedSession(player.getUUID());
        if (session == null) {
            return;
        }
        // Multi-block placements report each affected cell through the replaced snapshots, so all
        // of them are checked and recorded.
        List<BlockPos> positions = event instanceof BlockEvent.EntityMultiPlaceEvent multiple
                ? multiple.getReplacedBlockSnapshots().stream().map(BlockSnapshot::getPos).toList()
                : List.of(event.getPos());
        if (positions.stream().anyMatch(candidatePos -> !insideRegion(session, candidatePos))) {
            event.setCanceled(true);
            return;
        }
        // A placement cancels any pending removal, excavation or held-back blueprint block at the
        // cell; a broken original
        // that is not air is moved to displaced, so exit can report the cell and a later break can
        // still restore it.
        for (BlockPos position : positions) {
            long key = position.asLong();
            session.removedBlueprintBlocks().remove(key);
            session.suppressed().remove(key);
            session.excavated().remove(key);
            BlockState original = session.broken().remove(key);
            if (original != null && !original.isAir()) {
                session.displaced().put(key, original); // 被新方块替换的原方块记为位移。
            }
            // Every placed cell is recorded, whether or not it had a pending record, so exit
            // includes it in the working set.
            session.placed().add(key);
        }
    }

    /**
     * Breaks by participants outside the region are cancelled; inside the region, the break is
     * sorted into one of three cases by what the cell held.
     */
    private static void onBlockBreak(BreakBlockEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        SharedSession session = sharedSession(player.getUUID());
        if (session == null) {
            return;
        }
        if (!insideRegion(session, event.getPos())) {
            event.setCanceled(true);
            return;
        }
        long key = event.getPos().asLong();
        // A block placed during this session leaves no trace when broken, because it was never
        // part of the world or the blueprint; terrain it displaced is excavated again and returns
        // on exit.
        if (session.placed().remove(key)) {
            excavateDisplaced(session, key);
            return;
        }
        // Breaking a materialized block always records a blueprint removal with the broken state,
        // so the saved blueprint notes that the block is gone.
        if (session.materialized().remove(key)) {
            // A matched cell already held this block before the session, so it is also logged as
            // an excavation and will be put back on the final exit.
            if (session.materializedMatched().remove(key)) {
                // 该格方块在进入前已存在：记为挖掘，退出时恢复。
                session.excavated().add(key);
                session.broken().putIfAbsent(key, event.getState());
            }
            session.removedBlueprintBlocks().put(key, event.getState());
            // If this cell had been displaced, the original terrain becomes an excavation that is
            // restored on exit.
            excavateDisplaced(session, key);
            return;
        }
        // Plain terrain: the first break records the original state. A later break at the same
        // cell keeps that first state because of putIfAbsent.
        session.excavated().add(key);
        session.broken().putIfAbsent(key, event.getState());
    }

    /**
     * Called after a placed or materialized block is broken. It turns a displacement at that cell
     * back into a pending excavation, or does nothing if the cell was not displaced.
     */
    private static void excavateDisplaced(SharedSession session, long key) {
        BlockState displacedOriginal = session.displaced().remove(key);
        if (displacedOriginal != null) {
            // 该格原先被位移：改记为挖掘，退出时恢复原方块。
            session.excavated().add(key);
            session.broken().putIfAbsent(key, displacedOriginal);
        }
    }

    /**
     * 构建模式期间禁止丢弃物品。
     */
    private static void onItemToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && PARTICIPANTS.containsKey(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs after each server tick and pulls every online participant back inside their session's
     * region; offline participants and those without a session are skipped.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        for (var entry : PARTICIPANTS.entrySet()) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                continue;
            }
            SharedSession session = GROUPS.get(entry.getValue().groupKey());
            if (session == null) {
                continue;
            }
            // Horizontal bounds add 0.3 below and 1.3 above the block edges: with the table at
            // x=100 and radiusX 5, X is held between 94.7 and 106.3.
            double minX = session.tablePos().getX() - session.radiusX() - 0.3;
            double maxX = session.tablePos().getX() + session.radiusX() + 1.3;
            double minZ = session.tablePos().getZ() - session.radiusZ() - 0.3;
            double maxZ = session.tablePos().getZ() + session.radiusZ() + 1.3;
            // Vertically the feet may not drop below the lowest block layer, and may rise to one
            // block above the top of the highest layer (table y + radiusY + 2).
            double minY = session.tablePos().getY() - session.radiusY();
            double maxY = session.tablePos().getY() + session.radiusY() + 2.0;
            double x = Mth.clamp(player.getX(), minX, maxX);
            double y = Mth.clamp(player.getY(), minY, maxY);
            double z = Mth.clamp(player.getZ(), minZ, maxZ);
            // Players are teleported only when clamping changed a coordinate, and fall distance is
            // reset so the correction does not cause fall damage.
            if (x != player.getX() || y != player.getY() || z != player.getZ()) {
                player.connection.teleport(x, y, z, player.getYRot(), player.getXRot());
                player.resetFallDistance();
            }
        }
    }

    /**
     * Inclusive per-axis distance check against the table's radii. enter uses it before any
     * session exists.
     */
    private static boolean insideRegion(MasterConstructionTableBlockEntity table, BlockPos tablePos, BlockPos pos) {
        return Math.abs(pos.getX() - tablePos.getX()) <= table.radiusX()
                && Math.abs(pos.getZ() - tablePos.getZ()) <= table.radiusZ()
                && Math.abs(pos.getY() - tablePos.getY()) <= table.radiusY();
    }

    /**
     * The same inclusive check against the radii copied into the session when it was created.
     */
    private static boolean insideRegion(SharedSession session, BlockPos pos) {
        return Math.abs(pos.getX() - session.tablePos().getX()) <= session.radiusX()
                && Math.abs(pos.getZ() - session.tablePos().getZ()) <= session.radiusZ()
                && Math.abs(pos.getY() - session.tablePos().getY()) <= session.radiusY();
    }

    /**
     * Returns null when the player is not a participant.
     */
    private static SharedSession sharedSession(UUID playerId) {
        Participant participant = PARTICIPANTS.get(playerId);
        return participant == null ? null : GROUPS.get(participant.groupKey());
    }

    /**
     * Exits and teleports the player back to the position saved on entry.
     */
    public static void exit(ServerPlayer player) {
        exit(player, true);
    }

    /**
     * The participant is removed first, so a repeated call for the same player returns
     * immediately.
     */
    private static void exit(ServerPlayer player, boolean returnToEntry) {
        Participant participant = PARTICIPANTS.remove(player.getUUID());
        if (participant == null) {
            return;
        }
        var server = player.level().getServer();
        SharedSession session = GROUPS.get(participant.groupKey());
        ServerLevel level = server.getLevel(participant.groupKey().dimension());
        // Without a session or a loaded level, only the player's own state is restored; no world
        // changes are captured or undone.
        if (session == null || level == null) {
            restoreParticipant(player, participant, returnToEntry);
            return;
        }
        session.members().remove(player.getUUID());
        // Runs for every leaving member, before the final-member check, while the player still
        // holds the items gained during the session.
        returnGeneratedBlueprints(player, level, session, participant);
        // While other members remain, the world edits stay in place and stay tracked by the
        // session; only this player is restored and sent an exit payload with no markers.
        if (!session.members().isEmpty()) {
            restoreParticipant(player, participant, returnToEntry);
            removeTableDuplicateBlueprints(player, level, session.tablePos());
            PacketDistributor.sendToPlayer(player, new BuildModeStatePayload(false, session.tablePos(), 0, 0, 0, 0,
                    List.of(), List.of()));
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.build_mode.left_shared",
                    session.members().size()));
            return;
        }
        // From here on this player was the last member, and the session is dropped from GROUPS
        // before its state is turned into a blueprint.
        GROUPS.remove(participant.groupKey());
        // The cells that may hold blueprint content are the union of materialized, placed and
        // suppressed cells.
        LongOpenHashSet workingSet = new LongOpenHashSet(session.materialized());
        workingSet.addAll(session.placed());
        workingSet.addAll(session.suppressed().keySet());
        AABB regionBounds = new AABB(
                session.tablePos().getX() - session.radiusX(),
                session.tablePos().getY() - session.radiusY(),
                session.tablePos().getZ() - session.radiusZ(),
                session.tablePos().getX() + session.radiusX() + 1,
                session.tablePos().getY() + session.radiusY() + 1,
                session.tablePos().getZ() + session.radiusZ() + 1
        );
        // Only entities that were not in the region when the session started are captured; this
        // includes entities restored from the working blueprint.
        List<Entity> entities = BlueprintEntitySnapshots.findSupported(level, regionBounds).stream()
                .filter(candidate -> !session.initialEntityIds().contains(candidate.getUUID()))
                .toList();
        int captured = 0;
        // A blueprint that was materialized and then fully removed is overwritten with an empty
        // 1x1x1 structure, so nothing of it is materialized on the next entry.
        if (workingSet.isEmpty() && entities.isEmpty() && session.removedBlueprintBlocks().isEmpty()
                && session.hadWorkingBlueprint()
                && level.getBlockEntity(session.tablePos()) instanceof MasterConstructionTableBlockEntity table
                && table.workingBlueprintId().isPresent()) {
            // 工作蓝图的内容已被全部移除：写入空结构。
            BlueprintDataStore.get(server).put(new BlueprintStructure(
                    table.workingBlueprintId().get(), new WorkspaceSize(1, 1, 1), List.of()));
        }
        // Bounds start at opposite extremes and are widened by every non-air cell, every captured
        // entity's block and every removal.
        if (!workingSet.isEmpty() || !entities.isEmpty() || !session.removedBlueprintBlocks().isEmpty()) {
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            List<BlueprintBlock> blocks = new ArrayList<>();
            List<BlockPos> worldPositions = new ArrayList<>();
            for (var iterator = workingSet.iterator(); iterator.hasNext(); ) {
                long key = iterator.nextLong();
                BlockPos pos = BlockPos.of(key);
                // A suppressed cell holds a different block in the world, so the blueprint's own
                // state decides whether the cell counts.
                BlockState state = session.suppressed().containsKey(key)
                        ? session.suppressed().get(key)
                        : level.getBlockState(pos);
                if (state.isAir()) {
                    continue;
                }
                worldPositions.add(pos.immutable());
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            // Only non-air block cells count toward the captured number shown in the exit message;
            // entities and removals do not.
            captured = worldPositions.size();
            for (Entity entity : entities) {
                BlockPos pos = entity.blockPosition();
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            for (var removal : session.removedBlueprintBlocks().long2ObjectEntrySet()) {
                BlockPos pos = BlockPos.of(removal.getLongKey());
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            // Every tracked cell turned out to be air and there is nothing else to save, so the
            // working blueprint, if any, is replaced by an empty structure. Unlike the earlier
            // case this does not depend on hadWorkingBlueprint.
            if (captured == 0 && entities.isEmpty()
                    && session.removedBlueprintBlocks().isEmpty()) {
                if (level.getBlockEntity(session.tablePos()) instanceof MasterConstructionTableBlockEntity workingTable
                        && workingTable.workingBlueprintId().isPresent()) {
                    BlueprintDataStore.get(server).put(new BlueprintStructure(
                            workingTable.workingBlueprintId().get(), new WorkspaceSize(1, 1, 1), List.of()));
                }
            } else {
                // The anchor is the minimum corner, so every relative position is non-negative.
                // Cells spanning (10,64,20) to (12,66,25) give anchor (10,64,20) and size
                // arguments 3, 6, 3 in the constructor's x, z, y order.
                WorkspaceSize size = new WorkspaceSize(maxX - minX + 1, maxZ - minZ + 1, maxY - minY + 1);
                BlockPos anchor = new BlockPos(minX, minY, minZ);
                for (int i = 0; i < worldPositions.size(); i++) {
                    BlockPos pos = worldPositions.get(i);
                    long key = pos.asLong();
                    // The state is chosen the same way as in the bounds loop, so the saved block
                    // matches what was counted.
                    BlockState state = session.suppressed().containsKey(key)
                            ? session.suppressed().get(key)
                            : level.getBlockState(pos);
                    blocks.add(new BlueprintBlock(pos.subtract(anchor), state));
                }
                List<BlueprintEntity> entitySnapshots = entities.stream()
                        .map(entityToCapture -> BlueprintEntitySnapshots.capture(entityToCapture, anchor))
                        .toList();
                List<BlueprintRemoval> removals = new ArrayList<>();
                for (var removal : session.removedBlueprintBlocks().long2ObjectEntrySet()) {
                    BlockPos position = BlockPos.of(removal.getLongKey());
                    removals.add(new BlueprintRemoval(position.subtract(anchor), removal.getValue()));
                }
                String name = Component.translatable("message.mod_blueprint.build_mode.auto_name").getString();
                var tableOpt = level.getBlockEntity(session.tablePos()) instanceof MasterConstructionTableBlockEntity t
                        ? Optional.of(t) : Optional.<MasterConstructionTableBlockEntity>empty();
                UUID blueprintId;
                // The table's working blueprint id is reused only if its structure still exists.
                // Otherwise a new workspace is allocated and prepared, blueprint metadata is
                // created for the session owner, and a new blueprint item is handed out.
                if (tableOpt.isPresent() && tableOpt.get().workingBlueprintId().isPresent()
                        && BlueprintDataStore.get(server).find(tableOpt.get().workingBlueprintId().get()).isPresent()) {
                    blueprintId = tableOpt.get().workingBlueprintId().get();
                } else {
                    WorkspaceArea workspace = WorkspaceSessionStore.get(server).allocate(size);
                    ServerLevel workspaceLevel = server.getLevel(BlueprintDimensions.WORKSPACE_LEVEL);
                    if (workspaceLevel != null) {
                        // Preparing the workspace is skipped when the workspace dimension is not
                        // loaded; the metadata is still created.
                        WorkspaceService.prepareNewWorkspace(workspaceLevel, workspace);
                    }
                    BlueprintMetadata metadata = BlueprintStore.get(server).create(session.ownerId(), name, workspace);
                    blueprintId = metadata.id();
                    ItemStack item = BlueprintItemFactory.create(blueprintId, name);
                    if (tableOpt.isPresent()) {
                        boolean inserted = false;
                        // Every table container slot is scanned for a free one; if
                        // none is free the item goes to the inventory, and if that is full it is
                        // dropped.
                        for (int i = 0; i < MasterConstructionTableBlockEntity.BLUEPRINT_SLOTS; i++) {
                            if (tableOpt.get().blueprintContainer().getItem(i).isEmpty()) {
                                tableOpt.get().blueprintContainer().setItem(i, item);
                                inserted = true;
                                break;
                            }
                        }
                        if (!inserted && !player.getInventory().add(item)) {
                            player.drop(item, false);
                        }
                    } else if (!player.getInventory().add(item)) {
                        player.drop(item, false);
                    }
                }
                // The structure is stored with its world anchor, and the table is pointed at it,
                // so the next enter writes it back at the same place.
                BlueprintDataStore.get(server).put(new BlueprintStructure(
                        blueprintId, size, blocks, entitySnapshots, removals, Optional.of(anchor)));
                tableOpt.ifPresent(tableEntity -> tableEntity.setWorkingBlueprint(blueprintId, anchor));
                // Cells whose world block was not written by this session are left alone:
                // suppressed cells hold a different block, and matched cells held the block before
                // entry. Placed and newly written cells are cleared to air.
                for (var iterator = workingSet.iterator(); iterator.hasNext(); ) {
                    long key = iterator.nextLong();
                    if (!session.suppressed().containsKey(key) && !session.materializedMatched().contains(key)) {
                        level.setBlock(BlockPos.of(key), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
                // Captured entities are removed from the world, since the blueprint now holds
                // them.
                entities.forEach(Entity::discard);
                // The new projection uses the identity transform at the captured anchor, so it
                // lines up with the cells just cleared.
                ProjectionService.activateFromMasterTable(server, player.getUUID(), blueprintId,
                        level.dimension().identifier(), anchor, ProjectionTransform.IDENTITY, session.tablePos());
                for (var iterator = workingSet.iterator(); iterator.hasNext(); ) {
                    ProjectionMatchService.notifyBlockChanged(level, BlockPos.of(iterator.nextLong()));
                }
            }
        }
        // Excavations and displacements are stored on the table, so the next enter re-digs the
        // excavations and keeps the displacements.
        if (level.getBlockEntity(session.tablePos()) instanceof MasterConstructionTableBlockEntity workingTable) {
            workingTable.setWorkingExcavated(session.excavated());
            workingTable.setWorkingDisplaced(session.displaced());
        }
        // Every broken original is written back, so terrain dug during the session returns; the
        // key stays in the map and is still reported as a marker below.
        for (var iterator = session.broken().long2ObjectEntrySet().iterator(); iterator.hasNext(); ) {
            var brokenEntry = iterator.next();
            BlockPos pos = BlockPos.of(brokenEntry.getLongKey());
            level.setBlock(pos, brokenEntry.getValue(), Block.UPDATE_ALL);
            ProjectionMatchService.notifyBlockChanged(level, pos);
        }
        // The player's state is restored only after the world has been finalized, so any new
        // blueprint item given above sits in the pre-restore inventory.
        restoreParticipant(player, participant, returnToEntry);
        removeTableDuplicateBlueprints(player, level, session.tablePos());
        // The client is told which cells were restored from breaks and which are still displaced,
        // along with a zero-sized region.
        List<BlockPos> excavatedMarkers = new ArrayList<>();
        session.broken().keySet().longIterator().forEachRemaining(brokenKey -> excavatedMarkers.add(BlockPos.of(brokenKey)));
        List<BlockPos> displacedMarkers = new ArrayList<>();
        session.displaced().keySet().longIterator().forEachRemaining(displacedKey -> displacedMarkers.add(BlockPos.of(displacedKey)));
        PacketDistributor.sendToPlayer(player, new BuildModeStatePayload(false, session.tablePos(), 0, 0, 0, 0,
                excavatedMarkers, displacedMarkers));
        // The message reports the number of captured non-air blocks and the number of cells
        // written back from broken originals.
        player.sendSystemMessage(Component.translatable("message.mod_blueprint.build_mode.exited",
                captured, session.broken().size()));
    }

    /**
     * Moves blueprint items gained during the session into the table. Ids held in the entry
     * snapshot are collected first; any other blueprint stack in the current inventory goes into
     * the first free table slot, or is dropped at the player if the table has none. Nothing moves
     * when the table block entity is missing.
     */
    private static void returnGeneratedBlueprints(
            ServerPlayer player,
            ServerLevel level,
            SharedSession session,
            Participant participant
    ) {
        Set<UUID> snapshotBlueprintIds = new HashSet<>();
        participant.inventory().entries().forEach(entry ->
                BlueprintItemFactory.blueprintId(entry.stack()).ifPresent(snapshotBlueprintIds::add));
        if (!(level.getBlockEntity(session.tablePos()) instanceof MasterConstructionTableBlockEntity table)) {
            return;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            Optional<UUID> blueprintId = BlueprintItemFactory.blueprintId(stack);
            if (stack.isEmpty() || blueprintId.isEmpty() || snapshotBlueprintIds.contains(blueprintId.get())) {
                continue;
            }
            // After a copy is placed, the stack's count is set to zero, so the loop condition
            // stops it after one slot.
            for (int slot = 0; slot < MasterConstructionTableBlockEntity.BLUEPRINT_SLOTS && !stack.isEmpty(); slot++) {
                if (table.blueprintContainer().getItem(slot).isEmpty()) {
                    table.blueprintContainer().setItem(slot, stack.copy());
                    stack.setCount(0);
                }
            }
            if (!stack.isEmpty()) {
                player.drop(stack.copy(), false);
                stack.setCount(0);
            }
        }
    }

    /**
     * Puts back the snapshot inventory, game mode and visibility. The full menu state is broadcast
     * so the client shows the restored inventory.
     */
    private static void restoreParticipant(ServerPlayer player, Participant participant, boolean returnToEntry) {
        participant.inventory().restoreTo(player.getInventory());
        player.inventoryMenu.broadcastFullState();
        player.setGameMode(participant.previousGameType());
        player.setInvisible(false);
        player.setGlowingTag(false);
        if (returnToEntry) {
            // Teleports to the centre of the entry block horizontally, at its base height.
            player.connection.teleport(participant.entryPos().getX() + 0.5, participant.entryPos().getY(),
                    participant.entryPos().getZ() + 0.5, player.getYRot(), player.getXRot());
            player.resetFallDistance();
        }
    }

    /**
     * Takes from the player's inventory every blueprint item whose id is already stored in the
     * table, including copies that came back from the entry snapshot, so each such id stays in the
     * table only.
     */
    private static void removeTableDuplicateBlueprints(ServerPlayer player, ServerLevel level, BlockPos tablePos) {
        if (!(level.getBlockEntity(tablePos) instanceof MasterConstructionTableBlockEntity table)) {
            return;
        }
        Set<UUID> inTable = new HashSet<>();
        for (int slot = 0; slot < MasterConstructionTableBlockEntity.BLUEPRINT_SLOTS; slot++) {
            BlueprintItemFactory.blueprintId(table.blueprintContainer().getItem(slot)).ifPresent(inTable::add);
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && BlueprintItemFactory.blueprintId(stack).map(inTable::contains).orElse(false)) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
        player.inventoryMenu.broadcastFullState();
    }

    /**
     * groupKey links the player to its session in GROUPS; the other fields are what
     * restoreParticipant puts back.
     */
    private record Participant(GlobalPos groupKey, InventorySnapshot inventory, GameType previousGameType,
                               BlockPos entryPos) {
    }

    /**
     * Tracking state for one table's session. Position keys are BlockPos.asLong values, and the
     * region radii are copied from the table at creation.
     */
    private static final class SharedSession {
        private final GlobalPos groupKey;
        private final int radiusX;
        private final int radiusY;
        private final int radiusZ;
        private final UUID ownerId;
        private final Set<UUID> members = new HashSet<>();
        /**
         * Cells where a member placed a block; breaking the block again removes the key and leaves
         * no trace.
         */
        private final LongOpenHashSet placed = new LongOpenHashSet();
        /**
         * Cells holding a blueprint block from materialization. A break removes the key and turns
         * it into a blueprint removal.
         */
        private final LongOpenHashSet materialized = new LongOpenHashSet();
        /**
         * Blueprint states for cells where the world held a different block; placing at such a
         * cell drops the entry.
         */
        private final Long2ObjectOpenHashMap<BlockState> suppressed = new Long2ObjectOpenHashMap<>();
        /**
         * Original state of each broken or re-excavated cell, first record kept, written back on
         * the final exit.
         */
        private final Long2ObjectOpenHashMap<BlockState> broken = new Long2ObjectOpenHashMap<>();
        /**
         * Excavated cells, loaded from the table on creation and saved back to it on the final
         * exit.
         */
        private final LongOpenHashSet excavated = new LongOpenHashSet();
        /**
         * Original non-air states of broken cells that were later built over, reported as markers
         * on the final exit.
         */
        private final Long2ObjectOpenHashMap<BlockState> displaced = new Long2ObjectOpenHashMap<>();
        /**
         * Subset of materialized cells whose world block already matched; these are not cleared on
         * exit.
         */
        private final LongOpenHashSet materializedMatched = new LongOpenHashSet();
        /**
         * Entities present at session creation; exit excludes these from capture.
         */
        private final Set<UUID> initialEntityIds;
        private final Set<UUID> materializedEntityIds = new HashSet<>();
        /**
         * Absolute keys mapped to the expected state of blueprint blocks that were removed. They
         * are saved as relative removals on the final exit.
         */
        private final Long2ObjectOpenHashMap<BlockState> removedBlueprintBlocks = new Long2ObjectOpenHashMap<>();
        /**
         * True when the initial materialization recorded anything; read only by the final exit.
         */
        private boolean hadWorkingBlueprint;

        private SharedSession(GlobalPos groupKey, int radiusX, int radiusY, int radiusZ, UUID ownerId,
                              Set<UUID> initialEntityIds) {
            this.groupKey = groupKey;
            this.radiusX = radiusX;
            this.radiusY = radiusY;
            this.radiusZ = radiusZ;
            this.ownerId = ownerId;
            this.initialEntityIds = Set.copyOf(initialEntityIds);
        }

        private BlockPos tablePos() {
            return groupKey.pos();
        }

        private int radiusX() {
            return radiusX;
        }

        private int radiusY() {
            return radiusY;
        }

        private int radiusZ() {
            return radiusZ;
        }

        private UUID ownerId() {
            return ownerId;
        }

        private Set<UUID> members() {
            return members;
        }

        private LongOpenHashSet placed() {
            return placed;
        }

        private LongOpenHashSet materialized() {
            return materialized;
        }

        private Long2ObjectOpenHashMap<BlockState> suppressed() {
            return suppressed;
        }

        private Long2ObjectOpenHashMap<BlockState> broken() {
            return broken;
        }

        private LongOpenHashSet excavated() {
            return excavated;
        }

        private Long2ObjectOpenHashMap<BlockState> displaced() {
            return displaced;
        }

        private LongOpenHashSet materializedMatched() {
            return materializedMatched;
        }

        private boolean hadWorkingBlueprint() {
            return hadWorkingBlueprint;
        }

        private void setHadWorkingBlueprint(boolean value) {
            hadWorkingBlueprint = value;
        }

        private Set<UUID> initialEntityIds() {
            return initialEntityIds;
        }

        private Set<UUID> materializedEntityIds() {
            return materializedEntityIds;
        }

        private Long2ObjectOpenHashMap<BlockState> removedBlueprintBlocks() {
            return removedBlueprintBlocks;
        }
    }
}
