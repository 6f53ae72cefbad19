/*
 * Lists the three visual states a projected block can show, sent over the network as the
 * constant's ordinal in a VarInt.
 */
package io.github.midetia.blueprint.data.projection;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public enum ProjectionBlockVisualStatus {
	NORMAL,
	MATCHED,
	WRONG;

	public static final StreamCodec<ByteBuf, ProjectionBlockVisualStatus> STREAM_CODEC = ByteBufCodecs.VAR_INT
			.map(ProjectionBlockVisualStatus::fromNetworkId, Enum::ordinal);

	private static ProjectionBlockVisualStatus fromNetworkId(int id) {
		ProjectionBlockVisualStatus[] values = values();
		// Ids outside the range decode as NORMAL instead of failing; for example, 3 or -1 gives
		// NORMAL.
		return id >= 0 && id < values.length ? values[id] : NORMAL;
	}
}
