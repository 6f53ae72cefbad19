/*
 * Moves one slice of an exported file, tagged with a transfer id and a file name. An index and a
 * total place each slice within its transfer, and the data field holds the slice's bytes.
 */
package io.github.midetia.blueprint.network.transfer;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Chunked file payload used by blueprint export.
 */
public record BlueprintExportChunkPayload(UUID transferId, String fileName, int index,
                                          int total, byte[] data) implements CustomPacketPayload {

	/**
	 * Sets the upper bound of 12 * 1024 = 12288 bytes per slice. A 30000-byte file needs at least
	 * three slices, since 2 * 12288 = 24576 still falls short.
	 */
	public static final int CHUNK_SIZE = 12 * 1024;
	public static final Type<BlueprintExportChunkPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("mod_blueprint", "blueprint_export_chunk")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintExportChunkPayload> STREAM_CODEC = StreamCodec.composite(
			UUIDUtil.STREAM_CODEC, BlueprintExportChunkPayload::transferId,
			ByteBufCodecs.stringUtf8(128), BlueprintExportChunkPayload::fileName,
			ByteBufCodecs.VAR_INT, BlueprintExportChunkPayload::index,
			ByteBufCodecs.VAR_INT, BlueprintExportChunkPayload::total,
			ByteBufCodecs.byteArray(CHUNK_SIZE), BlueprintExportChunkPayload::data,
			BlueprintExportChunkPayload::new
	);

	@Override
	public Type<BlueprintExportChunkPayload> type() {
		return TYPE;
	}
}
