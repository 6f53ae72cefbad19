// Stand-in for Minecraft's net.minecraft.world.phys.BlockHitResult, written from this mod's callers.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

// A hit on a block face.
public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        super(location);
        this.direction = direction;
        this.blockPos = blockPos.immutable();
        this.inside = inside;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public Direction getDirection() {
        return direction;
    }

    /**
     * Always BLOCK in this stub; Minecraft's BlockHitResult gives MISS when the result was built
     * as a miss.
     */
    @Override
    public Type getType() {
        return Type.BLOCK;
    }
}
