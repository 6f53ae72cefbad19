/*
 * Resizes a workspace in the workspace dimension by reworking its terrain over several server
 * ticks, then stores the new area. begin checks the request and queues one Job per group; a group
 * is the blueprint id shared by its editors or, when there is none, the player's own id. At the
 * end of each server tick the jobs run in insertion order under a shared budget, and a job whose
 * initiator is offline continues under another online editor of the blueprint. When a job's cursor
 * has covered both the old and the new size, complete writes the new area into every member
 * session, notifies online members and updates the blueprint metadata.
 */
package io.github.midetia.blueprint.fabric.workspace;

import io.github.midetia.blueprint.data.blueprint.BlueprintEntitySnapshots;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceArea;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSession;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.fabric.network.FabricWorkspaceNetworking;
import io.github.midetia.blueprint.network.workspace.WorkspaceSizeSyncPayload;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

final class FabricWorkspaceResizeService {
    /**
     * Work units per server tick, shared across all jobs. Each index a job visits costs one unit
     * whether or not a block changes.
     */
    private static final int BUDGET = 4_096;
    /**
     * Keyed by groupKey, so the editors of one blueprint can run only one resize at a time.
     */
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();

    private FabricWorkspaceResizeService() {
    }

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(FabricWorkspaceResizeService::tick);
    }

    /**
     * Returns false when the player has no workspace session.
     */
    static boolean isResizing(ServerPlayer player) {
        return WorkspaceSessionStore.get(player.level().getServer())
            .find(player.getUUID())
            .map(FabricWorkspaceResizeService::isResizing)
            .orElse(false);
    }

    static boolean isResizing(WorkspaceSession session) {
        return JOBS.containsKey(groupKey(session));
    }

    /**
     * Ignored silently outside the workspace dimension or when the player has no session; every
     * other refusal is reported to the player. Invalid sizes are caught through the
     * IllegalArgumentException thrown by the WorkspaceSize constructor. The job keeps the session
     * as it was at this call.
     */
    static void begin(ServerPlayer player, int width, int length, int layers) {
        if (!player.level().dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) {
            return;
        }
        Optional<WorkspaceSession> found = WorkspaceSessionStore.get(player.level().getServer())
            .find(player.getUUID());
        if (found.isEmpty()) {
            return;
        }
        WorkspaceSession session = found.get();
        UUID group = groupKey(session);
        if (JOBS.containsKey(group)) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.resize_in_progress"));
            return;
        }
        WorkspaceSize size;
        try {
            size = new WorkspaceSize(width, length, layers);
        } catch (IllegalArgumentException exception) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.resize_invalid"));
            return;
        }
        // Any recorded edit or supported entity that would fall outside the new bounds blocks the
        // resize.
        if (hasContentOutside(player, session, size)) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.resize_content_outside"));
            return;
        }
        JOBS.put(group, new Job(player.getUUID(), session, size));
        player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.resizing"));
    }

    /**
     * Edit positions are tested directly. Entities are first gathered from the current area's box,
     * from terrainBottomY to maximumYExclusive, and their block positions are then tested against
     * the target size.
     */
    private static boolean hasContentOutside(
        ServerPlayer player,
        WorkspaceSession session,
        WorkspaceSize target
    ) {
        if (session.edits().stream().anyMatch(edit ->
            outside(edit.position(), session.workspace().origin(), target))) {
            return true;
        }
        WorkspaceArea current = session.workspace();
        AABB bounds = new AABB(
            current.origin().getX(),
            current.terrainBottomY(),
            current.origin().getZ(),
            current.origin().getX() + current.size().width(),
            current.maximumYExclusive(),
            current.origin().getZ() + current.size().length()
        );
        return BlueprintEntitySnapshots.findSupported(player.level(), bounds).stream()
            .anyMatch(entity -> outside(entity.blockPosition(), current.origin(), target));
    }

    /**
     * Horizontal bounds are half-open from the origin. Vertically, the allowed band starts height
     * - 1 below the origin y and spans 64 blocks; with origin y 100 and height 10, that is y 91 to
     * 154.
     */
    private static boolean outside(BlockPos pos, BlockPos origin, WorkspaceSize target) {
        return pos.getX() < origin.getX()
            || pos.getZ() < origin.getZ()
            || pos.getX() >= origin.getX() + target.width()
            || pos.getZ() >= origin.getZ() + target.length()
            || pos.getY() < origin.getY() - target.height() + 1
            || pos.getY() >= origin.getY() - target.height() + 1 + 64;
    }

    /**
     * A job whose initiator is offline falls back to firstOnline. When no editor is online, the
     * job is dropped without calling complete, so the stored sessions keep the old area.
     */
    private static void tick(MinecraftServer server) {
        ServerLevel level = server.getLevel(BlueprintWorkspaceDimensions.LEVEL);
        if (level == null || JOBS.isEmpty()) {
            return;
        }
        int remaining = BUDGET;
        Iterator<Map.Entry<UUID, Job>> iterator = JOBS.entrySet().iterator();
        while (iterator.hasNext() && remaining > 0) {
            Job job = iterator.next().getValue();
            ServerPlayer actor = server.getPlayerList().getPlayer(job.initiator);
            if (actor == null) {
                actor = job.firstOnline(server);
            }
            if (actor == null) {
                iterator.remove();
                continue;
            }
            int used = job.process(level, remaining);
            remaining -= used;
            if (job.done()) {
                // Removed before complete runs, so isResizing is already false for the group
                // during that call.
                iterator.remove();
                complete(server, actor, job);
            }
        }
    }

    /**
     * Builds the new area from the original origin and the new size. With a blueprint id, every
     * current editor session in the store is rewritten with that area and its other fields are
     * kept; without one, the only member is the session captured at begin. Online members get a
     * size sync packet and a chat message with width, length and height.
     */
    private static void complete(MinecraftServer server, ServerPlayer actor, Job job) {
        WorkspaceSessionStore store = WorkspaceSessionStore.get(server);
        WorkspaceArea area = new WorkspaceArea(job.original.workspace().origin(), job.size);
        List<WorkspaceSession> members = job.original.blueprintId()
            .map(store::findEditors)
            .orElse(List.of(job.original));
        for (WorkspaceSession member : members) {
            store.put(new WorkspaceSession(
                member.playerId(),
                member.blueprintId(),
                area,
                member.selection(),
                member.returnLocation(),
                member.inventorySnapshot(),
                member.edits()
            ));
            ServerPlayer online = server.getPlayerList().getPlayer(member.playerId());
            if (online != null) {
                FabricWorkspaceNetworking.sendSize(
                    online,
                    new WorkspaceSizeSyncPayload(area.size())
                );
                online.sendSystemMessage(Component.translatable(
                    "message.mod_blueprint.workspace.resized",
                    area.size().width(),
                    area.size().length(),
                    area.size().height()
                ));
            }
        }
        // Replaces only the area of the blueprint's stored metadata and keeps id, owner and name.
        // Skipped when there is no blueprint id or no stored entry.
        job.original.blueprintId()
            .flatMap(id -> BlueprintStore.get(server).find(id))
            .ifPresent(metadata -> BlueprintStore.get(server).update(new BlueprintMetadata(
                metadata.id(),
                metadata.ownerId(),
                metadata.name(),
                area
            )));
    }

    /**
     * Returns the blueprint id when the session has one, otherwise the player's id, so solo
     * workspaces are grouped per player.
     */
    private static UUID groupKey(WorkspaceSession session) {
        return session.blueprintId().orElse(session.playerId());
    }

    /**
     * index is a single cursor shared by the fill pass over the new size and the clear pass over
     * the old size.
     */
    private static final class Job {
        final UUID initiator;
        final WorkspaceSession original;
        final WorkspaceSize size;
        int index;

        Job(UUID initiator, WorkspaceSession original, WorkspaceSize size) {
            this.initiator = initiator;
            this.original = original;
            this.size = size;
        }

        /**
         * Returns null for a session without a blueprint id, or when no editor of the blueprint is
         * online. Otherwise it returns the first online editor in the store's order.
         */
        ServerPlayer firstOnline(MinecraftServer server) {
            return original.blueprintId()
                .map(id -> WorkspaceSessionStore.get(server).findEditors(id).stream()
                    .map(member -> server.getPlayerList().getPlayer(member.playerId()))
                    .filter(Objects::nonNull)
                    .findFirst().orElse(null))
                .orElse(null);
        }

        // Fills terrain inside the new size and clears terrain that falls outside it, downward from the origin.
        int process(ServerLevel level, int budget) {
            int used = 0;
            WorkspaceArea old = original.workspace();
            int total = Math.max(old.size().volume(), size.volume());
            // Each index is decoded with x varying fastest, then z, then depth: once against the
            // new size and once against the old. Depth counts downward from the old origin y. For
            // example, with old width 4, new width 2 and length 1, index 3 decodes against the old
            // size to x = 3, which is at least the new width, so grass there becomes air.
            for (; used < budget && index < total; used++) {
                int current = index++;
                if (current < size.volume()) {
                    int layer = size.width() * size.length();
                    int x = current % size.width();
                    int z = current / size.width() % size.length();
                    int depth = current / layer;
                    BlockPos position = old.origin().offset(x, -depth, z);
                    // Only air is filled, so blocks already present inside the new size stay in
                    // place.
                    if (level.getBlockState(position).isAir()) {
                        level.setBlock(position, Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
                if (current < old.size().volume()) {
                    int layer = old.size().width() * old.size().length();
                    int x = current % old.size().width();
                    int z = current / old.size().width() % old.size().length();
                    int depth = current / layer;
                    // Old positions still inside the new size are left alone; of the positions
                    // outside it, only grass is cleared.
                    if (x >= size.width() || z >= size.length() || depth >= size.height()) {
                        BlockPos position = old.origin().offset(x, -depth, z);
                        if (level.getBlockState(position).is(Blocks.GRASS_BLOCK)) {
                            level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
            return used;
        }

        /**
         * Uses the same bound as the loop in process, so the job is done once the larger of the
         * two volumes has been walked.
         */
        boolean done() {
            return index >= Math.max(original.workspace().size().volume(), size.volume());
        }
    }

}
