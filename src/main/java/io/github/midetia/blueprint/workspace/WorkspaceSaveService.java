/*
 * Saves the blocks and supported entities in a workspace selection as blueprint data, scanning the
 * selection over several ticks. begin validates the request and queues a job keyed by the player,
 * and the tick listener lets each job read at most one slice per tick from a shared budget,
 * keeping only non-air blocks. When a scan ends, complete merges it with the previously stored
 * structure to work out removals and stores the result relative to a new minimum corner. It then
 * refreshes open workbench screens and, if the player is restored, hands out an item for a new
 * blueprint. Saves and resizes among one blueprint's editors block each other.
 */
package io.github.midetia.blueprint.workspace;

import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntitySnapshots;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintRemoval;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.SelectionBounds;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSession;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.menu.BlueprintWorkbenchMenu;
import io.github.midetia.blueprint.network.workbench.WorkbenchDetailService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 保存任务只记录非空气方块；实体在完成时一次性捕获，先前保存过但已不存在的方块记为删除项。
 * 全局方块预算保证所有玩家保存的总扫描量不超过每 tick 上限，空气位置同样计入预算。
 */
public final class WorkspaceSaveService {
    /**
     * Total positions all save jobs together may read per tick, air included.
     */
    private static final int GLOBAL_BLOCK_BUDGET_PER_TICK = 8_192;
    /**
     * Cap on one job's reads per tick, so up to eight jobs can advance in one tick before the
     * shared budget runs out.
     */
    private static final int JOB_SLICE_LIMIT = 1_024;
    /**
     * Jobs keyed by the saving player, advanced in insertion order.
     */
    private static final Map<UUID, BlueprintSaveJob> JOBS = new LinkedHashMap<>();

    private WorkspaceSaveService() {
    }

    /**
     * 注册保存服务的全局 tick 推进器。
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(WorkspaceSaveService::onServerTick);
    }

    public static WorkspaceSaveStatus begin(ServerPlayer player, String requestedName) {
        if (JOBS.containsKey(player.getUUID())) {
            return WorkspaceSaveStatus.SAVE_ALREADY_RUNNING;
        }
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(player.level().getServer());
        Optional<WorkspaceSession> session = sessions.find(player.getUUID());
        if (session.isEmpty()) {
            return WorkspaceSaveStatus.NO_ACTIVE_WORKSPACE;
        }
        List<WorkspaceSession> members = session.get().blueprintId()
                .map(sessions::findEditors)
                .orElse(List.of(session.get()));
        // The caller's own save jobs are checked earlier; here only other editors' saves count,
        // and a resize in progress by the caller or another editor also blocks a save.
        if (WorkspaceResizeService.isResizing(player.getUUID())
                || members.stream().anyMatch(member -> !member.playerId().equals(player.getUUID())
                && (JOBS.containsKey(member.playerId()) || WorkspaceResizeService.isResizing(member.playerId())))) {
            return WorkspaceSaveStatus.SAVE_ALREADY_RUNNING;
        }
        if (!player.level().dimension().equals(BlueprintDimensions.WORKSPACE_LEVEL)) {
            return WorkspaceSaveStatus.NOT_IN_WORKSPACE_DIMENSION;
        }
        Optional<SelectionBounds> bounds = session.get().selection().bounds();
        if (bounds.isEmpty()) {
            return WorkspaceSaveStatus.SELECTION_REQUIRED;
        }
        String normalizedName = requestedName.strip();
        // A name is checked only for a new blueprint: once stripped it must be non-blank and no
        // longer than MAX_NAME_LENGTH; an existing blueprint keeps its stored name.
        if (session.get().blueprintId().isEmpty() && (normalizedName.isBlank() || normalizedName.length() > BlueprintMetadata.MAX_NAME_LENGTH)) {
            return WorkspaceSaveStatus.NAME_REQUIRED;
        }
        if (session.get().blueprintId().isPresent()
                && BlueprintStore.get(player.level().getServer()).find(session.get().blueprintId().get()).isEmpty()) {
            return WorkspaceSaveStatus.BLUEPRINT_NOT_FOUND;
        }
        // The job keeps the selection bounds as they are now; later selection changes do not
        // affect the running scan.
        JOBS.put(player.getUUID(), new BlueprintSaveJob(player.getUUID(), bounds.get(), normalizedName));
        return WorkspaceSaveStatus.STARTED;
    }

    /**
     * 判断指定玩家的区域保存任务是否仍在异步扫描。
     */
    public static boolean isSaving(UUID playerId) {
        return JOBS.containsKey(playerId);
    }

