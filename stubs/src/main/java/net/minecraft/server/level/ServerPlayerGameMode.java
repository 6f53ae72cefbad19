// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode, written from this mod's callers.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * A player's game mode and the block/item actions a player does on the server (the host calls
 * useItemOn/useItem/destroyBlock to act as the player).
 */
public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameType;
    }

    /** False if it already was that mode. */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameType) {
            return false;
        }
        // Unlike Minecraft, only the stored mode changes; abilities are not updated and the client
        // is not told.
        gameType = type;
        return true;
    }

    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    /**
     * A right click on a block: RightClickBlock (cancelled: its cancellation result), then, unless
     * sneaking with something in a hand, the block's useItemOn and on TRY_WITH_EMPTY_HAND (main hand)
     * its useWithoutItem; then the item's useOn (a creative player keeps the count).
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (gameType == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        BlockState state = level.getBlockState(pos);
        boolean skipBlock = player.isSecondaryUseActive()
                && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!skipBlock) {
            InteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction() || result == InteractionResult.FAIL) {
                return result;
            }
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                InteractionResult empty = state.useWithoutItem(level, player, hit);
                if (empty.consumesAction()) {
                    return empty;
                }
            }
        }
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        int count = stack.getCount();
        InteractionResult result = stack.getItem().useOn(new UseOnContext(level, player, hand, stack, hit));
        if (isCreative()) {
            stack.setCount(count);
        }
        return result;
    }

    /** A right click with the item in the air. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameType == GameType.SPECTATOR || stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        return stack.getItem().use(level, player, hand);
    }

    /**
     * Breaks the block: BreakBlockEvent (cancelled: nothing happens); outside creative the block's drops
     * fall; then the block is removed (its block entity's preRemoveSideEffects, then setRemoved).
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(player, pos, state)).isCanceled()) {
            return false;
        }
        // Unlike Minecraft, drops fall whatever the tool, and the held item is neither used nor
        // damaged.
        if (!isCreative()) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            for (ItemStack drop : Block.getDrops(state, level, pos, blockEntity)) {
                Block.popResource(level, pos, drop);
            }
        }
        return level.removeBlock(pos, false);
    }
}
