/*
 * A chest-style block with a horizontal facing that, when used without an item on the server,
 * opens a ConstructionTableMenu over the contents held by its BuildingChestBlockEntity. Placement
 * turns the front toward the placing player. The block entity is created for each position and
 * owns the items. The menu reaches them through chest.menuContainer() and a level access bound to
 * the block's position.
 */
package io.github.midetia.blueprint.content.block;

import com.mojang.serialization.MapCodec;

import io.github.midetia.blueprint.content.block.entity.BuildingChestBlockEntity;
import io.github.midetia.blueprint.menu.ConstructionTableMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A chest facing like a vanilla chest; using it opens the construction menu over its 108 slots.
 */
public final class BuildingChestBlock extends BaseEntityBlock {
    /**
     * Decoding builds a fresh block from properties alone, since the block keeps no other data;
     * codec() returns this instance.
     */
    public static final MapCodec<BuildingChestBlock> CODEC = simpleCodec(BuildingChestBlock::new);

    public BuildingChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING can be set here because the superclass constructor has already called
        // createBlockStateDefinition, which adds the property.
        registerDefaultState(stateDefinition.any().setValue(ChestBlock.FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BuildingChestBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ChestBlock.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces back toward the placer: a player looking east gets a chest facing WEST,
        // as the test checks.
        return defaultBlockState().setValue(ChestBlock.FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new BuildingChestBlockEntity(position, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Draws the block from its block model.
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            BlockHitResult hitResult) {
        // Only the server opens menus, and only when the position still holds this block's entity;
        // the client side falls through to the same result.
        if (!level.isClientSide()
                && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(position) instanceof BuildingChestBlockEntity chest) {
            // A new menu is built on each open over the chest's own container, so items moved in
            // the menu land in the chest; the title is the chest's display name.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, ignored) -> new ConstructionTableMenu(
                            containerId,
                            inventory,
                            chest.menuContainer(),
                            ContainerLevelAccess.create(level, position)),
                    chest.getDisplayName()));
        }
        // SUCCESS is returned on both sides even when no menu opened, so the click counts as
        // handled.
        return InteractionResult.SUCCESS;
    }
}
