/*
 * Carries a batch of ghost blocks for a blueprint, optionally tagged with a projection id. The
 * codec writes the blueprint UUID, then the optional id, then up to 256 ClientProjectionBlock
 * entries. Each entry is a position followed by a VAR_INT state id.
 */
package io.github.midetia.blueprint.network.projection;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Batch of renderable blocks for a projection sync. */
public record ProjectionSyncBatchPayload(UUID blueprintId, Optional<UUID> projectionId,
                                         List<ClientProjectionBlock> blocks)
		implements CustomPacketPayload {

	/**
	 * Caps the list length per packet and is kept separate from the equal constant in the status
	 * batch. A longer list fails in the codec, so senders must split the blocks across several
	 * batches.
	 */
	public static final int MAX_BLOCKS_PER_PACKET = 256;
	public static final Type<ProjectionSyncBatchPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("mod_blueprint", "projection_sync_batch")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionSyncBatchPayload> STREAM_CODEC = StreamCodec.composite(
			UUIDUtil.STREAM_CODEC, ProjectionSyncBatchPayload::blueprintId,
			ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), ProjectionSyncBatchPayload::projectionId,
			ByteBufCodecs.list(MAX_BLOCKS_PER_PACKET).apply(ClientProjectionBlock.STREAM_CODEC),
			ProjectionSyncBatchPayload::blocks,
			ProjectionSyncBatchPayload::new
	);

	/**
	 * The list is copied into an unmodifiable list, so the caller's later edits do not leak in. A
	 * null list or element throws.
	 */
	public ProjectionSyncBatchPayload {
		blocks = List.copyOf(blocks);
	}

	@Override
	public Type<ProjectionSyncBatchPayload> type() {
		return TYPE;
	}
}
