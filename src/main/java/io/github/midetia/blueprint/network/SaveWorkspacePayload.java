/*
 * Network payload carrying only a name, encoded as a UTF-8 string of at most 192 characters.
 */
package io.github.midetia.blueprint.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SaveWorkspacePayload(String name) implements CustomPacketPayload {

    /**
     * Limit passed to stringUtf8; a longer name fails to encode or decode.
     */
    private static final int MAX_ENCODED_NAME_LENGTH = 192;

    public static final Type<SaveWorkspacePayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "save_workspace"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SaveWorkspacePayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.stringUtf8(MAX_ENCODED_NAME_LENGTH),
            SaveWorkspacePayload::name,
            SaveWorkspacePayload::new
        );

    public SaveWorkspacePayload {
        // A null name is replaced here, so the codec is never handed null.
        name = name == null ? "" : name;
    }

    @Override
    public Type<SaveWorkspacePayload> type() {
        return TYPE;
    }
}
