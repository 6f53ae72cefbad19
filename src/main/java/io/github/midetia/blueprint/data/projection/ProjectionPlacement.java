/*
 * Carries a projection's id, dimension, anchor and transform for network packets. One composite
 * stream codec encodes the fields in the order listed, and both ends read them in that order.
 * There is no save codec, and it holds no owner or blueprint.
 */
package io.github.midetia.blueprint.data.projection;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record ProjectionPlacement(
		UUID projectionId,
		Identifier dimensionId,
		BlockPos anchor,
		ProjectionTransform transform
) {
	public static final StreamCodec<ByteBuf, ProjectionPlacement> STREAM_CODEC = StreamCodec.composite(
			UUIDUtil.STREAM_CODEC, ProjectionPlacement::projectionId,
			Identifier.STREAM_CODEC, ProjectionPlacement::dimensionId,
			BlockPos.STREAM_CODEC, ProjectionPlacement::anchor,
			ProjectionTransform.STREAM_CODEC, ProjectionPlacement::transform,
			ProjectionPlacement::new
	);

	public ProjectionPlacement {
		// Immutable 避免调用方保留并修改原始可变坐标对象。
		anchor = anchor.immutable();
	}
}
