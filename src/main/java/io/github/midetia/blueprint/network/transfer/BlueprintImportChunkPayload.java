/*
 * Mirrors the export chunk for import, with the same field order and limits. The fields are a UUID
 * transfer id, a name of up to 128 characters, a VAR_INT index and total, and the data bytes.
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
 * Chunked file payload used by blueprint import.
 */
public record BlueprintImportChunkPayload(UUID transferId, String fileName, int index,
                                          int total, byte[] data) implements CustomPacketPayload {

	public static final Type<BlueprintImportChunkPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("mod_blueprint", "blueprint_import_chunk")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintImportChunkPayload> STREAM_CODEC = StreamCodec.composite(
			UUIDUtil.STREAM_CODEC, BlueprintImportChunkPayload::transferId,
			ByteBufCodecs.stringUtf8(128), BlueprintImportChunkPayload::fileName,
			ByteBufCodecs.VAR_INT, BlueprintImportChunkPayload::index,
			ByteBufCodecs.VAR_INT, BlueprintImportChunkPayload::total,
			ByteBufCodecs.byteArray(BlueprintExportChunkPayload.CHUNK_SIZE), BlueprintImportChunkPayload::data,
			BlueprintImportChunkPayload::new
	);

	@Override
	public Type<BlueprintImportChunkPayload> type() {
		return TYPE;
	}
}