    /**
     * 取消玩家的区域保存任务。
     */
    public static void cancel(UUID playerId) {
        // Drops the job without calling complete, so no metadata, data or item is produced; an id
        // with no job is ignored.
        JOBS.remove(playerId);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (JOBS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        ServerLevel workspaceLevel = server.getLevel(BlueprintDimensions.WORKSPACE_LEVEL);
        if (workspaceLevel == null) {
            return;
        }
        int remainingBudget = GLOBAL_BLOCK_BUDGET_PER_TICK;
        Iterator<Map.Entry<UUID, BlueprintSaveJob>> iterator = JOBS.entrySet().iterator();
        while (iterator.hasNext() && remainingBudget > 0) {
            Map.Entry<UUID, BlueprintSaveJob> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                iterator.remove();
                continue;
            }
            // Each job reads at most the smaller of its slice and what is left; with 8192 left,
            // three jobs take 1024 each and 5120 remains.
            int processed = entry.getValue().read(workspaceLevel, Math.min(JOB_SLICE_LIMIT, remainingBudget));
            remainingBudget -= processed;
            if (entry.getValue().isFinished()) {
                iterator.remove();
                complete(server, player, entry.getValue());
            }
        }
    }

    private static void complete(MinecraftServer server, ServerPlayer player, BlueprintSaveJob job) {
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(server);
        Optional<WorkspaceSession> session = sessions.find(player.getUUID());
        // If the session ended during the scan, the scanned blocks are discarded.
        if (session.isEmpty()) {
            return;
        }
        BlueprintStore metadataStore = BlueprintStore.get(server);
        UUID blueprintId;
        String blueprintName;
        boolean created;
        if (session.get().blueprintId().isPresent()) {
            blueprintId = session.get().blueprintId().get();
            Optional<BlueprintMetadata> metadata = metadataStore.find(blueprintId);
            if (metadata.isEmpty()) {
                player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.blueprint_not_found"));
                return;
            }
            blueprintName = metadata.get().name();
            created = false;
        } else {
            // Metadata for a new blueprint is created only now, from the job's name and the
            // session's workspace area.
            BlueprintMetadata metadata = metadataStore.create(
                    player.getUUID(), job.name(), session.get().workspace());
            blueprintId = metadata.id();
            blueprintName = metadata.name();
            created = true;
        }
        // Selection coordinates are inclusive block positions, so the maximum corner is raised by
        // one to make the box cover the last block's full volume.
        AABB entityBounds = new AABB(
                job.bounds.minimum().getX(),
                job.bounds.minimum().getY(),
                job.bounds.minimum().getZ(),
                job.bounds.maximum().getX() + 1,
                job.bounds.maximum().getY() + 1,
                job.bounds.maximum().getZ() + 1);
        // Entities are read once, at completion, not during the tick-by-tick block scan.
        List<Entity> entityWorld = BlueprintEntitySnapshots.findSupported(player.level(), entityBounds);
        // A blueprint with no stored structure yet is treated as empty, so nothing is marked as
        // removed.
        BlueprintStructure previous = BlueprintDataStore.get(server).find(blueprintId).orElse(
                new BlueprintStructure(blueprintId, new io.github.midetia.blueprint.data.blueprint.WorkspaceSize(1, 1, 1),
                        List.of()));
        Map<Long, BlockState> currentBlocks = new LinkedHashMap<>();
        for (BlueprintBlock block : job.blocks()) {
            // Scanned positions become absolute packed keys so they can be compared with earlier
            // saves taken from a different minimum corner.
            currentBlocks.put(job.bounds.minimum().offset(block.relativePosition()).asLong(), block.state());
        }
        Map<Long, BlockState> removalsByPosition = new LinkedHashMap<>();
        // Earlier relative positions are resolved against the stored minimum; if none was stored,
        // the selection minimum is used.
        BlockPos previousMinimum = previous.workspaceMinimum().orElse(job.bounds.minimum());
        // 先前的删除项与当前已不存在的旧方块都记为删除项，当前存在的位置随后剔除。
        for (BlueprintRemoval removal : previous.removals()) {
            BlockPos position = previousMinimum.offset(removal.relativePosition());
            removalsByPosition.put(position.asLong(), removal.expectedState());
        }
        for (BlueprintBlock block : previous.blocks()) {
            BlockPos position = previousMinimum.offset(block.relativePosition());
            if (!currentBlocks.containsKey(position.asLong())) {
                removalsByPosition.put(position.asLong(), block.state());
            }
        }
        // A position present now cancels any removal there, even one carried over from earlier
        // saves: a block saved before at (5,64,5) and missing now becomes a removal with its old
        // state, and placing it again turns it back into a block.
        currentBlocks.keySet().forEach(removalsByPosition::remove);
        // Starts from the selection bounds and widens them to take in every removal, which may lie
        // outside the current selection.
        int minX = job.bounds.minimum().getX();
        int minY = job.bounds.minimum().getY();
        int minZ = job.bounds.minimum().getZ();
        int maxX = job.bounds.maximum().getX();
        int maxY = job.bounds.maximum().getY();
        int maxZ = job.bounds.maximum().getZ();
        for (long key : removalsByPosition.keySet()) {
            BlockPos position = BlockPos.of(key);
            minX = Math.min(minX, position.getX());
            minY = Math.min(minY, position.getY());
            minZ = Math.min(minZ, position.getZ());
            maxX = Math.max(maxX, position.getX());
            maxY = Math.max(maxY, position.getY());
            maxZ = Math.max(maxZ, position.getZ());
        }
        // Selection minimum (10,64,10) and a removal at (8,64,10) give minimum (8,64,10), so a
        // block scanned at (10,64,10) is stored as (2,0,0).
        BlockPos minimum = new BlockPos(minX, minY, minZ);
        // Width comes from x, length from z and height from y, each counted inclusively.
        WorkspaceSize savedSize = new WorkspaceSize(
                maxX - minX + 1,
                maxZ - minZ + 1,
                maxY - minY + 1);
        List<BlueprintBlock> savedBlocks = new ArrayList<>(currentBlocks.size());
        for (Map.Entry<Long, BlockState> entry : currentBlocks.entrySet()) {
            savedBlocks.add(new BlueprintBlock(
                    BlockPos.of(entry.getKey()).subtract(minimum),
                    entry.getValue()));
        }
        List<BlueprintRemoval> removals = new ArrayList<>(removalsByPosition.size());
        for (Map.Entry<Long, BlockState> entry : removalsByPosition.entrySet()) {
            removals.add(new BlueprintRemoval(BlockPos.of(entry.getKey()).subtract(minimum), entry.getValue()));
        }
        List<BlueprintEntity> entities = entityWorld.stream()
                .map(entity -> BlueprintEntitySnapshots.capture(entity, minimum))
                .toList();
        // The minimum is stored so the next save can map these relative positions back to world
        // positions.
        BlueprintDataStore.get(server).put(new BlueprintStructure(
                blueprintId, savedSize, savedBlocks, entities, removals, Optional.of(minimum)));
        notifyBlueprintUpdated(server, blueprintId);
        // If the player cannot be restored, the data stays saved but no item or chat message is
        // given.
        if (!WorkspaceService.restorePlayer(player)) {
            return;
        }
        if (created) {
            ItemStack item = BlueprintItemFactory.create(blueprintId, blueprintName);
            // A full inventory drops the item at the player instead.
            if (!player.getInventory().add(item)) {
                player.drop(item, false);
            }
            // Sends the whole inventory state so the client sees the added item.
            player.inventoryMenu.broadcastFullState();
        }
        player.sendSystemMessage(Component.translatable(
                "message.mod_blueprint.workspace.saved",
                blueprintName));
    }

