/*
 * Lists the four quarter-turn rotations of a projection. Saved data stores the constant's name,
 * and network packets store its ordinal as a VarInt, so reordering the constants changes the wire
 * ids.
 */
package io.github.midetia.blueprint.data.projection;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public enum ProjectionRotation {
	NONE,
	CLOCKWISE_90,
	CLOCKWISE_180,
	COUNTERCLOCKWISE_90;

	public static final Codec<ProjectionRotation> CODEC = Codec.STRING.xmap(ProjectionRotation::valueOf, Enum::name);
	public static final StreamCodec<ByteBuf, ProjectionRotation> STREAM_CODEC = ByteBufCodecs.VAR_INT
			.map(ProjectionRotation::fromNetworkId, Enum::ordinal);

	private static ProjectionRotation fromNetworkId(int id) {
		ProjectionRotation[] values = values();
		// Ids outside the range decode as NONE instead of failing.
		return id >= 0 && id < values.length ? values[id] : NONE;
	}
}
