// Stand-in for Minecraft's net.minecraft.world.level.block.EntityBlock, written from this mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

// A block whose positions carry a block entity; the level asks for one when the block is set.
public interface EntityBlock {
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
