/*
 * Opens a projection sync with the blueprint id, its width, height and length, a block count and
 * an optional ProjectionPlacement. Fields go on the wire in component order. An empty placement
 * costs only its presence flag.
 */
package io.github.midetia.blueprint.network.projection;

import io.github.midetia.blueprint.data.projection.ProjectionPlacement;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Start of a projection sync: size, block count and optional placement. */
public record ProjectionSyncStartPayload(UUID blueprintId, int width, int height, int length,
                                         int blockCount, Optional<ProjectionPlacement> placement)
		implements CustomPacketPayload {

	public static final Type<ProjectionSyncStartPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("mod_blueprint", "projection_sync_start")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionSyncStartPayload> STREAM_CODEC = StreamCodec.composite(
			UUIDUtil.STREAM_CODEC, ProjectionSyncStartPayload::blueprintId,
			ByteBufCodecs.VAR_INT, ProjectionSyncStartPayload::width,
			ByteBufCodecs.VAR_INT, ProjectionSyncStartPayload::height,
			ByteBufCodecs.VAR_INT, ProjectionSyncStartPayload::length,
			ByteBufCodecs.VAR_INT, ProjectionSyncStartPayload::blockCount,
			ByteBufCodecs.optional(ProjectionPlacement.STREAM_CODEC), ProjectionSyncStartPayload::placement,
			ProjectionSyncStartPayload::new
	);

	@Override
	public Type<ProjectionSyncStartPayload> type() {
		return TYPE;
	}
}
