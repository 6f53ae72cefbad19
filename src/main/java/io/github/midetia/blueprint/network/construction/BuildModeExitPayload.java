/*
 * A payload with no fields, so its arrival under the build_mode_exit type is the entire message.
 */
package io.github.midetia.blueprint.network.construction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BuildModeExitPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BuildModeExitPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("mod_blueprint", "build_mode_exit")
    );

    /**
     * Nothing is written to the buffer, and each decode returns this same instance; instances of a
     * record with no fields are all equal.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BuildModeExitPayload> STREAM_CODEC =
            StreamCodec.unit(new BuildModeExitPayload());

    @Override
    public CustomPacketPayload.Type<BuildModeExitPayload> type() {
        return TYPE;
    }
}
