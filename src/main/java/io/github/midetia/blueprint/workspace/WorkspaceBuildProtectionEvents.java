/*
 * Guards block breaking and placing so players only change blocks that WorkspaceService allows,
 * records the changes that go through, and flushes recorded placements after each server tick.
 * Breaks are recorded at once as air, while placements are recorded as positions only and handled
 * by flushPlaced at tick end.
 */
package io.github.midetia.blueprint.workspace;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class WorkspaceBuildProtectionEvents {
    private WorkspaceBuildProtectionEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(WorkspaceBuildProtectionEvents::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(WorkspaceBuildProtectionEvents::onBlockPlace);
        NeoForge.EVENT_BUS.addListener(WorkspaceBuildProtectionEvents::onServerTick);
    }

    private static void onBlockBreak(BreakBlockEvent event) {
        // A refused break is cancelled with the event set to notify the client, and nothing is
        // recorded.
        if (event.getPlayer() instanceof ServerPlayer player && !WorkspaceService.canBreak(player, event.getPos())) {
            event.setCanceled(true);
            event.setNotifyClient(true);
            return;
        }
        if (event.getPlayer() instanceof ServerPlayer player) {
            WorkspaceService.recordEdit(player, event.getPos(), Blocks.AIR.defaultBlockState());
        }
    }

    private static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A multi-block placement is all or nothing: one replaced position the player may not
        // modify cancels the whole placement.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multiple) {
            boolean outsideWorkspace = multiple.getReplacedBlockSnapshots().stream()
                    .anyMatch(snapshot -> !WorkspaceService.canModify(player, snapshot.getPos()));
            if (outsideWorkspace) {
                event.setCanceled(true);
                return;
            }
            WorkspaceService.recordPlaced(player, multiple.getReplacedBlockSnapshots().stream()
                    .map(BlockSnapshot::getPos)
                    .toList());
            return;
        }
        if (!WorkspaceService.canModify(player, event.getPos())) {
            event.setCanceled(true);
            return;
        }
        WorkspaceService.recordPlaced(player, List.of(event.getPos()));
    }

    /**
     * Post runs after the tick's world updates, so placements recorded during a tick are flushed
     * once at its end.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        WorkspaceService.flushPlaced(event.getServer());
    }
}
