/*
 * Defines a payload with no fields, so the arrival of this packet type alone carries the cancel
 * signal.
 */
package io.github.midetia.blueprint.network.projection;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Cancels the current projection; carries no data. */
public record CancelProjectionPayload() implements CustomPacketPayload {

	public static final Type<CancelProjectionPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("mod_blueprint", "cancel_projection")
	);
	/**
	 * StreamCodec.unit writes no bytes and hands back this same instance on decode, which works
	 * because every instance of a record with no components is equal.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CancelProjectionPayload> STREAM_CODEC = StreamCodec.unit(new CancelProjectionPayload());

	@Override
	public Type<CancelProjectionPayload> type() {
		return TYPE;
	}
}
