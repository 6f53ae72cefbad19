/*
 * Resizes a shared blueprint workspace in small steps spread over server ticks. begin runs the
 * precondition checks and queues a job keyed by the requesting player. The tick listener then
 * advances the queued jobs in insertion order under one shared block budget. Each job first checks
 * that nothing outside the new footprint sits in the 64 layers above the workspace origin, then
 * fills air with grass across the new terrain volume, then clears grass from original positions
 * that fall outside it. Only when the job ends does complete rewrite the editors' sessions, sync
 * clients and update the blueprint's stored area.
 */
package io.github.midetia.blueprint.workspace;

import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceArea;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSelection;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSession;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.network.WorkspaceSizeSyncPayload;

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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 缩放任务按发起玩家登记，完成后作用于该蓝图的所有编辑者，分块处理所有可能变化的坐标。
 * 所有缩放任务共享每 tick 的方块预算。
 */
public final class WorkspaceResizeService {
    /**
     * Block positions all resize jobs together may validate, fill or clear in one tick; with no
     * per-job slice here, a single job may use all of it.
     */
    private static final int GLOBAL_BLOCK_BUDGET_PER_TICK = 8_192;

    /**
     * Running jobs keyed by the player who started them; insertion order decides which job draws
     * from the tick budget first, and other affected editors get no entry of their own.
     */
    private static final Map<UUID, WorkspaceResizeJob> JOBS = new LinkedHashMap<>();

    private WorkspaceResizeService() {
    }

    /**
     * 注册缩放服务的 tick 推进器。
     */
    public static void register() {
        // ServerTickEvent.Post fires at the end of each server tick, so job steps run after that
        // tick's other work.
        NeoForge.EVENT_BUS.addListener(WorkspaceResizeService::onServerTick);
    }

    /**
     * True only for the player who started a job, not for other editors it will also change; the
     * save service checks each editor through this.
     */
    public static boolean isResizing(UUID playerId) {
        return JOBS.containsKey(playerId);
    }

    /**
     * 尝试启动协同工作区的异步缩放任务。
     * 新范围外是否仍有内容的校验与所有方块变更均从下一 tick 开始分块执行。
     */
    public static WorkspaceResizeStatus begin(ServerPlayer player, int width, int length, int terrainLayers) {
        // The order of checks fixes which status is reported when several apply: the caller's own
        // running job comes first, then a save by the caller.
        if (JOBS.containsKey(player.getUUID())) {
            return WorkspaceResizeStatus.RESIZE_ALREADY_RUNNING;
        }
        if (WorkspaceSaveService.isSaving(player.getUUID())) {
            return WorkspaceResizeStatus.SAVE_IN_PROGRESS;
        }
        if (!player.level().dimension().equals(BlueprintDimensions.WORKSPACE_LEVEL)) {
            return WorkspaceResizeStatus.NOT_IN_WORKSPACE_DIMENSION;
        }
        Optional<WorkspaceSession> session = WorkspaceSessionStore.get(player.level().getServer()).find(player.getUUID());
        if (session.isEmpty()) {
            return WorkspaceResizeStatus.NO_ACTIVE_WORKSPACE;
        }
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(player.level().getServer());
        // A workspace not tied to a blueprint has only its own session as a member; otherwise
        // every editor found for the blueprint must be free of both resize and save jobs.
        List<WorkspaceSession> members = session.get().blueprintId()
                .map(sessions::findEditors)
                .orElse(List.of(session.get()));
        if (members.stream().anyMatch(member -> JOBS.containsKey(member.playerId()))) {
            return WorkspaceResizeStatus.RESIZE_ALREADY_RUNNING;
        }
        if (members.stream().anyMatch(member -> WorkspaceSaveService.isSaving(member.playerId()))) {
            return WorkspaceResizeStatus.SAVE_IN_PROGRESS;
        }
        WorkspaceSize requestedSize;
        // The WorkspaceSize constructor rejects bad values by throwing IllegalArgumentException,
        // which is reported as INVALID_SIZE instead of being propagated.
        try {
            requestedSize = new WorkspaceSize(width, length, terrainLayers);
        } catch (IllegalArgumentException exception) {
            return WorkspaceResizeStatus.INVALID_SIZE;
        }
        if (session.get().blueprintId().isPresent()
                && BlueprintStore.get(player.level().getServer()).find(session.get().blueprintId().get()).isEmpty()) {
            return WorkspaceResizeStatus.BLUEPRINT_NOT_FOUND;
        }
        // Nothing in the world changes yet; the first validation step happens on the next tick
        // that reaches this job.
        JOBS.put(player.getUUID(), new WorkspaceResizeJob(session.get(), requestedSize));
        return WorkspaceResizeStatus.STARTED;
    }

