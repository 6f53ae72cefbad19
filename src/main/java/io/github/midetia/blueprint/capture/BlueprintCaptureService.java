/*
 * Lets a player mark a box with the blueprint axe and turns it into a stored blueprint. Two
 * right-clicks set the corners in SELECTIONS, and each change is sent to the client as a
 * CaptureSelectionPayload. save moves a finished selection into JOBS. Each server tick then reads
 * blocks from the queued jobs under a shared budget. When a job has read its whole volume,
 * complete allocates a workspace, stores the metadata, entities and blocks, and gives the player a
 * blueprint item. Both maps are keyed by player UUID, so a player has at most one selection and
 * one job, and logging out discards both.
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
import io.github.midetia.blueprint.network.capture.CaptureSelectionPayload;
import io.github.midetia.blueprint.workspace.BlueprintDimensions;
import io.github.midetia.blueprint.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 在服务端分批捕获玩家选中的方块和实体。
 */
public final class BlueprintCaptureService {
    /**
     * Cap on block positions read across all jobs in one tick, spent in JOBS iteration order.
     */
    private static final int GLOBAL_BLOCK_BUDGET_PER_TICK = 8_192;
    /**
     * Per-job cap per tick; with a total budget of 8192, up to eight jobs can each read 1024
     * positions in one tick.
     */
    private static final int JOB_SLICE_LIMIT = 1024;
    private static final Map<UUID, Selection> SELECTIONS = new HashMap<>();
    /**
     * Insertion order means the oldest jobs get budget first on every tick. For example, with ten
     * jobs the first eight take 1024 positions each and the last two wait until an earlier job
     * finishes.
     */
    private static final Map<UUID, CaptureJob> JOBS = new LinkedHashMap<>();

