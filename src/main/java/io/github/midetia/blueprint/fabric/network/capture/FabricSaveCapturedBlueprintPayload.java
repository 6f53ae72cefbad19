/*
 * Defines a payload with no fields, whose meaning lies entirely in its type identifier.
 */
package io.github.midetia.blueprint.fabric.network.capture;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FabricSaveCapturedBlueprintPayload() implements CustomPacketPayload {
    public static final Type<FabricSaveCapturedBlueprintPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("mod_blueprint", "save_captured_blueprint")
    );

    /**
     * Encoding sends nothing and decoding returns this single shared instance, so the payload's
     * only content on the wire is its type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FabricSaveCapturedBlueprintPayload> STREAM_CODEC =
        StreamCodec.unit(new FabricSaveCapturedBlueprintPayload());

    @Override
    public Type<FabricSaveCapturedBlueprintPayload> type() {
        return TYPE;
    }
}
