/*
 * Defines the workbench block, which owns a BlueprintWorkbenchBlockEntity and opens a
 * BlueprintWorkbenchMenu on the server when a player uses it. Both use paths end in openMenu. A
 * use with an empty hand passes no hand, while a use holding a blueprint passes the hand that held
 * it. Any other held item falls back to the empty-hand path.
 */
package io.github.midetia.blueprint.content.block;

import com.mojang.serialization.MapCodec;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.block.entity.BlueprintWorkbenchBlockEntity;
import io.github.midetia.blueprint.menu.BlueprintWorkbenchMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class BlueprintWorkbenchBlock extends BaseEntityBlock {

    /**
     * Rebuilds the block from its properties alone, since it keeps no extra fields.
     */
    public static final MapCodec<BlueprintWorkbenchBlock> CODEC = simpleCodec(BlueprintWorkbenchBlock::new);

    public BlueprintWorkbenchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BlueprintWorkbenchBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        // Each placed workbench gets its own block entity, which also supplies the menu title.
        return new BlueprintWorkbenchBlockEntity(position, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            BlockHitResult hitResult) {
        return openMenu(level, position, player, null);
    }

    @Override
    protected InteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult) {
        // Any other item returns TRY_WITH_EMPTY_HAND, and the game then retries the use as
        // useWithoutItem for the main hand. The menu still opens, but with a null hand.
        if (!stack.is(BlueprintContent.BLUEPRINT.get())) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        return openMenu(level, position, player, hand);
    }

    /**
     * hand may be null, which means the menu was opened without a blueprint; it is passed on to
     * the menu unchanged.
     */
    private static InteractionResult openMenu(Level level, BlockPos position, Player player, InteractionHand hand) {
        // Opens a menu only on the server, only for a ServerPlayer, and only when the expected
        // block entity sits at the position; otherwise nothing opens.
        if (!level.isClientSide()
                && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(position) instanceof BlueprintWorkbenchBlockEntity workbench) {
            // The provider ignores its player argument because the menu already gets the
            // inventory. ContainerLevelAccess ties the menu to this level and position.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, ignored) -> new BlueprintWorkbenchMenu(
                            containerId,
                            inventory,
                            workbench,
                            ContainerLevelAccess.create(level, position),
                            hand),
                    workbench.getDisplayName()));
        }
        // Returns SUCCESS on both sides, even when no menu opened, so the use is consumed and the
        // client swings its arm.
        return InteractionResult.SUCCESS;
    }
}
