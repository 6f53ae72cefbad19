/*
 * Reports an import outcome as a success flag plus a translation key and its string arguments,
 * encoded in that order.
 */
package io.github.midetia.blueprint.network.transfer;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Blueprint import result: success flag, message translation key and its arguments.
 */
public record BlueprintImportResultPayload(boolean success, String messageKey,
                                           List<String> args) implements CustomPacketPayload {

	public static final Type<BlueprintImportResultPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("mod_blueprint", "blueprint_import_result")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintImportResultPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.BOOL, BlueprintImportResultPayload::success,
			ByteBufCodecs.stringUtf8(128),
			BlueprintImportResultPayload::messageKey,
			ByteBufCodecs.stringUtf8(256)
					.apply(ByteBufCodecs.list(8)),
			BlueprintImportResultPayload::args,
			BlueprintImportResultPayload::new
	);

	@Override
	public Type<BlueprintImportResultPayload> type() {
		return TYPE;
	}
}
