/*
 * Sends a workspace size to the other side as three var-ints: width, then length, then height. The
 * codec flattens the nested WorkspaceSize into these fields and builds a new one on decode, so
 * WorkspaceSize needs no codec of its own.
 */
package io.github.midetia.blueprint.network.workspace;

import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WorkspaceSizeSyncPayload(WorkspaceSize size) implements CustomPacketPayload {
    public static final Type<WorkspaceSizeSyncPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "workspace_size_sync"));
    /**
     * The getter order and the lambda's parameter order must line up: the third var-int is the
     * height, and it comes back as the third argument.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorkspaceSizeSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, payload -> payload.size().width(),
            ByteBufCodecs.VAR_INT, payload -> payload.size().length(),
            ByteBufCodecs.VAR_INT, payload -> payload.size().height(),
            (width, length, height) -> new WorkspaceSizeSyncPayload(new WorkspaceSize(width, length, height)));

    @Override
    public Type<WorkspaceSizeSyncPayload> type() {
        return TYPE;
    }
}
