/*
 * Network payload that flattens a WorkspaceSize into three VarInts, width, length and height in
 * that order, and builds a new WorkspaceSize from them when decoding.
 */
package io.github.midetia.blueprint.network;

import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WorkspaceSizeSyncPayload(WorkspaceSize size) implements CustomPacketPayload {

    public static final Type<WorkspaceSizeSyncPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "workspace_size_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WorkspaceSizeSyncPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            payload -> payload.size().width(),
            ByteBufCodecs.VAR_INT,
            payload -> payload.size().length(),
            ByteBufCodecs.VAR_INT,
            payload -> payload.size().height(),
            (width, length, height) -> new WorkspaceSizeSyncPayload(new WorkspaceSize(width, length, height))
        );

    @Override
    public Type<WorkspaceSizeSyncPayload> type() {
        return TYPE;
    }
}
