/*
 * Pairs a relative block position with a ProjectionBlockVisualStatus, encoded by that type's own
 * codec, as one entry of a status batch.
 */
package io.github.midetia.blueprint.network.projection;

import io.github.midetia.blueprint.data.projection.ProjectionBlockVisualStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Visual status for one projected block position. */
public record ProjectionBlockStatus(BlockPos relativePosition,
                                    ProjectionBlockVisualStatus status) {

	public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionBlockStatus> STREAM_CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC, ProjectionBlockStatus::relativePosition,
			ProjectionBlockVisualStatus.STREAM_CODEC, ProjectionBlockStatus::status,
			ProjectionBlockStatus::new
	);

	/**
	 * Copying the position with immutable() keeps the stored value fixed even if the caller later
	 * mutates the position it passed in. A null input throws.
	 */
	public ProjectionBlockStatus {
		relativePosition = relativePosition.immutable();
	}
}
