/*
 * Lets a player holding the blueprint axe mark two corners outside the workspace dimension and
 * save that box as a new blueprint. Selections and capture jobs live in static maps keyed by
 * player UUID. save turns a complete selection into a job. Each server tick, tick spreads a shared
 * block-read budget over jobs in the order they were added. A finished job allocates a workspace
 * area and stores metadata and a structure of blocks plus supported entities, then hands the
 * player a blueprint item. Respawn and player copy clear both maps for that player.
 */
package io.github.midetia.blueprint.capture;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntitySnapshots;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.SelectionBounds;
import io.github.midetia.blueprint.data.blueprint.WorkspaceArea;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.fabric.network.FabricProjectionNetworking;
import io.github.midetia.blueprint.fabric.network.capture.FabricCaptureSelectionPayload;
import io.github.midetia.blueprint.fabric.workspace.BlueprintWorkspaceDimensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class FabricBlueprintCaptureService {
    /**
     * Total block positions read across all jobs in one tick.
     */
    private static final int GLOBAL_BLOCK_BUDGET_PER_TICK = 8192;
    /**
     * Most positions a single job may read in one tick; with 8192 and 1024, up to eight jobs move
     * forward per tick.
     */
    private static final int JOB_SLICE_LIMIT = 1024;
    /**
     * At most one selection per player; a second-corner click replaces it with the complete form.
     */
    private static final Map<UUID, Selection> SELECTIONS = new HashMap<>();
    /**
     * Insertion order lets earlier jobs draw on the tick budget first.
     */
    private static final Map<UUID, CaptureJob> JOBS = new LinkedHashMap<>();

    private FabricBlueprintCaptureService() {
    }

    /**
     * COPY_FROM and AFTER_RESPAWN both clear the player's selection and any unfinished job, so a
     * capture running at death or respawn is discarded without saving.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(FabricBlueprintCaptureService::tick);
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> clear(oldPlayer.getUUID()));
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> clear(newPlayer.getUUID()));
    }

    public static void selectCorner(ServerPlayer player, BlockPos clicked) {
        // Corners are ignored without the axe in either hand or inside the workspace dimension.
        if (!holdingAxe(player) || player.level().dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) {
            return;
        }
        // While a save job runs, clicks only repeat the saving message.
        if (JOBS.containsKey(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.capture.saving"));
            return;
        }

        Selection existing = SELECTIONS.get(player.getUUID());
        // A click starts over with a new first corner when there is no selection, the selection is
        // in another dimension, or it is already complete, so a third click begins a fresh box.
        if (existing == null
                || !existing.dimension().equals(player.level().dimension())
                || existing.second().isPresent()) {
            Selection selection = new Selection(player.level().dimension(), clicked, Optional.empty());
            SELECTIONS.put(player.getUUID(), selection);
            sync(player, selection);
            player.sendSystemMessage(Component.translatable(
                    "message.mod_blueprint.capture.first_corner_set",
                    clicked.getX(),
                    clicked.getY(),
                    clicked.getZ()
            ));
            return;
        }

        Selection complete = new Selection(existing.dimension(), existing.first(), Optional.of(clicked));
        try {
            // An IllegalArgumentException from building the bounds or their size is reported as a
            // too-large selection, and the stored half-selection is kept.
            WorkspaceSize size = complete.bounds().orElseThrow().size();
            SELECTIONS.put(player.getUUID(), complete);
            sync(player, complete);
            player.sendSystemMessage(Component.translatable(
                    "message.mod_blueprint.capture.second_corner_set",
                    size.width(),
                    size.height(),
                    size.length()
            ));
        } catch (IllegalArgumentException exception) {
            // 选区过大时保留原第一角，玩家可以重新选择第二角。
            player.sendSystemMessage(Component.translatable(
                    "message.mod_blueprint.capture.selection_too_large",
                    WorkspaceSize.MAX_WIDTH,
                    WorkspaceSize.MAX_LENGTH,
                    WorkspaceSize.MAX_HEIGHT
            ));
        }
    }

    public static void save(ServerPlayer player) {
        if (!holdingAxe(player) || JOBS.containsKey(player.getUUID())) {
            return;
        }
        Selection selection = SELECTIONS.get(player.getUUID());
        if (selection == null || selection.second().isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.capture.selection_required"));
            return;
        }

        // The second corner was checked just above, so the bounds are present.
        SelectionBounds bounds = selection.bounds().orElseThrow();
        // The selection is handed over to the job, and a new selection cannot start until the job
        // ends.
        SELECTIONS.remove(player.getUUID());
        // 方块在之后的服务器 tick 中分批读取；客户端选框立即清空。
        JOBS.put(player.getUUID(), new CaptureJob(player.getUUID(), selection.dimension(), bounds, bounds.size()));
        FabricProjectionNetworking.send(player, new FabricCaptureSelectionPayload(Optional.empty(), Optional.empty()));
        player.sendSystemMessage(Component.translatable("message.mod_blueprint.capture.saving"));
    }

    /**
     * Only a half-made selection with just its first corner can be cancelled; a complete one stays
     * until it is saved or restarted by a click.
     */
    public static void cancelSelection(ServerPlayer player) {
        if (!holdingAxe(player) || JOBS.containsKey(player.getUUID())) {
            return;
        }
        Selection selection = SELECTIONS.get(player.getUUID());
        if (selection == null || selection.second().isPresent()) {
            return;
        }
        SELECTIONS.remove(player.getUUID());
        FabricProjectionNetworking.send(player, new FabricCaptureSelectionPayload(Optional.empty(), Optional.empty()));
        player.sendSystemMessage(Component.translatable("message.mod_blueprint.capture.selection_cancelled"));
    }

    private static void tick(MinecraftServer server) {
        if (JOBS.isEmpty()) {
            return;
        }
        int budget = GLOBAL_BLOCK_BUDGET_PER_TICK;
        Iterator<Map.Entry<UUID, CaptureJob>> jobs = JOBS.entrySet().iterator();
        // Jobs are visited until the budget runs out; the rest wait for the next tick.
        while (jobs.hasNext() && budget > 0) {
            CaptureJob job = jobs.next().getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(job.playerId());
            ServerLevel level = server.getLevel(job.dimension());
            // A job whose player is offline or whose dimension is not loaded is dropped without
            // saving.
            if (player == null || level == null) {
                jobs.remove();
                continue;
            }

            // Each job gets min(1024, remaining budget). With nine large jobs, the first eight
            // take 1024 each, using all 8192, and the ninth gets nothing this tick.
            int processed = job.read(level, Math.min(JOB_SLICE_LIMIT, budget));
            budget -= processed;
            // The job is removed before complete runs.
            if (job.finished()) {
                jobs.remove();
                complete(server, player, level, job);
            }
        }
    }

    /**
     * Turns a finished job into a stored blueprint, using a translated auto name and a workspace
     * area sized to the selection.
     */
    private static void complete(MinecraftServer server, ServerPlayer player, ServerLevel level, CaptureJob job) {
        WorkspaceArea area = WorkspaceSessionStore.get(server).allocate(job.size());
        String name = Component.translatable("message.mod_blueprint.capture.auto_name").getString();
        BlueprintMetadata metadata = BlueprintStore.get(server).create(player.getUUID(), name, area);
        BlockPos minimum = job.bounds().minimum();
        // The box runs to maximum + 1 on each axis, so entities anywhere inside the last blocks
        // are included; captured entities are placed relative to the minimum corner.
        AABB entityBounds = new AABB(
                minimum.getX(),
                minimum.getY(),
                minimum.getZ(),
                job.bounds().maximum().getX() + 1,
                job.bounds().maximum().getY() + 1,
                job.bounds().maximum().getZ() + 1
        );
        List<BlueprintEntity> entities = BlueprintEntitySnapshots.findSupported(level, entityBounds).stream()
                .map(entity -> BlueprintEntitySnapshots.capture(entity, minimum))
                .toList();
        BlueprintDataStore.get(server).put(new BlueprintStructure(
                metadata.id(),
                job.size(),
                job.blocks(),
                entities,
                List.of(),
                Optional.of(area.origin())
        ));

        ItemStack blueprint = BlueprintItemFactory.create(metadata.id(), name);
        // If the inventory has no room, the item is dropped at the player instead.
        if (!player.getInventory().add(blueprint)) {
            player.drop(blueprint, false);
        }
        player.inventoryMenu.broadcastFullState();
        player.sendSystemMessage(Component.translatable(
                "message.mod_blueprint.capture.saved",
                job.size().width(),
                job.size().height(),
                job.size().length(),
                job.blocks().size()
        ));
    }

    private static boolean holdingAxe(ServerPlayer player) {
        return player.getMainHandItem().is(BlueprintContent.BLUEPRINT_AXE)
                || player.getOffhandItem().is(BlueprintContent.BLUEPRINT_AXE);
    }

    /**
     * The second corner may be empty, which tells the client only the first corner is set.
     */
    private static void sync(ServerPlayer player, Selection selection) {
        FabricProjectionNetworking.send(
                player,
                new FabricCaptureSelectionPayload(Optional.of(selection.first()), selection.second())
        );
    }

    private static void clear(UUID playerId) {
        SELECTIONS.remove(playerId);
        JOBS.remove(playerId);
    }

    /**
     * The compact constructor stores immutable copies, so a mutable clicked position cannot change
     * the selection later.
     */
    private record Selection(ResourceKey<Level> dimension, BlockPos first, Optional<BlockPos> second) {
        private Selection {
            first = first.immutable();
            second = second.map(BlockPos::immutable);
        }

        /**
         * Empty until the second corner is set.
         */
        private Optional<SelectionBounds> bounds() {
            return second.map(value -> SelectionBounds.between(first, value));
        }
    }

    /**
     * Walks the box one position at a time over many ticks: x changes fastest, then z, then y, and
     * only non-air states are kept.
     */
    private static final class CaptureJob {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final SelectionBounds bounds;
        private final WorkspaceSize size;
        private final int totalBlocks;
        private final List<BlueprintBlock> blocks = new ArrayList<>();
        private int nextIndex;

        private CaptureJob(
                UUID playerId,
                ResourceKey<Level> dimension,
                SelectionBounds bounds,
                WorkspaceSize size
        ) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.bounds = bounds;
            this.size = size;
            this.totalBlocks = size.volume();
        }

        /**
         * Example with width 3 and length 2 (layer size 6): index 7 gives x = 7 % 3 = 1, z = (7 /
         * 3) % 2 = 0, y = 7 / 6 = 1. Positions are stored relative to the minimum corner. The
         * return value counts every position visited, air included, so air also uses up budget.
         */
        private int read(ServerLevel level, int budget) {
            int processed = 0;
            int layerSize = size.width() * size.length();
            while (processed < budget && nextIndex < totalBlocks) {
                int x = nextIndex % size.width();
                int z = (nextIndex / size.width()) % size.length();
                int y = nextIndex / layerSize;
                BlockState state = level.getBlockState(bounds.minimum().offset(x, y, z));
                if (!state.isAir()) {
                    blocks.add(new BlueprintBlock(new BlockPos(x, y, z), state));
                }
                processed++;
                nextIndex++;
            }
            return processed;
        }

        private boolean finished() {
            return nextIndex >= totalBlocks;
        }

        private UUID playerId() {
            return playerId;
        }

        private ResourceKey<Level> dimension() {
            return dimension;
        }

        private SelectionBounds bounds() {
            return bounds;
        }

        private WorkspaceSize size() {
            return size;
        }

        /**
         * Returns an unmodifiable copy, so the stored structure does not share the job's working
         * list.
         */
        private List<BlueprintBlock> blocks() {
            return List.copyOf(blocks);
        }
    }
}
