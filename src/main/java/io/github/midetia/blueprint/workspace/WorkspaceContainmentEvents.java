/*
 * Once register has added the listener to the NeoForge game bus, each post-tick event of the
 * server hands every online player to WorkspaceService.keepPlayerWithinWorkspace. Nothing happens
 * before register is called.
 */
package io.github.midetia.blueprint.workspace;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Each server tick, sends players who left their workspace area back inside it.
 */
public final class WorkspaceContainmentEvents {
    private WorkspaceContainmentEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(WorkspaceContainmentEvents::onServerTick);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            WorkspaceService.keepPlayerWithinWorkspace(player);
        }
    }
}
