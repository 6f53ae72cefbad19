/*
 * A block state stored at a non-negative offset inside a blueprint, encoded with "position" and
 * "state" fields.
 */
package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public record BlueprintBlock(BlockPos relativePosition, BlockState state) {
	public static final Codec<BlueprintBlock> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			BlockPos.CODEC.fieldOf("position").forGetter(BlueprintBlock::relativePosition),
			BlockState.CODEC.fieldOf("state").forGetter(BlueprintBlock::state)
	).apply(instance, BlueprintBlock::new));

	/**
	 * Stores an immutable copy so a mutable position passed in cannot change later. Any negative
	 * coordinate throws IllegalArgumentException, and decoding through the codec calls this
	 * constructor too.
	 */
	public BlueprintBlock {
		relativePosition = relativePosition.immutable();
		if (relativePosition.getX() < 0 || relativePosition.getY() < 0 || relativePosition.getZ() < 0) {
			throw new IllegalArgumentException("蓝图相对坐标不能为负数");
		}
	}
}
