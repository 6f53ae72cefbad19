/*
 * Every tenth server tick, each online player with a still-valid blueprint workbench menu open
 * gets a fresh material refresh payload, but it is only sent when it differs from the last one
 * sent to that player. LAST_SENT is keyed by player UUID and is cleared for any player whose menu
 * is closed or invalid, so reopening a workbench always triggers a new send.
 */
package io.github.midetia.blueprint.fabric.workbench;

import io.github.midetia.blueprint.fabric.network.FabricWorkbenchNetworking;
import io.github.midetia.blueprint.menu.BlueprintWorkbenchMenu;
import io.github.midetia.blueprint.network.workbench.WorkbenchMaterialRefreshPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class FabricWorkbenchDetailSyncService {
    private static final int REFRESH_INTERVAL = 10;
    private static final Map<UUID, WorkbenchMaterialRefreshPayload> LAST_SENT = new HashMap<>();

    private FabricWorkbenchDetailSyncService() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(FabricWorkbenchDetailSyncService::tick);
    }

    private static void tick(MinecraftServer server) {
        // The tick counter modulo 10 limits the scan to one pass every ten ticks; for example,
        // ticks 0, 10 and 20 run and tick 15 returns at once.
        if (server.getTickCount() % REFRESH_INTERVAL != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!(player.containerMenu instanceof BlueprintWorkbenchMenu menu) || !menu.stillValid(player)) {
                LAST_SENT.remove(player.getUUID());
                continue;
            }
            WorkbenchMaterialRefreshPayload refresh = FabricWorkbenchDetailService.materials(player, menu);
            // A null map entry never equals a payload, so the first pass after opening always
            // sends.
            if (!refresh.equals(LAST_SENT.get(player.getUUID()))) {
                LAST_SENT.put(player.getUUID(), refresh);
                FabricWorkbenchNetworking.send(player, refresh);
            }
        }
    }
}
