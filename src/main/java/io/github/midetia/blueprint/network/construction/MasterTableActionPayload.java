/*
 * Sends one of five actions together with a slot number and an item identifier, and each field is
 * encoded for every action.
 */
package io.github.midetia.blueprint.network.construction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record MasterTableActionPayload(
        Action action,
        int slot,
        Identifier targetItem
) implements CustomPacketPayload {

    /**
     * The minecraft:air identifier, usable as a filler value because targetItem cannot be left out
     * of the encoding.
     */
    public static final Identifier NO_TARGET = Identifier.withDefaultNamespace("air");

    /**
     * Wire ids are the ordinals, from SELECT as 0 through REPLACE_MATERIAL as 4, so new constants
     * have to go at the end to keep existing ids stable.
     */
    public enum Action {
        SELECT,
        QUICK_BUILD,
        ENTER_BUILD_MODE,
        CANCEL_PROJECTION,
        REPLACE_MATERIAL
    }

    public static final CustomPacketPayload.Type<MasterTableActionPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("mod_blueprint", "master_table_action")
    );

    /**
     * slot is sent as a VarInt, so any slot from 0 to 127 takes a single byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MasterTableActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(id -> Action.values()[id], Enum::ordinal),
            MasterTableActionPayload::action,
            ByteBufCodecs.VAR_INT,
            MasterTableActionPayload::slot,
            Identifier.STREAM_CODEC,
            MasterTableActionPayload::targetItem,
            MasterTableActionPayload::new
    );

    @Override
    public CustomPacketPayload.Type<MasterTableActionPayload> type() {
        return TYPE;
    }
}
