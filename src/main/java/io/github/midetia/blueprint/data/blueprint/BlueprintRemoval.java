/*
 * A relative position inside the blueprint box where an existing block is to be removed, together
 * with the block state expected there. It is encoded as "position" and "expected_state".
 */
package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Relative coordinate plus the block state expected there.
 */
public record BlueprintRemoval(BlockPos relativePosition, BlockState expectedState) {
    public static final Codec<BlueprintRemoval> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BlockPos.CODEC.fieldOf("position").forGetter(BlueprintRemoval::relativePosition),
            BlockState.CODEC.fieldOf("expected_state").forGetter(BlueprintRemoval::expectedState)
    ).apply(instance, BlueprintRemoval::new));

    public BlueprintRemoval {
        // An immutable copy is kept, so a mutable BlockPos passed in cannot change the stored
        // position later.
        relativePosition = relativePosition.immutable();
        // Only the lower bound is checked here; BlueprintStructure checks the upper bound against
        // its size.
        if (relativePosition.getX() < 0 || relativePosition.getY() < 0 || relativePosition.getZ() < 0) {
            throw new IllegalArgumentException("蓝图删除坐标不能为负数");
        }
    }
}
