/*
 * Defines a payload with no fields, which signals only through its type identifier.
 */
package io.github.midetia.blueprint.fabric.network.capture;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FabricCancelCaptureSelectionPayload() implements CustomPacketPayload {
    public static final Type<FabricCancelCaptureSelectionPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("mod_blueprint", "cancel_capture_selection")
    );

    /**
     * StreamCodec.unit writes no bytes and decodes to this one shared instance. The record has no
     * components, so every instance equals it and encoding accepts any of them.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FabricCancelCaptureSelectionPayload> STREAM_CODEC =
        StreamCodec.unit(new FabricCancelCaptureSelectionPayload());

    @Override
    public Type<FabricCancelCaptureSelectionPayload> type() {
        return TYPE;
    }
}
