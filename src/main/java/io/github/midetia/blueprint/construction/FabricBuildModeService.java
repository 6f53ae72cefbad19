/*
 * Runs a shared creative "build mode" inside the box around a master construction table. Entering
 * snapshots each player's inventory, game mode and position, then makes them creative, invisible
 * and glowing. All players at one table, keyed by dimension and table position, share one
 * SharedSession. Event hooks confine breaking, placing, item use, attacks and movement to that
 * box, while the session records each changed cell's earlier state. When the last member leaves,
 * the edits are saved as a blueprint structure and the draft terrain is stored on the table. The
 * world is then rolled back and the table's projection is reactivated. register must run before
 * any of this takes effect.
 */
package io.github.midetia.blueprint.construction;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.block.entity.MasterConstructionTableBlockEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntitySnapshots;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintRemoval;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.InventorySnapshot;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.data.component.BlueprintReference;
import io.github.midetia.blueprint.fabric.network.FabricProjectionNetworking;
import io.github.midetia.blueprint.fabric.network.construction.FabricBuildModeStatePayload;
import io.github.midetia.blueprint.projection.FabricProjectionService;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * All state lives in the static maps below, which are plain HashMaps with no locking and are
 * shared by every event callback.
 */
public final class FabricBuildModeService {

    /** Maximum number of players in a shared session. */
    public static final int MAX_COLLABORATORS = 10;
    /**
     * A player counts as in build mode exactly when their UUID is a key here.
     */
    private static final Map<UUID, Participant> PARTICIPANTS = new HashMap<>();
    /**
     * Keyed by dimension plus table position, so tables at equal coordinates in different
     * dimensions get separate sessions. An entry is created on the first enter and removed when
     * the last member exits.
     */
    private static final Map<GlobalPos, SharedSession> SESSIONS = new HashMap<>();
    /**
     * Per player, maps a packed BlockPos to the state seen at the target cell just before a block
     * item was used there. recordPlacedBlock consumes these entries, and exit drops the whole map.
     */
    private static final Map<UUID, Map<Long, BlockState>> PENDING_PLACEMENTS = new HashMap<>();

    private FabricBuildModeService() {
    }

    /**
     * Each call adds another listener to every event below, so repeated calls would run each hook
     * more than once.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(FabricBuildModeService::enforceBounds);
        // A disconnect still restores inventory, game mode and visibility, but skips the teleport
        // back to the entry point.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> exit(handler.getPlayer(), false));
        // Dying in build mode ends the session instead: the player is restored and the death cancelled.
        ServerPlayerEvents.ALLOW_DEATH.register((player, source, amount) -> {
            // Deaths outside build mode are left to the game.
            if (!isInBuildMode(player.getUUID())) {
                return true;
            }
            // Exiting first restores the saved game mode and inventory; the health refill and the
            // false result then cancel the death.
            exit(player, true);
            player.setHealth(player.getMaxHealth());
            return false;
        });
        // beforeBlockBreak returns false to cancel a break.
        PlayerBlockBreakEvents.BEFORE.register(FabricBuildModeService::beforeBlockBreak);
        // Participants may attack only supported decoration entities whose block position lies in
        // their session box. Mobs, other players and anything outside the box get FAIL.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            SharedSession session = sessionFor(player.getUUID());
            if (session == null) {
                return InteractionResult.PASS;
            }
            return session.contains(entity.blockPosition()) && BlueprintEntitySnapshots.isSupported(entity)
                    ? InteractionResult.PASS
                    : InteractionResult.FAIL;
        });
        // beforeUseBlock also takes a snapshot of the target cell before a block is placed.
        UseBlockCallback.EVENT.register(FabricBuildModeService::beforeUseBlock);
        // While in build mode, only blueprints, blueprint books and the four decoration items may
        // be used in the air; any other item, such as food, gets FAIL.
        UseItemCallback.EVENT.register((player, level, hand) -> {
            if (!isInBuildMode(player.getUUID())) {
                return InteractionResult.PASS;
            }
            return player.getItemInHand(hand).is(BlueprintContent.BLUEPRINT)
                    || player.getItemInHand(hand).is(BlueprintContent.BLUEPRINT_BOOK)
                    || isSupportedDecorationItem(player.getItemInHand(hand))
                    ? InteractionResult.PASS
                    : InteractionResult.FAIL;
        });
    }

    public static boolean isInBuildMode(UUID playerId) {
        return PARTICIPANTS.containsKey(playerId);
    }

    /**
     * Returns true for players who are not in build mode, so callers can check every placement
     * without testing the mode first.
     */
    public static boolean canPlace(ServerPlayer player, BlockPos position) {
        SharedSession session = sessionFor(player.getUUID());
        return session == null || session.contains(position);
    }

    /**
     * Any participant's breaks produce no drops, which keeps creative building from yielding
     * items.
     */
    public static boolean shouldBlockDrop(ServerPlayer player) {
        return isInBuildMode(player.getUUID());
    }

