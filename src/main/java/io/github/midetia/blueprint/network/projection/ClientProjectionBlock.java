/*
 * Pairs a position relative to the projection with a numeric block state id, forming one entry of
 * a sync batch list.
 */
package io.github.midetia.blueprint.network.projection;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** One ghost block in a projection sync batch. */
public record ClientProjectionBlock(BlockPos relativePosition, int blockStateId) {

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientProjectionBlock> STREAM_CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC, ClientProjectionBlock::relativePosition,
			ByteBufCodecs.VAR_INT, ClientProjectionBlock::blockStateId,
			ClientProjectionBlock::new
	);

	/**
	 * Calling immutable() detaches the record from any mutable position the caller keeps reusing.
	 * A null position throws here.
	 */
	public ClientProjectionBlock {
		relativePosition = relativePosition.immutable();
	}
}
