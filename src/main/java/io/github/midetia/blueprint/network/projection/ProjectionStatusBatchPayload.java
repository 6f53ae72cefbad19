/*
 * Carries the visual statuses of many blocks for one projection id. It is encoded as the UUID
 * followed by a length-prefixed list of ProjectionBlockStatus entries.
 */
package io.github.midetia.blueprint.network.projection;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Batch of projected block statuses for one projection. */
public record ProjectionStatusBatchPayload(UUID projectionId,
                                           List<ProjectionBlockStatus> blocks)
		implements CustomPacketPayload {

	/**
	 * Caps the list length in one packet, and the list codec rejects longer lists. For example,
	 * 600 statuses must be split into batches of 256, 256 and 88.
	 */
	public static final int MAX_BLOCKS_PER_PACKET = 256;
	public static final Type<ProjectionStatusBatchPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("mod_blueprint", "projection_status_batch")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionStatusBatchPayload> STREAM_CODEC = StreamCodec.composite(
			UUIDUtil.STREAM_CODEC, ProjectionStatusBatchPayload::projectionId,
			ByteBufCodecs.list(MAX_BLOCKS_PER_PACKET).apply(ProjectionBlockStatus.STREAM_CODEC),
			ProjectionStatusBatchPayload::blocks,
			ProjectionStatusBatchPayload::new
	);

	/**
	 * List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not reach
	 * the payload. A null list or a null element throws.
	 */
	public ProjectionStatusBatchPayload {
		blocks = List.copyOf(blocks);
	}

	@Override
	public Type<ProjectionStatusBatchPayload> type() {
		return TYPE;
	}
}
