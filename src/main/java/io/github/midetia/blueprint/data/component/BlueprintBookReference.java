/*
 * Wraps the UUID of a blueprint book; both codecs only map the bare UUID codecs, so saved data and
 * network packets carry just the UUID, with no extra fields.
 */
package io.github.midetia.blueprint.data.component;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.StreamCodec;

public record BlueprintBookReference(UUID bookId) {
	public static final Codec<BlueprintBookReference> CODEC = UUIDUtil.CODEC
			.xmap(BlueprintBookReference::new, BlueprintBookReference::bookId);
	public static final StreamCodec<ByteBuf, BlueprintBookReference> STREAM_CODEC = UUIDUtil.STREAM_CODEC
			.map(BlueprintBookReference::new, BlueprintBookReference::bookId);
}