    /**
     * 向正在蓝图工作台中查看该蓝图的玩家重新发送蓝图详情。
     */
    public static void notifyBlueprintUpdated(MinecraftServer server, UUID blueprintId) {
        // Only viewers whose open menu is the workbench with this blueprint selected get the
        // refreshed detail.
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            if (viewer.containerMenu instanceof BlueprintWorkbenchMenu menu
                    && menu.selectedBlueprintId().filter(blueprintId::equals).isPresent()) {
                PacketDistributor.sendToPlayer(viewer, WorkbenchDetailService.detail(viewer, menu));
            }
        }
    }

    /**
     * Scan progress for one selection: nextIndex walks the selection as a flattened grid and
     * blocks collects non-air states relative to the selection minimum.
     */
    private static final class BlueprintSaveJob {
        private final UUID playerId;
        private final SelectionBounds bounds;
        private final String name;
        private final io.github.midetia.blueprint.data.blueprint.WorkspaceSize size;
        private final int totalBlocks;
        private final List<BlueprintBlock> blocks;
        private int nextIndex;

        private BlueprintSaveJob(UUID playerId, SelectionBounds bounds, String name) {
            this.playerId = playerId;
            this.bounds = bounds;
            this.name = name;
            this.size = bounds.size();
            this.totalBlocks = size.volume();
            this.blocks = new ArrayList<>();
        }

        private int read(ServerLevel level, int budget) {
            int processed = 0;
            int layerSize = size.width() * size.length();
            // Reads upward from the minimum corner, x fastest, then z, then y, and air counts
            // against the budget though it is not stored; in a 2 by 2 selection, index 5 is x 1, z
            // 0, y 1.
            while (processed < budget && nextIndex < totalBlocks) {
                int x = nextIndex % size.width();
                int z = (nextIndex / size.width()) % size.length();
                int y = nextIndex / layerSize;
                BlockState state = level.getBlockState(bounds.minimum().offset(x, y, z));
                if (!state.isAir()) {
                    blocks.add(new BlueprintBlock(new BlockPos(x, y, z), state));
                }
                nextIndex++;
                processed++;
            }
            return processed;
        }

        private boolean isFinished() {
            return nextIndex >= totalBlocks;
        }

        private String name() {
            return name;
        }

        private io.github.midetia.blueprint.data.blueprint.WorkspaceSize size() {
            return size;
        }

        private List<BlueprintBlock> blocks() {
            // Returns an immutable copy, so callers cannot change the job's list.
            return List.copyOf(blocks);
        }
    }
}