    /**
     * 分块推进缩放任务并在完成或目标玩家离线后清理状态。
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        if (JOBS.isEmpty()) {
            return;
        }
        // If the workspace dimension is not loaded, all jobs wait unchanged for a later tick.
        ServerLevel workspaceLevel = event.getServer().getLevel(BlueprintDimensions.WORKSPACE_LEVEL);
        if (workspaceLevel == null) {
            return;
        }
        int remainingBudget = GLOBAL_BLOCK_BUDGET_PER_TICK;
        Iterator<Map.Entry<UUID, WorkspaceResizeJob>> iterator = JOBS.entrySet().iterator();
        // Stopping once the budget is spent leaves later jobs for the next tick, so jobs earlier
        // in map order progress first.
        while (iterator.hasNext() && remainingBudget > 0) {
            Map.Entry<UUID, WorkspaceResizeJob> entry = iterator.next();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            // A job whose initiator went offline is dropped without complete running; blocks it
            // already changed stay as they are and no session is updated.
            if (player == null) {
                iterator.remove();
                continue;
            }
            WorkspaceResizeJob job = entry.getValue();
            // process never handles more positions than the budget passed in, so remainingBudget
            // stays at zero or above.
            remainingBudget -= job.process(workspaceLevel, remainingBudget);
            if (job.isFinished()) {
                iterator.remove();
                complete(event.getServer(), player, job);
            }
        }
    }

    private static void complete(MinecraftServer server, ServerPlayer player, WorkspaceResizeJob job) {
        // A failed validation ends the job before any fill or cleanup step has run, so only the
        // initiator is told and no session or metadata changes.
        if (job.status() == WorkspaceResizeStatus.CONTENT_OUTSIDE_NEW_BOUNDS) {
            player.sendSystemMessage(Component.translatable(
                    "message.mod_blueprint.workspace.resize_content_outside"));
            return;
        }
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(server);
        // Members are looked up again from the current session, so the editors updated are those
        // present at completion, not at the start.
        Optional<WorkspaceSession> currentSession = sessions.find(player.getUUID());
        if (currentSession.isEmpty()) {
            return;
        }
        // The new area keeps the origin captured when the job started and takes the requested
        // size.
        WorkspaceArea resizedArea = new WorkspaceArea(job.originalSession().workspace().origin(), job.requestedSize());
        List<WorkspaceSession> members = currentSession.get().blueprintId()
                .map(sessions::findEditors)
                .orElse(List.of(currentSession.get()));
        for (WorkspaceSession member : members) {
            // Each member keeps its blueprint, return location, inventory snapshot and edits, but
            // its selection is reset to EMPTY.
            sessions.put(new WorkspaceSession(
                    member.playerId(),
                    member.blueprintId(),
                    resizedArea,
                    WorkspaceSelection.EMPTY,
                    member.returnLocation(),
                    member.inventorySnapshot(),
                    member.edits()));
            // Offline members still get the stored session; only online ones receive the size sync
            // packet and the chat message.
            ServerPlayer online = server.getPlayerList().getPlayer(member.playerId());
            if (online != null) {
                PacketDistributor.sendToPlayer(online, new WorkspaceSizeSyncPayload(resizedArea.size()));
                online.sendSystemMessage(Component.translatable(
                        "message.mod_blueprint.workspace.resized",
                        resizedArea.size().width(),
                        resizedArea.size().length(),
                        resizedArea.size().height()));
            }
        }
        // Metadata is rewritten with the resized area only for a workspace backed by a stored
        // blueprint.
        currentSession.get().blueprintId()
                .flatMap(id -> BlueprintStore.get(server).find(id))
                .ifPresent(metadata -> BlueprintStore.get(server).update(
                        new BlueprintMetadata(metadata.id(), metadata.ownerId(), metadata.name(), resizedArea)));
    }

    /**
     * Progress of one job through three phases, each an index into a flattened grid: validation,
     * then target fill, then cleanup of the original footprint.
     */
    private static final class WorkspaceResizeJob {
        private final WorkspaceSession originalSession;
        private final WorkspaceSize requestedSize;
        private final WorkspaceArea originalArea;
        private int validationIndex;
        private int targetIndex;
        private int cleanupIndex;
        /**
         * Stays STARTED while running; CONTENT_OUTSIDE_NEW_BOUNDS is the only other value process
         * sets.
         */
        private WorkspaceResizeStatus status = WorkspaceResizeStatus.STARTED;

