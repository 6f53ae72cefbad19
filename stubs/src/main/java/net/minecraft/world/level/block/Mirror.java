// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror, written from this mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    // Swaps north and south (mirrors across the X axis, flipping Z).
    LEFT_RIGHT,
    // Swaps east and west (flips X).
    FRONT_BACK;

    public Direction mirror(Direction direction) {
        return switch (this) {
            case NONE -> direction;
            case LEFT_RIGHT -> direction.getAxis() == Direction.Axis.Z ? direction.getOpposite() : direction;
            case FRONT_BACK -> direction.getAxis() == Direction.Axis.X ? direction.getOpposite() : direction;
        };
    }
}
