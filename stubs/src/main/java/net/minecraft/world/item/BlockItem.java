// Stand-in for Minecraft's net.minecraft.world.item.BlockItem, written from this mod's callers.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * The item of a block. Using it on a block places the block in the air next to the clicked face
 * (in the state the block chooses for the placement), posts BlockEvent.EntityPlaceEvent (cancelled: the old
 * block comes back) and uses one item unless the player is creative. Named like its block.
 */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = level.getBlockState(context.getClickedPos()).isAir()
                ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
        BlockState state = block.getStateForPlacement(new BlockPlaceContext(context));
        if (!placeAll(context, List.of(pos), List.of(state))) {
            return InteractionResult.FAIL;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Sets every state at its position (all must be air and survivable), posts the place event (one
     * position: EntityPlaceEvent, more: EntityMultiPlaceEvent) and undoes everything if it is cancelled.
     */
    protected boolean placeAll(UseOnContext context, List<BlockPos> positions, List<BlockState> states) {
        Level level = context.getLevel();
        for (int i = 0; i < positions.size(); i++) {
            if (!level.isInWorldBounds(positions.get(i)) || !level.getBlockState(positions.get(i)).isAir()
                    || !states.get(i).canSurvive(level, positions.get(i))) {
                return false;
            }
        }
        for (int i = 0; i < positions.size(); i++) {
            level.setBlock(positions.get(i), states.get(i), Block.UPDATE_ALL);
        }
        BlockEvent.EntityPlaceEvent event = positions.size() == 1
                ? new BlockEvent.EntityPlaceEvent(positions.get(0), context.getPlayer())
                : new BlockEvent.EntityMultiPlaceEvent(positions.stream().map(BlockSnapshot::new).toList(), context.getPlayer());
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            for (BlockPos pos : positions) {
                level.removeBlock(pos, false);
            }
            return false;
        }
        Player player = context.getPlayer();
        if (player == null || !player.isCreative()) {
            context.getItemInHand().shrink(1);
        }
        return true;
    }
}
