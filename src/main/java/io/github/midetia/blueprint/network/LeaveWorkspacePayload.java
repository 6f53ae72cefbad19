/*
 * Field-less network payload registered under the id leave_workspace; its presence is the whole
 * message.
 */
package io.github.midetia.blueprint.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record LeaveWorkspacePayload() implements CustomPacketPayload {

    public static final Type<LeaveWorkspacePayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "leave_workspace"));

    /**
     * A unit codec writes no bytes and decodes every message to this one shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LeaveWorkspacePayload> STREAM_CODEC =
        StreamCodec.unit(new LeaveWorkspacePayload());

    @Override
    public CustomPacketPayload.Type<LeaveWorkspacePayload> type() {
        return TYPE;
    }
}
