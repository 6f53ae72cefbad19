/*
 * Wires player lifecycle events to the workspace session and, from register, also registers the
 * build protection, containment, save and resize hooks, so one call sets up the whole workspace
 * layer. Login and respawn both cancel any pending save and clear a respawn point in the workspace
 * dimension before the session is restored or left; if that finds no session, a player still in
 * the workspace dimension is moved to the overworld spawn. Logout leaves the session and informs
 * the transfer service, and new respawn points in the workspace dimension are refused.
 */
package io.github.midetia.blueprint.workspace;

import io.github.midetia.blueprint.network.transfer.BlueprintTransferService;
import io.github.midetia.blueprint.projection.ProjectionSyncService;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent;

public final class WorkspaceLifecycleEvents {
    private WorkspaceLifecycleEvents() {
    }

    /**
     * Each call adds every listener again, so this must run once.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(WorkspaceLifecycleEvents::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(WorkspaceLifecycleEvents::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(WorkspaceLifecycleEvents::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(WorkspaceLifecycleEvents::onPlayerSetSpawn);
        WorkspaceBuildProtectionEvents.register();
        WorkspaceContainmentEvents.register();
        WorkspaceSaveService.register();
        WorkspaceResizeService.register();
    }

    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WorkspaceSaveService.cancel(player.getUUID());
            clearInvalidWorkspaceRespawnPoint(player);
            // When restorePlayer reports false, the orphan check runs, and it only acts when the
            // player is in the workspace dimension.
            if (!WorkspaceService.restorePlayer(player)) {
                recoverOrphanedWorkspacePlayer(player);
            }
            // Projections are queued for the player on every login, after any restore.
            ProjectionSyncService.queueAllActiveProjections(player);
        }
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WorkspaceService.leave(player, true);
            BlueprintTransferService.onPlayerLogout(player.getUUID());
        }
    }

    private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // 重生时离开工作区会话；没有会话时把滞留在工作区维度的玩家送回主世界。
        if (event.getEntity() instanceof ServerPlayer player) {
            WorkspaceSaveService.cancel(player.getUUID());
            clearInvalidWorkspaceRespawnPoint(player);
            if (!WorkspaceService.leave(player, true)) {
                recoverOrphanedWorkspacePlayer(player);
            }
        }
    }

    private static void onPlayerSetSpawn(PlayerSetSpawnEvent event) {
        // A null new spawn, which clears the point, always passes through.
        if (!shouldBlockRespawnPoint(event.getSpawnLevel(), event.getNewSpawn())) {
            return;
        }
        // 工作区维度中的重生点一律拒绝。
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.respawn_forbidden"));
        }
    }

    /**
     * Example: any dimension with a null position gives false; the workspace dimension with a
     * position gives true.
     */
    static boolean shouldBlockRespawnPoint(ResourceKey<Level> dimension, BlockPos position) {
        return position != null && BlueprintDimensions.WORKSPACE_LEVEL.equals(dimension);
    }

    private static void clearInvalidWorkspaceRespawnPoint(ServerPlayer player) {
        // 已指向工作区维度的重生点在登录和重生时清除。
        ServerPlayer.RespawnConfig respawnConfig = player.getRespawnConfig();
        // A null config means no respawn point is set, so there is nothing to clear.
        if (respawnConfig != null && BlueprintDimensions.WORKSPACE_LEVEL.equals(respawnConfig.respawnData().dimension())) {
            player.setRespawnPosition(null, false);
        }
    }

    private static void recoverOrphanedWorkspacePlayer(ServerPlayer player) {
        if (!BlueprintDimensions.WORKSPACE_LEVEL.equals(player.level().dimension())) {
            return;
        }
        ServerLevel overworld = player.level().getServer().overworld();
        // Uses the overworld's shared respawn position, centred on the block on x and z, and keeps
        // the player's rotation; the message only goes out if the teleport succeeds.
        BlockPos spawn = overworld.getRespawnData().pos();
        if (player.teleportTo(
                overworld,
                spawn.getX() + 0.5D,
                spawn.getY(),
                spawn.getZ() + 0.5D,
                Set.of(),
                player.getYRot(),
                player.getXRot(),
                false
        )) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.workspace.respawn_recovered"));
        }
    }
}