        private WorkspaceResizeJob(WorkspaceSession originalSession, WorkspaceSize requestedSize) {
            this.originalSession = originalSession;
            this.requestedSize = requestedSize;
            this.originalArea = originalSession.workspace();
        }

        /**
         * Phases run strictly in order inside one loop, so a single call can finish validation and
         * carry on into filling with the same budget. A failing check breaks out without counting
         * that position.
         */
        private int process(ServerLevel level, int budget) {
            int processed = 0;
            while (processed < budget && !isFinished()) {
                if (validationIndex < validationCount()) {
                    if (!validateNext(level)) {
                        status = WorkspaceResizeStatus.CONTENT_OUTSIDE_NEW_BOUNDS;
                        break;
                    }
                    processed++;
                } else if (targetIndex < requestedSize.volume()) {
                    prepareTargetBlock(level, targetIndex++);
                    processed++;
                } else if (cleanupIndex < originalArea.size().volume()) {
                    cleanupOriginalBlock(level, cleanupIndex++);
                    processed++;
                } else {
                    break;
                }
            }
            return processed;
        }

        private boolean validateNext(ServerLevel level) {
            int index = validationIndex++;
            // The index runs x fastest, then z, then y upward; with a 4 wide, 3 long area a layer
            // holds 12 cells and index 17 gives x 1, z 1, y 1.
            int layerSize = originalArea.size().width() * originalArea.size().length();
            int x = index % originalArea.size().width();
            int z = (index / originalArea.size().width()) % originalArea.size().length();
            int y = index / layerSize;
            // Columns that stay inside the new width and length pass without reading the world.
            if (x < requestedSize.width() && z < requestedSize.length()) {
                return true;
            }
            BlockState state = level.getBlockState(originalArea.origin().offset(x, y, z));
            // Outside the new footprint only air passes, or grass on the origin layer, the same
            // block the fill phase places as terrain.
            return state.isAir() || (y == 0 && state.is(Blocks.GRASS_BLOCK));
        }

        private void prepareTargetBlock(ServerLevel level, int index) {
            int layerSize = requestedSize.width() * requestedSize.length();
            int x = index % requestedSize.width();
            int z = (index / requestedSize.width()) % requestedSize.length();
            int depth = index / layerSize;
            // Target positions go downward from the origin layer: depth 0 is the origin's own
            // layer and each further depth is one block lower.
            BlockPos position = originalArea.origin().offset(x, -depth, z);
            // Only air is replaced, so blocks already inside the new terrain volume are kept; the
            // update flag sends the change to clients.
            if (level.getBlockState(position).isAir()) {
                level.setBlock(position, Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }

        private void cleanupOriginalBlock(ServerLevel level, int index) {
            int layerSize = originalArea.size().width() * originalArea.size().length();
            int x = index % originalArea.size().width();
            int z = (index / originalArea.size().width()) % originalArea.size().length();
            int depth = index / layerSize;
            // Positions still inside the new width, length and height are kept, so shrinking
            // clears only the cut-off columns and lower layers.
            if (x < requestedSize.width() && z < requestedSize.length() && depth < requestedSize.height()) {
                return;
            }
            BlockPos position = originalArea.origin().offset(x, -depth, z);
            // Only grass is removed from the cut-off part; any other block there is left in place.
            if (level.getBlockState(position).is(Blocks.GRASS_BLOCK)) {
                level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }

        // 校验原区域地表以上 64 层
        private int validationCount() {
            // multiplyExact throws ArithmeticException on int overflow instead of wrapping; a 16
            // by 16 area gives 256 cells per layer and 16384 checks.
            return Math.multiplyExact(Math.multiplyExact(originalArea.size().width(), originalArea.size().length()),
                    64);
        }

        private boolean isFinished() {
            // Reaching the end of cleanup means the two earlier phases are done, because process
            // advances cleanupIndex only after both are exhausted.
            return status != WorkspaceResizeStatus.STARTED || cleanupIndex >= originalArea.size().volume();
        }

        private WorkspaceResizeStatus status() {
            return status;
        }

        private WorkspaceSession originalSession() {
            return originalSession;
        }

        private WorkspaceSize requestedSize() {
            return requestedSize;
        }
    }
}
