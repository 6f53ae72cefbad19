/*
 * Defines the payload that confirms a projection placement, bundling the blueprint id, a flag for
 * which hand holds it, the ProjectionTransform and a distance. The codec writes the four fields in
 * component order and delegates the transform to ProjectionTransform.STREAM_CODEC. Changing the
 * field order or the types on either side breaks decoding.
 */
package io.github.midetia.blueprint.network.projection;

import io.github.midetia.blueprint.data.projection.ProjectionTransform;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Confirms placement of a projection with the given transform and distance.
 */
public record ConfirmProjectionPayload(UUID blueprintId, boolean offHand,
                                       ProjectionTransform transform, double distance)
		implements CustomPacketPayload {

	public static final Type<ConfirmProjectionPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("mod_blueprint", "confirm_projection")
	);
	/**
	 * DOUBLE writes the full 8-byte value, so the distance arrives without loss. offHand costs a
	 * single byte.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ConfirmProjectionPayload> STREAM_CODEC = StreamCodec.composite(
			UUIDUtil.STREAM_CODEC, ConfirmProjectionPayload::blueprintId,
			ByteBufCodecs.BOOL, ConfirmProjectionPayload::offHand,
			ProjectionTransform.STREAM_CODEC, ConfirmProjectionPayload::transform,
			ByteBufCodecs.DOUBLE, ConfirmProjectionPayload::distance,
			ConfirmProjectionPayload::new
	);

	@Override
	public Type<ConfirmProjectionPayload> type() {
		return TYPE;
	}
}
