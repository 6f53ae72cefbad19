/*
 * Defines the network message that asks to rename a blueprint, carrying the blueprint's UUID and
 * the new name. The composite codec writes the UUID first and then the name, and reads them back
 * in the same order. Names longer than 64 characters fail to encode or decode.
 */
package io.github.midetia.blueprint.network.workbench;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RenameBlueprintPayload(UUID blueprintId, String name) implements CustomPacketPayload {
    public static final Type<RenameBlueprintPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "rename_blueprint"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RenameBlueprintPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, RenameBlueprintPayload::blueprintId,
            ByteBufCodecs.stringUtf8(64), RenameBlueprintPayload::name,
            RenameBlueprintPayload::new);

    @Override
    public Type<RenameBlueprintPayload> type() {
        return TYPE;
    }
}
