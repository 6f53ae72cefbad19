/*
 * Hooks server-side placement from a block item and reports the result to the projection matcher
 * and to build mode and workspace tracking. After a placement that consumed the action, it finds
 * where the item's block ended up. It notifies the matcher there and at the second cell of
 * two-part blocks. It then passes the context to the build mode service and then to the workspace
 * service.
 */
package io.github.midetia.blueprint.fabric.mixin;

import io.github.midetia.blueprint.construction.FabricBuildModeService;
import io.github.midetia.blueprint.fabric.workspace.FabricWorkspaceService;
import io.github.midetia.blueprint.projection.FabricProjectionMatchService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
abstract class BlockItemPlacementMixin {
    @Inject(method = "place", at = @At("RETURN"))
    private void printoria$recordCompleteBuildModePlacement(
            BlockPlaceContext context,
            CallbackInfoReturnable<InteractionResult> callback
    ) {
        // Placements that did not consume the action, placements without a server player and
        // non-server levels are ignored, so only completed server placements are recorded.
        if (!callback.getReturnValue().consumesAction()
                || !(context.getPlayer() instanceof ServerPlayer player)
                || !(context.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The item's block default state is used, not the placed state; the position checks
        // compare only the block, so properties such as facing do not matter.
        BlockState placedState = ((BlockItem) (Object) this).getBlock().defaultBlockState();
        BlockPos primary = resolvePlacedPosition(level, context, placedState);
        notifyProjectionMatcher(level, primary);
        notifyProjectionPartner(level, primary);
        FabricBuildModeService.recordPlacedBlocks(player, context, placedState);
        FabricWorkspaceService.recordPlacedBlocks(player, context, placedState);
    }

    private static BlockPos resolvePlacedPosition(
            ServerLevel level,
            BlockPlaceContext context,
            BlockState expected
    ) {
        BlockPos clicked = context.getClickedPos();
        // Placing into a replaceable block puts the new block at the clicked position itself.
        // Otherwise it lands on the neighbour across the clicked face. If neither holds the block,
        // the clicked position is used anyway.
        if (level.getBlockState(clicked).getBlock() == expected.getBlock()) {
            return clicked;
        }
        BlockPos adjacent = clicked.relative(context.getClickedFace());
        return level.getBlockState(adjacent).getBlock() == expected.getBlock() ? adjacent : clicked;
    }

    private static void notifyProjectionMatcher(ServerLevel level, BlockPos position) {
        FabricProjectionMatchService.notifyBlockChanged(level, position);
    }

    private static void notifyProjectionPartner(ServerLevel level, BlockPos primary) {
        BlockState placed = level.getBlockState(primary);
        // For two-part blocks, a lower half has its partner directly above, and a bed foot has its
        // head one step along the bed's facing, so both cells are reported.
        if (placed.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && placed.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER) {
            notifyProjectionMatcher(level, primary.above());
        } else if (placed.getBlock() instanceof BedBlock
                && placed.getValue(BedBlock.PART) == BedPart.FOOT) {
            notifyProjectionMatcher(level, primary.relative(
                    placed.getValue(BlockStateProperties.HORIZONTAL_FACING)
            ));
        }
    }
}
