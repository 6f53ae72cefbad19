/*
 * Decides whether a player may build without using up materials. That needs creative mode, and the
 * player must be outside build mode, outside any workspace session and outside the workspace
 * dimension. The public overload gathers these four facts from the player and server. The
 * package-private overload holds the rule itself, so it can be called with plain values.
 */
package io.github.midetia.blueprint.construction;

import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.workspace.BlueprintDimensions;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public final class CreativeBuildPolicy {
    private CreativeBuildPolicy() {
    }

    public static boolean allowsUnlimitedMaterials(ServerPlayer player) {
        boolean inBuildMode = BuildModeService.isInBuildMode(player.getUUID());
        boolean inWorkspaceSession = WorkspaceSessionStore.get(player.level().getServer()).find(player.getUUID()).isPresent();
        boolean inWorkspaceDimension = player.level().dimension().equals(BlueprintDimensions.WORKSPACE_LEVEL);
        return allowsUnlimitedMaterials(player.gameMode.getGameModeForPlayer(), inBuildMode, inWorkspaceSession, inWorkspaceDimension);
    }

    static boolean allowsUnlimitedMaterials(
            GameType gameType,
            boolean inBuildMode,
            boolean inWorkspaceSession,
            boolean inWorkspaceDimension
    ) {
        return gameType == GameType.CREATIVE && !inBuildMode && !inWorkspaceSession && !inWorkspaceDimension;
    }
}
