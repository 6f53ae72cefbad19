// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour, written from this mod's callers.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean isAir;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.isAir = properties.isAir;
    }

    protected abstract MapCodec<? extends Block> codec();

    // A right click with nothing that the held item handled; PASS lets the click go on.
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    // A right click holding an item; TRY_WITH_EMPTY_HAND sends it on to useWithoutItem.
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    // Whether the state can stand at pos; blocks that need support below override this.
    protected boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return true;
    }

    // The menu using the block opens, or null.
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return null;
    }

    protected SoundType getSoundType(BlockState state) {
        return properties.soundType;
    }

    // Turns every direction-valued property (and swaps the x/z axis on quarter turns).
    protected BlockState rotate(BlockState state, Rotation rotation) {
        BlockState result = state;
        for (Property<?> property : state.getProperties()) {
            Object value = state.getValue(property);
            if (value instanceof Direction direction) {
                result = withIfAllowed(result, property, rotation.rotate(direction));
            } else if (value instanceof Direction.Axis axis && axis.isHorizontal()
                    && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
                result = withIfAllowed(result, property, axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            }
        }
        return result;
    }

    // Mirrors every direction-valued property; a mirror also swaps handedness (chest halves, stair corners).
    protected BlockState mirror(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) {
            return state;
        }
        BlockState result = state;
        for (Property<?> property : state.getProperties()) {
            Object value = state.getValue(property);
            if (value instanceof Direction direction) {
                result = withIfAllowed(result, property, mirror.mirror(direction));
            } else if (value instanceof ChestType type) {
                result = withIfAllowed(result, property, switch (type) {
                    case LEFT -> ChestType.RIGHT;
                    case RIGHT -> ChestType.LEFT;
                    case SINGLE -> ChestType.SINGLE;
                });
            } else if (value instanceof StairsShape shape) {
                result = withIfAllowed(result, property, switch (shape) {
                    case INNER_LEFT -> StairsShape.INNER_RIGHT;
                    case INNER_RIGHT -> StairsShape.INNER_LEFT;
                    case OUTER_LEFT -> StairsShape.OUTER_RIGHT;
                    case OUTER_RIGHT -> StairsShape.OUTER_LEFT;
                    case STRAIGHT -> StairsShape.STRAIGHT;
                });
            }
        }
        return result;
    }

    private static <T extends Comparable<T>> BlockState withIfAllowed(BlockState state, Property<T> property, Object value) {
        T typed = property.getValueClass().cast(value);
        return property.getPossibleValues().contains(typed) ? state.setValue(property, typed) : state;
    }

    public static class Properties {
        private boolean isAir;
        private SoundType soundType = SoundType.STONE;
        private ResourceKey<Block> id;

        public static Properties of() {
            return new Properties();
        }

        // Everything but the id, which each block sets itself.
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties copy = new Properties();
            copy.isAir = block.properties.isAir;
            copy.soundType = block.properties.soundType;
            return copy;
        }

        public Properties air() {
            isAir = true;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public ResourceKey<Block> id() {
            return id;
        }
    }
}
