/*
 * Field-less network payload registered under the id begin_workspace; its presence is the whole
 * message.
 */
package io.github.midetia.blueprint.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BeginWorkspacePayload() implements CustomPacketPayload {

    public static final Type<BeginWorkspacePayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "begin_workspace"));

    /**
     * A unit codec writes no bytes and decodes every message to this one shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BeginWorkspacePayload> STREAM_CODEC =
        StreamCodec.unit(new BeginWorkspacePayload());

    @Override
    public CustomPacketPayload.Type<BeginWorkspacePayload> type() {
        return TYPE;
    }
}
