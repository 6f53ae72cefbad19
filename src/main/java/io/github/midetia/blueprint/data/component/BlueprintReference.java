/*
 * Wraps the UUID of a blueprint; both codecs only map the bare UUID codecs, so saved data and
 * network packets carry just the UUID, with no extra fields.
 */
package io.github.midetia.blueprint.data.component;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.StreamCodec;

public record BlueprintReference(UUID blueprintId) {
	public static final Codec<BlueprintReference> CODEC = UUIDUtil.CODEC
			.xmap(BlueprintReference::new, BlueprintReference::blueprintId);
	public static final StreamCodec<ByteBuf, BlueprintReference> STREAM_CODEC = UUIDUtil.STREAM_CODEC
			.map(BlueprintReference::new, BlueprintReference::blueprintId);
}
