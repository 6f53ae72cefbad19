/*
 * Carries a request to leave the workspace and holds no data. Its unit codec writes no bytes and
 * decodes to one shared empty instance, so receiving the payload type is the whole message.
 */
package io.github.midetia.blueprint.network.workspace;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record LeaveWorkspacePayload() implements CustomPacketPayload {
    public static final Type<LeaveWorkspacePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "leave_workspace"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LeaveWorkspacePayload> STREAM_CODEC = StreamCodec.unit(new LeaveWorkspacePayload());

    @Override
    public Type<LeaveWorkspacePayload> type() {
        return TYPE;
    }
}
