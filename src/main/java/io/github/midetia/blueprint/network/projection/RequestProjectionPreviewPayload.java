/*
 * Asks for a projection preview of a blueprint, naming it by UUID and stating whether it is held
 * in the off hand rather than the main hand.
 */
package io.github.midetia.blueprint.network.projection;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Requests a projection preview for the blueprint in the main or off hand.
 */
public record RequestProjectionPreviewPayload(UUID blueprintId, boolean offHand)
		implements CustomPacketPayload {

	public static final Type<RequestProjectionPreviewPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("mod_blueprint", "request_projection_preview")
	);
	/**
	 * The codec writes 16 bytes of UUID and then one BOOL byte, 17 bytes in all. The constructor
	 * receives the fields in that same order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RequestProjectionPreviewPayload> STREAM_CODEC = StreamCodec.composite(
			UUIDUtil.STREAM_CODEC, RequestProjectionPreviewPayload::blueprintId,
			ByteBufCodecs.BOOL, RequestProjectionPreviewPayload::offHand,
			RequestProjectionPreviewPayload::new
	);

	@Override
	public Type<RequestProjectionPreviewPayload> type() {
		return TYPE;
	}
}
