/*
 * Defines a payload that carries one UUID naming the projection to clear, sent under its own
 * channel identifier through the vanilla UUID codec.
 */
package io.github.midetia.blueprint.network.projection;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Clears the projection with the given id. */
public record ClearProjectionPayload(UUID projectionId) implements CustomPacketPayload {

	public static final Type<ClearProjectionPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("mod_blueprint", "clear_projection")
	);
	/**
	 * The UUID codec writes the id as two longs, a fixed 16 bytes. Composite encodes the fields in
	 * the order listed here and calls the canonical constructor on decode.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ClearProjectionPayload> STREAM_CODEC = StreamCodec.composite(
			UUIDUtil.STREAM_CODEC, ClearProjectionPayload::projectionId,
			ClearProjectionPayload::new
	);

	@Override
	public Type<ClearProjectionPayload> type() {
		return TYPE;
	}
}
