/*
 * Signals an event that carries no data: the record has no fields, so receiving a payload of type
 * save_captured_blueprint is the whole message.
 */
package io.github.midetia.blueprint.network.capture;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SaveCapturedBlueprintPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SaveCapturedBlueprintPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("mod_blueprint", "save_captured_blueprint")
    );

    /**
     * The unit codec writes zero bytes, and each decode returns this one shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveCapturedBlueprintPayload> STREAM_CODEC =
            StreamCodec.unit(new SaveCapturedBlueprintPayload());

    @Override
    public CustomPacketPayload.Type<SaveCapturedBlueprintPayload> type() {
        return TYPE;
    }
}
