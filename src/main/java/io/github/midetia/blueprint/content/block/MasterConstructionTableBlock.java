/*
 * Defines the master construction table block. It creates a MasterConstructionTableBlockEntity at
 * its position and renders as a plain block model. When used without an item, it asks that block
 * entity to open its menu for a server player. The codec rebuilds the block from its properties
 * alone.
 */
package io.github.midetia.blueprint.content.block;

import com.mojang.serialization.MapCodec;

import io.github.midetia.blueprint.content.block.entity.MasterConstructionTableBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Using the table on the server opens the menu its block entity provides.
 */
public final class MasterConstructionTableBlock extends BaseEntityBlock {
    /**
     * simpleCodec builds the block from its Properties only, as the block holds no other state to
     * serialize.
     */
    public static final MapCodec<MasterConstructionTableBlock> CODEC = simpleCodec(MasterConstructionTableBlock::new);

    public MasterConstructionTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends MasterConstructionTableBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new MasterConstructionTableBlockEntity(position, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Returned explicitly so the table draws as an ordinary block model.
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            BlockHitResult hitResult) {
        // The menu opens only on the server, for a ServerPlayer, and only when the block entity at
        // the position really is a table; if any check fails, opening is simply skipped.
        if (!level.isClientSide()
                && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(position) instanceof MasterConstructionTableBlockEntity table) {
            serverPlayer.openMenu(table);
        }
        // SUCCESS is returned on both sides and in every case, so the client also treats the use
        // as handled even though it opens nothing itself.
        return InteractionResult.SUCCESS;
    }
}
