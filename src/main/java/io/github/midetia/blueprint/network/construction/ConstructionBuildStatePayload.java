/*
 * Wraps a single boolean as a payload with its own type, so this one flag can be sent without any
 * other state.
 */
package io.github.midetia.blueprint.network.construction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ConstructionBuildStatePayload(boolean building) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ConstructionBuildStatePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("mod_blueprint", "construction_build_state")
    );

    /**
     * The flag is written as one byte, 1 for true and 0 for false, and decoding rebuilds the
     * record from that byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConstructionBuildStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL,
            ConstructionBuildStatePayload::building,
            ConstructionBuildStatePayload::new
    );

    @Override
    public CustomPacketPayload.Type<ConstructionBuildStatePayload> type() {
        return TYPE;
    }
}
