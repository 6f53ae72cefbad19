// Stand-in for Minecraft's net.minecraft.world.item.BedItem, written from this mod's callers.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/** A bed's item: places the foot where clicked and the head one block further in the player's facing. */
public class BedItem extends BlockItem {
    public BedItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPos foot = context.getLevel().getBlockState(context.getClickedPos()).isAir()
                ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
        Direction facing = context.getHorizontalDirection();
        BlockState state = getBlock().defaultBlockState().setValue(BedBlock.FACING, facing);
        boolean placed = placeAll(context, List.of(foot, foot.relative(facing)),
                List.of(state.setValue(BedBlock.PART, BedPart.FOOT), state.setValue(BedBlock.PART, BedPart.HEAD)));
        return placed ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }
}
