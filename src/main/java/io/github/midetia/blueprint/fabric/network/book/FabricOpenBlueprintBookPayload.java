/*
 * Wraps a single book identifier as a payload whose whole wire form is that UUID.
 */
package io.github.midetia.blueprint.fabric.network.book;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FabricOpenBlueprintBookPayload(UUID bookId) implements CustomPacketPayload {
    public static final Type<FabricOpenBlueprintBookPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("mod_blueprint", "fabric_open_blueprint_book")
    );

    /**
     * Instead of composite, the UUID codec is cast to the registry buffer type and mapped onto the
     * record. Decoding passes the read UUID to the constructor, and encoding takes it back out
     * through bookId.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FabricOpenBlueprintBookPayload> STREAM_CODEC = UUIDUtil.STREAM_CODEC
        .<RegistryFriendlyByteBuf>cast()
        .map(FabricOpenBlueprintBookPayload::new, FabricOpenBlueprintBookPayload::bookId);

    @Override
    public Type<FabricOpenBlueprintBookPayload> type() {
        return TYPE;
    }
}
