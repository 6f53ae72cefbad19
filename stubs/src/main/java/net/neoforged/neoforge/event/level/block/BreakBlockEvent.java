// Stand-in for NeoForge's net.neoforged.neoforge.event.level.block.BreakBlockEvent, written from this mod's callers.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * A player is about to break the block at getPos(). Cancelled: the block stays; if isNotifyClient()
 * the host should resend that block to the player.
 */
public class BreakBlockEvent extends Event implements ICancellableEvent {
    private final Player player;
    private final BlockPos pos;
    private final BlockState state;
    private boolean notifyClient;

    public BreakBlockEvent(Player player, BlockPos pos, BlockState state) {
        this.player = player;
        this.pos = pos.immutable();
        this.state = state;
    }

    public Player getPlayer() {
        return player;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public void setNotifyClient(boolean notifyClient) {
        this.notifyClient = notifyClient;
    }

    public boolean isNotifyClient() {
        return notifyClient;
    }
}