    private BlueprintCaptureService() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(BlueprintCaptureService::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(BlueprintCaptureService::onServerTick);
        // Logout drops both the selection and any running job, discarding the blocks read so far.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            SELECTIONS.remove(event.getEntity().getUUID());
            JOBS.remove(event.getEntity().getUUID());
        });
    }

    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only server-side players holding the axe in the hand that fired the event are handled;
        // every other click keeps its normal interaction.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isHoldingBlueprintAxe(player, event.getHand())) {
            return;
        }

        event.setCancellationResult(InteractionResult.SUCCESS);
        // Cancelling with SUCCESS suppresses the clicked block's own use behaviour, even when the
        // click is rejected below.
        event.setCanceled(true);
        // While a job runs, clicks cannot change the selection; the player is only told that
        // saving is in progress.
        if (JOBS.containsKey(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.capture.saving"));
            return;
        }

        Selection selection = SELECTIONS.get(player.getUUID());
        BlockPos clicked = event.getPos().immutable();
        // A new first corner is started when there is no selection, when the stored one is in
        // another dimension, or when both corners are already set. A third click therefore
        // restarts the box instead of moving the second corner.
        if (selection == null || !selection.dimension().equals(player.level().dimension()) || selection.second().isPresent()) {
            Selection newSelection = new Selection(player.level().dimension(), clicked, Optional.empty());
            SELECTIONS.put(player.getUUID(), newSelection);
            syncSelection(player, newSelection);
            player.sendSystemMessage(Component.translatable(
                    "message.mod_blueprint.capture.first_corner_set",
                    clicked.getX(),
                    clicked.getY(),
                    clicked.getZ()
            ));
            return;
        }

        Selection completed = new Selection(selection.dimension(), selection.first(), Optional.of(clicked));
        try {
            // Called only for its exception: an IllegalArgumentException from size() is treated as
            // an oversized box. The stored one-corner selection is kept, so the player can click a
            // different second corner.
            completed.bounds().orElseThrow().size();
        } catch (IllegalArgumentException exception) {
            player.sendSystemMessage(Component.translatable(
                    "message.mod_blueprint.capture.selection_too_large",
                    WorkspaceSize.MAX_WIDTH,
                    WorkspaceSize.MAX_LENGTH,
                    WorkspaceSize.MAX_HEIGHT
            ));
            return;
        }

        SELECTIONS.put(player.getUUID(), completed);
        syncSelection(player, completed);
        WorkspaceSize size = completed.bounds().orElseThrow().size();
        player.sendSystemMessage(Component.translatable(
                "message.mod_blueprint.capture.second_corner_set",
                size.width(),
                size.height(),
                size.length()
        ));
    }

    public static void save(ServerPlayer player) {
        // Either hand counts here, unlike the click handler, which checks only the event's hand.
        if (!isHoldingBlueprintAxe(player, InteractionHand.MAIN_HAND) && !isHoldingBlueprintAxe(player, InteractionHand.OFF_HAND)) {
            return;
        }
        if (JOBS.containsKey(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.capture.saving"));
            return;
        }
        Selection selection = SELECTIONS.get(player.getUUID());
        if (selection == null || selection.second().isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.capture.selection_required"));
            return;
        }
        // orElseThrow cannot throw here, because the second corner was checked just above.
        SelectionBounds bounds = selection.bounds().orElseThrow();
        WorkspaceSize size = bounds.size();
        // The selection is consumed when the job is queued, so the next click starts a new box.
        // The client display is only cleared in complete.
        SELECTIONS.remove(player.getUUID());
        JOBS.put(player.getUUID(), new CaptureJob(player.getUUID(), selection.dimension(), bounds, size));
        player.sendSystemMessage(Component.translatable("message.mod_blueprint.capture.saving"));
    }

    private static boolean isHoldingBlueprintAxe(ServerPlayer player, InteractionHand hand) {
        return player.getItemInHand(hand).is(BlueprintContent.BLUEPRINT_AXE.get());
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (JOBS.isEmpty()) {
            return;
        }

        MinecraftServer server = event.getServer();
        int remainingBudget = GLOBAL_BLOCK_BUDGET_PER_TICK;
        Iterator<Map.Entry<UUID, CaptureJob>> iterator = JOBS.entrySet().iterator();
        // Iteration stops once the budget reaches zero, and the remaining jobs continue next tick.
        while (iterator.hasNext() && remainingBudget > 0) {
            Map.Entry<UUID, CaptureJob> entry = iterator.next();
            CaptureJob job = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            ServerLevel level = server.getLevel(job.dimension());
            // A job is dropped without output if its player is offline or its dimension's level is
            // not available.
            if (player == null || level == null) {
                iterator.remove();
                continue;
            }

            // Each job reads at most the smaller of JOB_SLICE_LIMIT and the remaining budget. For
            // example, with 500 left the job reads 500 positions, the budget drops to zero and the
            // loop ends.
            int processed = job.read(level, Math.min(JOB_SLICE_LIMIT, remainingBudget));
            remainingBudget -= processed;
            if (job.isFinished()) {
                // Removed through the iterator before complete runs, which keeps the iteration
                // valid and lets the player start another capture.
                iterator.remove();
                complete(server, player, level, job);
            }
        }
    }

    private static void complete(MinecraftServer server, ServerPlayer player, ServerLevel sourceLevel, CaptureJob job) {
        // The workspace area is allocated even when the workspace level is missing; only its
        // preparation is skipped in that case.
        WorkspaceArea workspace = WorkspaceSessionStore.get(server).allocate(job.size());
        ServerLevel workspaceLevel = server.getLevel(BlueprintDimensions.WORKSPACE_LEVEL);
        if (workspaceLevel != null) {
            WorkspaceService.prepareNewWorkspace(workspaceLevel, workspace);
        }
        // The translated auto_name text, as a plain string, is used for both the metadata and the
        // item.
        String name = Component.translatable("message.mod_blueprint.capture.auto_name").getString();
        BlueprintMetadata metadata = BlueprintStore.get(server).create(player.getUUID(), name, workspace);

        BlockPos minimum = job.bounds().minimum();
        BlockPos maximum = job.bounds().maximum();
        // Bounds are inclusive block corners, so the entity box extends one past the maximum to
        // cover the last block. For example, minimum (0,64,0) and maximum (2,66,4) give a box from
        // 0,64,0 to 3,67,5.
        AABB entityBounds = new AABB(
                minimum.getX(),
                minimum.getY(),
                minimum.getZ(),
                maximum.getX() + 1,
                maximum.getY() + 1,
                maximum.getZ() + 1
        );
        // Entities are read all at once here, on the final tick, while blocks may come from
        // earlier ticks. Entity positions are taken relative to the selection minimum.
        List<BlueprintEntity> entities = BlueprintEntitySnapshots.findSupported(sourceLevel, entityBounds).stream()
                .map(entity -> BlueprintEntitySnapshots.capture(entity, job.bounds().minimum()))
                .toList();

        BlueprintDataStore.get(server).put(new BlueprintStructure(
                metadata.id(),
                job.size(),
                job.blocks(),
                entities,
                List.of(),
                Optional.of(workspace.origin())
        ));

        ItemStack blueprint = BlueprintItemFactory.create(metadata.id(), name);
        // If the inventory has no room the item is dropped at the player. broadcastFullState then
        // resends the inventory menu to the client.
        if (!player.getInventory().add(blueprint)) {
            player.drop(blueprint, false);
        }
        player.inventoryMenu.broadcastFullState();

        // Two empty corners tell the client to clear the selection it shows.
        PacketDistributor.sendToPlayer(player, new CaptureSelectionPayload(Optional.empty(), Optional.empty()));
        player.sendSystemMessage(Component.translatable(
                "message.mod_blueprint.capture.saved",
                job.size().width(),
                job.size().height(),
                job.size().length(),
                job.blocks().size()
        ));
    }

    private static void syncSelection(ServerPlayer player, Selection selection) {
        // The second corner is sent as-is, so it is empty after the first click.
        PacketDistributor.sendToPlayer(player, new CaptureSelectionPayload(Optional.of(selection.first()), selection.second()));
    }

    private record Selection(ResourceKey<Level> dimension, BlockPos first, Optional<BlockPos> second) {
        /**
         * Stores immutable copies, so a mutable BlockPos passed in cannot later shift a stored
         * corner.
         */
        private Selection {
            first = first.immutable();
            second = second.map(BlockPos::immutable);
        }

        private Optional<SelectionBounds> bounds() {
            // Empty until the second corner exists.
            return second.map(secondPosition -> SelectionBounds.between(first, secondPosition));
        }
    }

    /**
     * 按 X、Z、Y 顺序分批累积非空气方块，所有任务共用每刻的全局预算。
     */
    private static final class CaptureJob {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final SelectionBounds bounds;
        private final WorkspaceSize size;
        /**
         * Volume of the box; the job is finished when nextIndex reaches it.
         */
        private final int totalBlocks;
        private final List<BlueprintBlock> blocks = new ArrayList<>();
        /**
         * Linear cursor over the box, decoded into x, z and y in read and kept between ticks.
         */
        private int nextIndex;

        private CaptureJob(UUID playerId, ResourceKey<Level> dimension, SelectionBounds bounds, WorkspaceSize size) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.bounds = bounds;
            this.size = size;
            this.totalBlocks = size.volume();
        }

        private int read(ServerLevel level, int budget) {
            int processed = 0;
            // x varies fastest, then z, then y per layer. For example, width 3 and length 5 give a
            // layerSize of 15, and index 17 decodes to x 2, z 0, y 1.
            int layerSize = size.width() * size.length();
            while (processed < budget && nextIndex < totalBlocks) {
                int x = nextIndex % size.width();
                int z = (nextIndex / size.width()) % size.length();
                int y = nextIndex / layerSize;
                BlockState state = level.getBlockState(bounds.minimum().offset(x, y, z));
                // Air is skipped but still counts against the budget, so processed counts every
                // position visited, not the blocks kept.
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

        private ResourceKey<Level> dimension() {
            return dimension;
        }

        private SelectionBounds bounds() {
            return bounds;
        }

        private WorkspaceSize size() {
            return size;
        }

        private List<BlueprintBlock> blocks() {
            // Returns an unmodifiable snapshot of the blocks collected so far.
            return List.copyOf(blocks);
        }
    }
}
