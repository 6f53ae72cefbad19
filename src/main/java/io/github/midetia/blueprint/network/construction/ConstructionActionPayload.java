/*
 * Pairs one of two actions with an integer and an item identifier in a single payload, and all
 * three fields are written in every case.
 */
package io.github.midetia.blueprint.network.construction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ConstructionActionPayload(
        Action action,
        int sourceItemId,
        Identifier targetItem
) implements CustomPacketPayload {

    /**
     * Resolves to minecraft:air. targetItem has no absent state on the wire, so a placeholder for
     * it has to be a real identifier like this one.
     */
    public static final Identifier NO_TARGET = Identifier.withDefaultNamespace("air");

    /**
     * Constants travel by ordinal, with QUICK_BUILD as 0 and REPLACE_MATERIAL as 1. Reordering the
     * constants or inserting new ones changes what existing ids mean.
     */
    public enum Action {
        QUICK_BUILD,
        REPLACE_MATERIAL
    }

    public static final CustomPacketPayload.Type<ConstructionActionPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("mod_blueprint", "construction_action")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ConstructionActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(id -> Action.values()[id], Enum::ordinal),
            ConstructionActionPayload::action,
            ByteBufCodecs.VAR_INT,
            ConstructionActionPayload::sourceItemId,
            Identifier.STREAM_CODEC,
            ConstructionActionPayload::targetItem,
            ConstructionActionPayload::new
    );

    @Override
    public CustomPacketPayload.Type<ConstructionActionPayload> type() {
        return TYPE;
    }
}
