/*
 * Network payload pairing a blueprint UUID with a new name, sent on the wire as the UUID followed
 * by a UTF-8 string.
 */
package io.github.midetia.blueprint.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RenameBlueprintPayload(UUID blueprintId, String name) implements CustomPacketPayload {

    public static final Type<RenameBlueprintPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "rename_blueprint"));

    /**
     * The order of codec pairs fixes the wire order, UUID first; a name longer than 64 characters
     * fails to encode or decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RenameBlueprintPayload> STREAM_CODEC =
        StreamCodec.composite(
            UUIDUtil.STREAM_CODEC,
            RenameBlueprintPayload::blueprintId,
            ByteBufCodecs.stringUtf8(64),
            RenameBlueprintPayload::name,
            RenameBlueprintPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