    /**
     * Refuses players already in build mode, players not in a ServerLevel, and players standing
     * outside the table's region. Only the last case sends the too-far message.
     */
    public static void enter(ServerPlayer player, MasterConstructionTableBlockEntity table) {
        if (isInBuildMode(player.getUUID()) || !(player.level() instanceof ServerLevel level)
                || !table.containsInRegion(player.blockPosition())) {
            if (!table.containsInRegion(player.blockPosition())) {
                player.sendSystemMessage(Component.translatable("message.mod_blueprint.build_mode.too_far"));
            }
            return;
        }
        // The key uses the table position, not the player's, so every player at this table joins
        // the same session.
        GlobalPos key = GlobalPos.of(level.dimension(), table.getBlockPos());
        SharedSession session = SESSIONS.get(key);
        // Only the first player to arrive builds the session. Later players join it as it stands,
        // without materializing again.
        if (session == null) {
            session = new SharedSession(key, table.radiusX(), table.radiusY(), table.radiusZ(),
                    initialDecorationEntityIds(level, table));
            SESSIONS.put(key, session);
            // The draft terrain stored on the table by the last session seeds this one.
            session.excavated.addAll(table.workingExcavated());
            session.displaced.putAll(table.workingDisplaced());
            // Materializing first fills the materialized set, which reexcavateAfterMaterialize
            // reads so that it leaves blueprint-filled cells alone.
            materializeWorkingBlueprint(level, table, session);
            // Re-apply the persisted excavations on top of the materialized blueprint.
            reexcavateAfterMaterialize(level, session);
        }
        // The test is >=, so a session holds at most 10 members and the 11th player is turned
        // away.
        if (session.members.size() >= MAX_COLLABORATORS) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.build_mode.full"));
            return;
        }
        // The snapshot is taken before the switch to creative, so exit gives back the pre-build
        // inventory and mode. immutable() stores a fixed copy of the entry position.
        Participant participant = new Participant(key, InventorySnapshot.capture(player.getInventory()),
                player.gameMode.getGameModeForPlayer(), player.blockPosition().immutable());
        PARTICIPANTS.put(player.getUUID(), participant);
        session.members.add(player.getUUID());
        player.setGameMode(GameType.CREATIVE);
        player.setInvisible(true);
        player.setGlowingTag(true);
        // Gives the client the region to draw, with its vertical range clamped to the level's
        // height.
        FabricProjectionNetworking.send(player, activeState(table, level));
        player.sendSystemMessage(Component.translatable("message.mod_blueprint.build_mode.entered"));
    }

    /**
     * Public exits always teleport the player back to where they entered.
     */
    public static void exit(ServerPlayer player) {
        exit(player, true);
    }

    /**
     * Iterates a copy because exit removes entries from PARTICIPANTS. Participants who are offline
     * are skipped, since getPlayer returns null for them.
     */
    public static void onMasterTableRemoved(ServerLevel level, BlockPos tablePosition) {
        List.copyOf(PARTICIPANTS.entrySet()).stream()
                .filter(entry -> entry.getValue().table().dimension().equals(level.dimension())
                        && entry.getValue().table().pos().equals(tablePosition))
                .map(entry -> level.getServer().getPlayerList().getPlayer(entry.getKey()))
                .filter(Objects::nonNull)
                .forEach(FabricBuildModeService::exit);
    }

    /**
     * The earlier state of a newly placed cell comes from the snapshot made in beforeUseBlock when
     * one exists, else from the caller's originalState. Example: stone is broken (excavated,
     * brokenOriginals=stone), then planks are placed there. The cell leaves excavated, stone moves
     * to displaced, and placedOriginals gets stone, so exit restores stone.
     */
    public static void recordPlacedBlock(ServerPlayer player, BlockPos position, BlockState originalState) {
        SharedSession session = sessionFor(player.getUUID());
        if (session == null) {
            return;
        }
        Map<Long, BlockState> pending = PENDING_PLACEMENTS.get(player.getUUID());
        // remove() consumes the snapshot, so a later placement at this cell cannot reuse it.
        BlockState original = pending == null ? null : pending.remove(position.asLong());
        if (original == null) {
            original = originalState;
        }
        if (!session.contains(position)) {
            // A placement outside the box is reverted at once to the recorded earlier state.
            player.level().setBlock(position, original, Block.UPDATE_ALL);
            return;
        }
        long key = position.asLong();
        // Building over a cell drops any removal mark, so the saved blueprint no longer deletes
        // it.
        session.removedBlueprintBlocks.remove(key);
        // Placing into an excavated cell keeps its original terrain as displaced instead of broken.
        session.excavated.remove(key);
        BlockState displaced = session.brokenOriginals.remove(key);
        if (displaced != null && !displaced.isAir()) {
            session.displaced.put(key, displaced);
            original = displaced;
        }
        // putIfAbsent keeps the first recorded state, so placing several times at one cell still
        // restores the state from before the session.
        session.placedOriginals.putIfAbsent(key, original);
    }

    /**
     * Records the actual placed cell and, for two-cell blocks, its other half. AIR is the fallback
     * original only when no pending snapshot exists.
     */
    public static void recordPlacedBlocks(ServerPlayer player, BlockPlaceContext context, BlockState placedState) {
        SharedSession session = sessionFor(player.getUUID());
        if (session == null || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        BlockPos primary = resolvePlacedPosition(level, context, placedState);
        // Re-reads the live state so that properties such as half or bed part reflect what
        // actually landed in the world.
        placedState = level.getBlockState(primary);
        recordPlacedBlock(player, primary, Blocks.AIR.defaultBlockState());
        BlockPos partner = null;
        // A lower door or tall-plant half has its upper half directly above it.
        if (placedState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && placedState.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER) {
            partner = primary.above();
        } else if (placedState.getBlock() instanceof BedBlock
                && placedState.getValue(BedBlock.PART) == BedPart.FOOT) {
            // A bed's head lies one step from the foot in the bed's facing direction.
            partner = primary.relative(placedState.getValue(BlockStateProperties.HORIZONTAL_FACING));
        }
        // The partner is recorded only when it is inside the box and holds the same block, which
        // means it was actually placed.
        if (partner != null
                && session.contains(partner)
                && level.getBlockState(partner).getBlock() == placedState.getBlock()) {
            recordPlacedBlock(player, partner, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Placement either replaced the clicked block (for example grass) or went into the neighbour
     * on the clicked face. The check looks for the placed block in that order and falls back to
     * the clicked position if neither matches.
     */
    private static BlockPos resolvePlacedPosition(ServerLevel level, BlockPlaceContext context,
                                                  BlockState placedState) {
        BlockPos clicked = context.getClickedPos();
        if (level.getBlockState(clicked).getBlock() == placedState.getBlock()) {
            return clicked;
        }
        BlockPos adjacent = clicked.relative(context.getClickedFace());
        return level.getBlockState(adjacent).getBlock() == placedState.getBlock() ? adjacent : clicked;
    }

    /**
     * Returns true to let the break proceed. It sorts the cell into one of three cases: a block
     * placed this session, a materialized blueprint block, or untouched terrain.
     */
    private static boolean beforeBlockBreak(Level level, Player player, BlockPos position, BlockState state,
                                            BlockEntity entity) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return true;
        }
        SharedSession session = sessionFor(player.getUUID());
        if (session == null) {
            return true;
        }
        // Breaking outside the session box is refused outright.
        if (!session.contains(position)) {
            return false;
        }
        // Bedrock cannot be broken in build mode.
        if (state.is(Blocks.BEDROCK)) {
            return false;
        }
        long key = position.asLong();
        // A block a player placed this session is simply removed again; a non-air pre-placement
        // state is kept as broken terrain so exit still restores it.
        BlockState placedOriginal = session.placedOriginals.remove(key);
        // Example: a player places dirt on air and breaks it again. The record is removed and
        // nothing else is stored, because the cell is already back to air.
        if (placedOriginal != null) {
            if (!placedOriginal.isAir()) {
                // The terrain under the placed block is no longer displaced; it now counts as
                // broken terrain under the same key.
                session.displaced.remove(key);
                session.excavated.add(key);
                session.brokenOriginals.putIfAbsent(key, placedOriginal);
            }
            return true;
        }
        // Materialized cells are removed from the set, so a later break at the same cell falls
        // through to the terrain case.
        if (session.materialized.remove(key)) {
            // A matched cell held this block before the session, so it is excavated terrain too
            // and is restored on exit.
            if (session.materializedMatched.remove(key)) {
                session.excavated.add(key);
                session.brokenOriginals.putIfAbsent(key, state);
            }
            // Stores the blueprint state as a removal, so the saved blueprint deletes this cell
            // instead of keeping it.
            session.removedBlueprintBlocks.put(key, state);
            BlockState displaced = session.displaced.remove(key);
            if (displaced != null) {
                session.excavated.add(key);
                session.brokenOriginals.putIfAbsent(key, displaced);
            }
            return true;
        }
        // Plain terrain is excavated. putIfAbsent keeps the state from the first break in case the
        // cell is broken again later.
        session.excavated.add(key);
        session.brokenOriginals.putIfAbsent(key, state);
        return true;
    }

    /**
     * The table and building chest stay usable. Other blocks that open a menu are refused unless
     * the player sneaks, which lets a player place blocks against them.
     */
    private static InteractionResult beforeUseBlock(Player player, Level level, InteractionHand hand,
                                                    BlockHitResult hit) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        SharedSession session = sessionFor(player.getUUID());
        if (session == null) {
            return InteractionResult.PASS;
        }
        BlockPos hitPosition = hit.getBlockPos();
        BlockState hitState = level.getBlockState(hitPosition);
        if (hitState.is(BlueprintContent.MASTER_CONSTRUCTION_TABLE)
                || hitState.is(BlueprintContent.BUILDING_CHEST)) {
            return InteractionResult.PASS;
        }
        if (!player.isShiftKeyDown() && hitState.getMenuProvider(level, hitPosition) != null) {
            return InteractionResult.FAIL;
        }
        // Matches the game's own choice of target cell: the hit block when it is replaceable,
        // otherwise its neighbour on the hit face.
        BlockPos placementPosition = hitState.canBeReplaced()
                ? hitPosition
                : hitPosition.relative(hit.getDirection());
        // Interactions whose target cell lies outside the box fail, whatever item is held.
        if (!session.contains(placementPosition)) {
            return InteractionResult.FAIL;
        }
        if (player.getItemInHand(hand).getItem() instanceof BlockItem) {
            // putIfAbsent keeps the earliest snapshot if several clicks aim at the same cell
            // before a placement is recorded.
            PENDING_PLACEMENTS.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>())
                    .putIfAbsent(placementPosition.asLong(), level.getBlockState(placementPosition));
        }
        return InteractionResult.PASS;
    }

    /**
     * The decoration items allowed in build mode besides blueprints; this is the only place that
     * lists them.
     */
    private static boolean isSupportedDecorationItem(ItemStack stack) {
        return stack.is(Items.ARMOR_STAND)
                || stack.is(Items.ITEM_FRAME)
                || stack.is(Items.GLOW_ITEM_FRAME)
                || stack.is(Items.PAINTING);
    }

    /**
     * Runs every server tick. It clamps each online participant to the box widened by 0.3 on the
     * sides, the player's half-width. Example: table x=100, radiusX=8 clamps x to [91.7, 109.3]. Y
     * runs from table y minus radiusY up to table y plus radiusY plus 2.
     */
    private static void enforceBounds(MinecraftServer server) {
        for (Map.Entry<UUID, Participant> entry : List.copyOf(PARTICIPANTS.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            SharedSession session = SESSIONS.get(entry.getValue().table());
            if (player == null || session == null) {
                continue;
            }
            double x = Mth.clamp(player.getX(), session.table().getX() - session.radiusX - 0.3,
                    session.table().getX() + session.radiusX + 1.3);
            double y = Mth.clamp(player.getY(), session.table().getY() - session.radiusY,
                    session.table().getY() + session.radiusY + 2.0);
            double z = Mth.clamp(player.getZ(), session.table().getZ() - session.radiusZ - 0.3,
                    session.table().getZ() + session.radiusZ + 1.3);
            if (x != player.getX() || y != player.getY() || z != player.getZ()) {
                // Pull the player back inside the region and clear accumulated fall distance.
                player.connection.teleport(x, y, z, player.getYRot(), player.getXRot());
                player.resetFallDistance();
            }
        }
    }

    /**
     * The participant and pending entries are removed first, so a second exit for the same player
     * returns early. When the last member leaves, the order matters. Saving reads live blocks and
     * decorations before the temporary entities are discarded and restoreWorld rolls the cells
     * back.
     */
    private static void exit(ServerPlayer player, boolean returnToEntry) {
        Participant participant = PARTICIPANTS.remove(player.getUUID());
        PENDING_PLACEMENTS.remove(player.getUUID());
        if (participant == null) {
            return;
        }
        SharedSession session = SESSIONS.get(participant.table());
        if (session != null) {
            session.members.remove(player.getUUID());
            // Only the last member's exit saves and rolls back. Earlier leavers keep their edits
            // in the world for the others.
            if (session.members.isEmpty()) {
                if (player.level() instanceof ServerLevel level) {
                    saveBlueprintAndRestoreProjection(player, level, session);
                    clearTemporaryEntities(level, session);
                    // Persist the draft terrain before restoreWorld rolls the world back.
                    persistDraftTerrain(level, session);
                    restoreWorld(level, session);
                    // Both fields stay null when the save returned early (too large, nothing
                    // delivered, or no table), and then no projection is activated.
                    if (session.savedBlueprintId != null && session.savedAnchor != null) {
                        FabricProjectionService.activateFromMasterTable(level.getServer(), player,
                                session.savedBlueprintId, level, session.savedAnchor, session.table());
                    }
                }
                SESSIONS.remove(participant.table());
            }
        }
        // Sent on every exit. For the last member it carries up to 512 broken and displaced
        // positions from the closed session, and empty lists when no session was found.
        FabricProjectionNetworking.send(player, inactiveState(participant.table().pos(), session));
        participant.inventory().restoreTo(player.getInventory());
        // Resends the full inventory to the client after the snapshot overwrote it.
        player.inventoryMenu.broadcastFullState();
        player.setGameMode(participant.previousGameType());
        player.setInvisible(false);
        player.setGlowingTag(false);
        if (returnToEntry) {
            // Adding 0.5 on X and Z centres the player on the entry block.
            player.connection.teleport(participant.entry().getX() + 0.5, participant.entry().getY(),
                    participant.entry().getZ() + 0.5, player.getYRot(), player.getXRot());
            player.resetFallDistance();
        }
        player.sendSystemMessage(Component.translatable("message.mod_blueprint.build_mode.exited", 0, 0));
    }

    /**
     * Writes placed cells, then broken cells, then materialized cells. A cell found in more than
     * one map ends with the state from the later map.
     */
    private static void restoreWorld(ServerLevel level, SharedSession session) {
        if (level == null) {
            return;
        }
        session.placedOriginals.forEach((position, state) -> level.setBlock(BlockPos.of(position), state,
                Block.UPDATE_ALL));
        session.brokenOriginals.forEach((position, state) -> level.setBlock(BlockPos.of(position), state,
                Block.UPDATE_ALL));
        session.materializedOriginals.forEach((position, state) -> level.setBlock(BlockPos.of(position), state,
                Block.UPDATE_ALL));
    }

    // Stores the session's excavated and displaced cells on the table for the next session.
    private static void persistDraftTerrain(ServerLevel level, SharedSession session) {
        // If the block at the table position is no longer a master table, nothing is stored. The
        // table gets fresh fastutil copies, not the session's own collections.
        if (level.getBlockEntity(session.table()) instanceof MasterConstructionTableBlockEntity table) {
            table.setWorkingExcavated(new LongOpenHashSet(session.excavated));
            Long2ObjectOpenHashMap<BlockState> displaced = new Long2ObjectOpenHashMap<>();
            session.displaced.forEach(displaced::put);
            table.setWorkingDisplaced(displaced);
        }
    }

    /**
     * Vertical limits are absolute Y values clamped to the level's height. Example: table y=70
     * with radiusY=10 sends 60 and 80 unless the level limits cut them.
     */
    private static FabricBuildModeStatePayload activeState(MasterConstructionTableBlockEntity table, ServerLevel level) {
        BlockPos position = table.getBlockPos();
        return new FabricBuildModeStatePayload(true, position, table.radiusX(), table.radiusZ(),
                Math.max(level.getMinY(), position.getY() - table.radiusY()),
                Math.min(level.getMaxY() - 1, position.getY() + table.radiusY()), List.of(), List.of());
    }

    /**
     * The excavated list comes from brokenOriginals keys, not the excavated set. Each list is cut
     * to 512 entries in HashMap iteration order, so which cells survive the cut is not defined.
     */
    private static FabricBuildModeStatePayload inactiveState(BlockPos tablePosition, SharedSession session) {
        List<BlockPos> excavated = session == null
                ? List.of()
                : session.brokenOriginals.keySet().stream().limit(512).map(BlockPos::of).toList();
        List<BlockPos> displaced = session == null
                ? List.of()
                : session.displaced.keySet().stream().limit(512).map(BlockPos::of).toList();
        return new FabricBuildModeStatePayload(false, tablePosition, 0, 0, 0, 0, excavated, displaced);
    }

    /**
     * Sends an inactive state with empty lists, which carries no excavation or displacement
     * positions.
     */
    static void clearInactiveGuides(ServerPlayer player, BlockPos tablePosition) {
        FabricProjectionNetworking.send(player, new FabricBuildModeStatePayload(false, tablePosition, 0, 0, 0, 0,
                List.of(), List.of()));
    }

    /** Clears every excavated, non-materialized cell in the session that is not air, recording its
     * original state in brokenOriginals like a manual break. */
    private static void reexcavateAfterMaterialize(ServerLevel level, SharedSession session) {
        // Iterates a copy because bedrock cells are removed from excavated during the loop.
        // Excavated cells outside the current box stay in the set untouched.
        for (long key : Set.copyOf(session.excavated)) {
            BlockPos position = BlockPos.of(key);
            if (!session.contains(position) || session.materialized.contains(key)) {
                continue;
            }
            BlockState state = level.getBlockState(position);
            // Bedrock is never excavated; drop it from the excavated set.
            if (state.is(Blocks.BEDROCK)) {
                session.excavated.remove(key);
                continue;
            }
            // Cells already air are left as they are and get no brokenOriginals entry.
            if (!state.isAir()) {
                session.brokenOriginals.putIfAbsent(key, state);
                level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Needs both a working blueprint id and an anchor. For every non-air blueprint cell inside the
     * box it records the blueprint state and then does one of three things. Air gets the blueprint
     * block and an air original. A cell that already holds the exact state is marked matched. Any
     * other cell keeps its terrain and the blueprint state is suppressed.
     */
    private static void materializeWorkingBlueprint(ServerLevel level, MasterConstructionTableBlockEntity table, SharedSession session) {
        if (table.workingBlueprintId().isEmpty() || table.workingAnchor() == null) {
            return;
        }
        // The working blueprint is placed as real blocks, so its projection is cancelled.
        FabricProjectionService.cancelMasterTableProjection(
                level.getServer(), table.getBlockPos(), table.workingBlueprintId().get());
        // If the store has no structure for the id, nothing is materialized, though the projection
        // has already been cancelled above.
        BlueprintDataStore.get(level.getServer()).find(table.workingBlueprintId().get()).ifPresent(structure -> {
            // Air cells take the blueprint block; matching cells are marked; differing cells keep the
            // terrain and remember the blueprint state as suppressed.
            for (BlueprintBlock block : structure.blocks()) {
                BlockPos position = table.workingAnchor().offset(block.relativePosition());
                if (!session.contains(position) || block.state().isAir()) {
                    continue;
                }
                long key = position.asLong();
                BlockState existing = level.getBlockState(position);
                session.blueprintStates.put(key, block.state());
                if (existing.isAir()) {
                    session.materializedOriginals.put(key, existing);
                    session.materialized.add(key);
                    level.setBlock(position, block.state(), Block.UPDATE_ALL);
                } else if (existing.equals(block.state())) {
                    session.materialized.add(key);
                    session.materializedMatched.add(key);
                } else if (!existing.equals(block.state())) {
                    session.suppressedBlueprints.put(key, block.state());
                }
            }
            // Removals are recorded even outside the box, so the next save keeps them as removals.
            for (BlueprintRemoval removal : structure.removals()) {
                session.removedBlueprintBlocks.put(
                        table.workingAnchor().offset(removal.relativePosition()).asLong(),
                        removal.expectedState());
            }
            for (BlueprintEntity blueprintEntity : structure.entities()) {
                Optional<Entity> existing = BlueprintEntitySnapshots.findMatch(
                        level, blueprintEntity, table.workingAnchor());
                if (existing.isPresent()) {
                    // A matching decoration already exists; keep it instead of spawning another.
                    session.matchedEntityIds.add(existing.get().getUUID());
                } else {
                    BlueprintEntitySnapshots.restore(level, blueprintEntity, table.workingAnchor())
                            .ifPresent(entity -> session.materializedEntityIds.add(entity.getUUID()));
                }
            }
        });
    }

    /**
     * Only blueprint cells and cells placed by players are captured. A cell that is air at exit
     * time is never captured, so broken blocks simply drop out of the structure. Example:
     * blueprint stone over terrain dirt with no placement there is saved as stone. If a player
     * built over it, the live block is saved instead.
     */
    private static void saveBlueprintAndRestoreProjection(ServerPlayer owner, ServerLevel level, SharedSession session) {
        if (!(level.getBlockEntity(session.table()) instanceof MasterConstructionTableBlockEntity table)) {
            return;
        }
        // Capture blueprint cells (suppressed ones keep their blueprint state unless overbuilt) and
        // player-placed cells, minus materialized cells the players broke.
        Map<Long, BlockState> captured = new HashMap<>();
        for (Map.Entry<Long, BlockState> entry : session.blueprintStates.entrySet()) {
            long key = entry.getKey();
            BlockState state = session.suppressedBlueprints.containsKey(key)
                    && !session.placedOriginals.containsKey(key)
                    ? entry.getValue()
                    : level.getBlockState(BlockPos.of(key));
            if (!state.isAir()) {
                captured.put(key, state);
            }
        }
        for (long key : session.placedOriginals.keySet()) {
            BlockState state = level.getBlockState(BlockPos.of(key));
            if (!state.isAir()) {
                captured.put(key, state);
            }
        }
        // Drops captured cells that are still marked materialized and also have a removal entry,
        // for example removals loaded from the blueprint itself.
        for (long key : session.materialized) {
            if (session.removedBlueprintBlocks.containsKey(key)) {
                captured.remove(key);
            }
        }
        // Decorations are gathered before the bounds are computed, so their block positions can
        // widen the saved area.
        List<Entity> entitiesToCapture = transientDecorationEntities(level, session);
        // Bounds cover captured blocks, removals, excavations and captured decorations.
        Set<Long> boundsPositions = new HashSet<>(captured.keySet());
        boundsPositions.addAll(session.removedBlueprintBlocks.keySet());
        boundsPositions.addAll(session.excavated);
        for (Entity entity : entitiesToCapture) {
            boundsPositions.add(BlockPos.containing(entity.position()).asLong());
        }
        if (boundsPositions.isEmpty()) {
            // Nothing to save: store an empty structure for the working blueprint and cancel its projection.
            table.workingBlueprintId().ifPresent(blueprintId -> {
                BlueprintDataStore.get(level.getServer()).put(new BlueprintStructure(
                        blueprintId, new WorkspaceSize(1, 1, 1), List.of()));
                FabricProjectionService.cancelMasterTableProjection(
                        level.getServer(), session.table(), blueprintId);
            });
            return;
        }
        // The bounds fix the saved size and the anchor at their minimum corner.
        CaptureBounds bounds = CaptureBounds.of(boundsPositions);
        // Edits larger than 128 x 128 (horizontal) x 64 (vertical) are not saved.
        if (bounds.width() > WorkspaceSize.MAX_WIDTH || bounds.length() > WorkspaceSize.MAX_LENGTH
                || bounds.height() > WorkspaceSize.MAX_HEIGHT) {
            owner.sendSystemMessage(Component.literal(
                    "Printoria: the edited area is too large to save as a blueprint."));
            return;
        }
        // A new blueprint and its item are created only when the table has no working blueprint
        // yet. A null result means the item could not be delivered, so nothing is stored.
        UUID blueprintId = table.workingBlueprintId()
                .orElseGet(() -> createBlueprint(owner, table, bounds));
        if (blueprintId == null) {
            return;
        }
        // Using the minimum corner as anchor keeps every relative position non-negative.
        BlockPos anchor = bounds.minimum();
        List<BlueprintBlock> blocks = captured.entrySet().stream()
                .map(entry -> new BlueprintBlock(BlockPos.of(entry.getKey()).subtract(anchor), entry.getValue()))
                .toList();
        List<BlueprintEntity> entities = entitiesToCapture.stream()
                .map(entity -> BlueprintEntitySnapshots.capture(entity, anchor))
                .toList();
        List<BlueprintRemoval> removals = session.removedBlueprintBlocks.entrySet().stream()
                .map(entry -> new BlueprintRemoval(BlockPos.of(entry.getKey()).subtract(anchor), entry.getValue()))
                .toList();
        WorkspaceSize size = new WorkspaceSize(bounds.width(), bounds.length(), bounds.height());
        BlueprintDataStore.get(level.getServer()).put(new BlueprintStructure(
                blueprintId, size, blocks, entities, removals, Optional.of(anchor)));
        // The table keeps the id and anchor, so the next session materializes this structure
        // again.
        table.setWorkingBlueprint(blueprintId, anchor);
        session.savedBlueprintId = blueprintId;
        session.savedAnchor = anchor;
    }

    /**
     * Creates the blueprint metadata with a newly allocated workspace of the captured size, then
     * an item that names and references it. The item goes into the first empty table slot,
     * otherwise into the owner's inventory.
     */
    private static UUID createBlueprint(ServerPlayer owner, MasterConstructionTableBlockEntity table, CaptureBounds bounds) {
        WorkspaceSize size = new WorkspaceSize(bounds.width(), bounds.length(), bounds.height());
        BlueprintMetadata metadata = BlueprintStore.get(owner.level().getServer()).create(owner.getUUID(), "Untitled Blueprint",
                WorkspaceSessionStore.get(owner.level().getServer()).allocate(size));
        ItemStack item = new ItemStack(BlueprintContent.BLUEPRINT);
        item.set(BlueprintContent.BLUEPRINT_REFERENCE, new BlueprintReference(metadata.id()));
        item.set(DataComponents.CUSTOM_NAME, Component.literal(metadata.name()));
        for (int slot = 0; slot < MasterConstructionTableBlockEntity.BLUEPRINT_SLOTS; slot++) {
            if (table.blueprintContainer().getItem(slot).isEmpty()) {
                table.blueprintContainer().setItem(slot, item);
                return metadata.id();
            }
        }
        if (owner.getInventory().add(item)) {
            return metadata.id();
        }
        // Both the table and the player's inventory are full: the new blueprint's item cannot be
        // delivered, so the blueprint is removed again.
        BlueprintStore.get(owner.level().getServer()).remove(metadata.id());
        return null;
    }

    /**
     * Returns null for non-participants and for participants whose session entry no longer exists.
     */
    private static SharedSession sessionFor(UUID playerId) {
        Participant participant = PARTICIPANTS.get(playerId);
        return participant == null ? null : SESSIONS.get(participant.table());
    }

    /**
     * Decorations present before materializing. transientDecorationEntities uses this set to tell
     * later arrivals, whether spawned from the blueprint or placed by players, from original ones.
     */
    private static Set<UUID> initialDecorationEntityIds(ServerLevel level, MasterConstructionTableBlockEntity table) {
        return BlueprintEntitySnapshots.findSupported(level, regionBounds(table.getBlockPos(), table.radiusX(),
                        table.radiusY(), table.radiusZ())).stream()
                .map(Entity::getUUID)
                .collect(Collectors.toSet());
    }

    private static List<Entity> transientDecorationEntities(ServerLevel level, SharedSession session) {
        return BlueprintEntitySnapshots.findSupported(level, session.bounds()).stream()
                // Decorations that appeared during the session, plus those matched to the saved blueprint.
                .filter(entity -> !session.initialEntityIds.contains(entity.getUUID())
                        || session.matchedEntityIds.contains(entity.getUUID()))
                .toList();
    }

    /**
     * Discards every decoration that was absent at session start and not matched to the blueprint.
     * By this point saveBlueprintAndRestoreProjection has already captured them.
     */
    private static void clearTemporaryEntities(ServerLevel level, SharedSession session) {
        for (Entity entity : transientDecorationEntities(level, session)) {
            if (!session.matchedEntityIds.contains(entity.getUUID())) {
                entity.discard();
            }
        }
    }

    /**
     * The max edges add 1 on X and Z to cover whole blocks, and 2 on Y. Example: center (0,64,0)
     * with radii (5,3,5) gives (-5,61,-5) to (6,69,6).
     */
    private static AABB regionBounds(BlockPos center, int radiusX, int radiusY, int radiusZ) {
        return new AABB(center.getX() - radiusX, center.getY() - radiusY, center.getZ() - radiusZ,
                center.getX() + radiusX + 1, center.getY() + radiusY + 2, center.getZ() + radiusZ + 1);
    }

    /**
     * The entry position is where exit teleports the player back to.
     */
    private record Participant(GlobalPos table, InventorySnapshot inventory, GameType previousGameType, BlockPos entry) {
    }

    /**
     * Cells are keyed by BlockPos.asLong() throughout. A cell moves between these collections as
     * players place and break blocks, and restoreWorld rolls back only the cells held in the three
     * original-state maps.
     */
    private static final class SharedSession {
        private final GlobalPos key;
        private final int radiusX;
        private final int radiusY;
        private final int radiusZ;
        private final Set<UUID> members = new HashSet<>();
        /**
         * An unmodifiable copy fixed at creation; it never changes during the session.
         */
        private final Set<UUID> initialEntityIds;
        /**
         * UUIDs of decorations spawned from the working blueprint at session start.
         */
        private final Set<UUID> materializedEntityIds = new HashSet<>();
        /**
         * Existing decorations matched to blueprint entities; they are captured on save but never
         * discarded.
         */
        private final Set<UUID> matchedEntityIds = new HashSet<>();
        /**
         * Cells that hold blueprint content, either placed into air or already matching. A cell
         * leaves the set when it is broken.
         */
        private final Set<Long> materialized = new HashSet<>();
        /**
         * The subset of materialized cells that held the blueprint state before the session, so
         * breaking them counts as excavating terrain.
         */
        private final Set<Long> materializedMatched = new HashSet<>();
        /**
         * State before the first placement at each cell, restored by restoreWorld.
         */
        private final Map<Long, BlockState> placedOriginals = new HashMap<>();
        /**
         * State before the first break at each cell, restored on exit and also sent as excavation
         * guides.
         */
        private final Map<Long, BlockState> brokenOriginals = new HashMap<>();
        /**
         * Blueprint state for each non-air blueprint cell inside the box, the starting point of
         * the save.
         */
        private final Map<Long, BlockState> blueprintStates = new HashMap<>();
        /**
         * The air that materialized blocks replaced, so restoreWorld clears them again.
         */
        private final Map<Long, BlockState> materializedOriginals = new HashMap<>();
        /**
         * Blueprint states that could not be placed because different terrain occupied the cell.
         */
        private final Map<Long, BlockState> suppressedBlueprints = new HashMap<>();
        /**
         * Cells cleared as draft terrain. The set is persisted to the table and cleared again by
         * the next session.
         */
        private final Set<Long> excavated = new HashSet<>();
        /**
         * Terrain found under blocks players placed, persisted to the table with the excavated
         * set.
         */
        private final Map<Long, BlockState> displaced = new HashMap<>();
        /**
         * The expected state per cell, saved as BlueprintRemoval entries relative to the anchor.
         */
        private final Map<Long, BlockState> removedBlueprintBlocks = new HashMap<>();
        /**
         * Set only after a successful save; exit uses this and savedAnchor to reactivate the
         * projection.
         */
        private UUID savedBlueprintId;
        private BlockPos savedAnchor;

        private SharedSession(GlobalPos key, int radiusX, int radiusY, int radiusZ, Set<UUID> initialEntityIds) {
            this.key = key;
            this.radiusX = radiusX;
            this.radiusY = radiusY;
            this.radiusZ = radiusZ;
            this.initialEntityIds = Set.copyOf(initialEntityIds);
        }

        private BlockPos table() {
            return key.pos();
        }

        /**
         * The test is inclusive on every axis. Example: table x=100 with radiusX=8 accepts x from
         * 92 to 108.
         */
        private boolean contains(BlockPos position) {
            BlockPos table = table();
            return Math.abs(position.getX() - table.getX()) <= radiusX
                    && Math.abs(position.getY() - table.getY()) <= radiusY
                    && Math.abs(position.getZ() - table.getZ()) <= radiusZ;
        }

        /**
         * The entity search area, which reaches one block further on X and Z and two on Y than
         * contains.
         */
        private AABB bounds() {
            return regionBounds(table(), radiusX, radiusY, radiusZ);
        }
    }

    /**
     * Width spans X, length spans Z and height spans Y. Callers must pass a non-empty set, which
     * saveBlueprintAndRestoreProjection checks first. Example: x 10..12, y 64..65, z 5 gives width
     * 3, length 1, height 2.
     */
    private record CaptureBounds(BlockPos minimum, int width, int length, int height) {
        private static CaptureBounds of(Set<Long> positions) {
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (long key : positions) {
                BlockPos position = BlockPos.of(key);
                minX = Math.min(minX, position.getX());
                minY = Math.min(minY, position.getY());
                minZ = Math.min(minZ, position.getZ());
                maxX = Math.max(maxX, position.getX());
                maxY = Math.max(maxY, position.getY());
                maxZ = Math.max(maxZ, position.getZ());
            }
            // The constructor order is width, length, height, so the Z span is passed before the Y
            // span.
            return new CaptureBounds(new BlockPos(minX, minY, minZ),
                    maxX - minX + 1, maxZ - minZ + 1, maxY - minY + 1);
        }
    }
}
