/*
 * Registers the preparation and resize services, then Fabric hooks that keep players within
 * workspace rules. Block-break, attack, use-block and use-item hooks hand their decisions to
 * FabricWorkspaceService. Disconnecting or dying ends a session with a save, and joining recovers
 * players who were left in the workspace dimension. An end-of-tick check pulls players back to the
 * workspace spawn whenever they step outside their session's area.
 */
package io.github.midetia.blueprint.fabric.workspace;

import io.github.midetia.blueprint.data.blueprint.WorkspaceSession;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;

import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class FabricWorkspaceLifecycle {
    private FabricWorkspaceLifecycle() {
    }

    public static void register() {
        FabricWorkspacePreparationService.register();
        FabricWorkspaceResizeService.register();
        // Returning false from BEFORE cancels the break; breaks by non-server players are always
        // allowed here.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) ->
            !(player instanceof ServerPlayer serverPlayer)
                || FabricWorkspaceService.canBreak(serverPlayer, pos, state));
        // Runs after a successful break so the workspace can record the resulting block state.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                FabricWorkspaceService.recordFinalState(serverPlayer, pos);
            }
        });
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
            FabricWorkspaceService.beforeAttackEntity(player, entity));
        UseBlockCallback.EVENT.register((player, level, hand, hit) ->
            FabricWorkspaceService.beforeUseBlock(player, level, hand, hit));
        UseItemCallback.EVENT.register(FabricWorkspaceService::beforeUseItem);

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            FabricWorkspaceService.leaveAndSave(handler.getPlayer()));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            // Clears a stored respawn point in the workspace dimension before any session
            // handling.
            clearInvalidWorkspaceRespawn(player);
            // A player with a session is either saved out of the workspace, if they joined inside
            // the dimension, or restored if they joined elsewhere.
            if (FabricWorkspaceService.hasSession(player)) {
                if (player.level().dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) {
                    FabricWorkspaceService.leaveAndSave(player);
                } else {
                    FabricWorkspaceService.restorePlayer(player);
                }
                return;
            }
            // Without a session the player has no workspace to stay in, so they go to the
            // overworld respawn point, centred on the block by the 0.5 offsets.
            if (player.level().dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) {
                ServerLevel overworld = server.overworld();
                BlockPos spawn = overworld.getRespawnData().pos();
                player.teleportTo(overworld, spawn.getX() + 0.5D, spawn.getY(),
                    spawn.getZ() + 0.5D, Set.of(), player.getYRot(), player.getXRot(), false);
                player.sendSystemMessage(Component.translatable(
                    "message.mod_blueprint.workspace.respawn_recovered"));
            }
        });

        // Returning false cancels the death; the session is saved and closed, and health is reset
        // to maximum so the player survives.
        ServerPlayerEvents.ALLOW_DEATH.register((player, source, amount) -> {
            if (!FabricWorkspaceService.hasSession(player)) {
                return true;
            }
            FabricWorkspaceService.leaveAndSave(player);
            player.setHealth(player.getMaxHealth());
            return false;
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (!player.level().dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) {
                    continue;
                }
                Optional<WorkspaceSession> session = WorkspaceSessionStore.get(server)
                    .find(player.getUUID());
                // Players in the dimension without a session are skipped; only session holders
                // whose block position lies outside their area are moved.
                if (session.isEmpty() || session.get().workspace().contains(player.blockPosition())) {
                    continue;
                }
                Vec3 spawn = session.get().workspace().spawnPosition();
                // The teleport stays in the player's current level and keeps their rotation.
                player.teleportTo(player.level(), spawn.x, spawn.y, spawn.z,
                    Set.of(), player.getYRot(), player.getXRot(), false);
            }
        });
    }

    /**
     * Passing null to setRespawnPosition removes the respawn point, but only when it lies in the
     * workspace dimension.
     */
    private static void clearInvalidWorkspaceRespawn(ServerPlayer player) {
        ServerPlayer.RespawnConfig respawn = player.getRespawnConfig();
        if (respawn != null && respawn.respawnData().dimension().equals(
                BlueprintWorkspaceDimensions.LEVEL)) {
            player.setRespawnPosition(null, false);
        }
    }
}
