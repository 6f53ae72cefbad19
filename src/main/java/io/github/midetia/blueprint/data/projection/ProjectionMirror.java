/*
 * Lists the mirror modes of a projection. Saved data stores the constant's name, and network
 * packets store its ordinal as a VarInt.
 */
package io.github.midetia.blueprint.data.projection;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public enum ProjectionMirror {
	NONE,
	LEFT_RIGHT,
	FRONT_BACK;

	/**
	 * Names are case-sensitive; an unknown name makes valueOf throw IllegalArgumentException.
	 */
	public static final Codec<ProjectionMirror> CODEC = Codec.STRING.xmap(ProjectionMirror::valueOf, Enum::name);
	public static final StreamCodec<ByteBuf, ProjectionMirror> STREAM_CODEC = ByteBufCodecs.VAR_INT
			.map(ProjectionMirror::fromNetworkId, Enum::ordinal);

	private static ProjectionMirror fromNetworkId(int id) {
		ProjectionMirror[] values = values();
		return id >= 0 && id < values.length ? values[id] : NONE;
	}
}
