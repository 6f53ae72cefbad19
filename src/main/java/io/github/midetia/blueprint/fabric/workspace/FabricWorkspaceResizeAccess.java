/*
 * Public entry point that forwards a resize request unchanged to the package-private
 * FabricWorkspaceResizeService.begin.
 */
package io.github.midetia.blueprint.fabric.workspace;

import net.minecraft.server.level.ServerPlayer;

public final class FabricWorkspaceResizeAccess {
    private FabricWorkspaceResizeAccess() {
    }

    public static void begin(ServerPlayer player, int width, int length, int layers) {
        FabricWorkspaceResizeService.begin(player, width, length, layers);
    }
}
