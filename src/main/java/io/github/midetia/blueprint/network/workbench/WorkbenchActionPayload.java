/*
 * Carries a workbench action and a slot number in one payload, encoded as the action's enum
 * ordinal followed by the slot as a variable-length integer.
 */
package io.github.midetia.blueprint.network.workbench;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WorkbenchActionPayload(Action action, int slot) implements CustomPacketPayload {

    public enum Action {
        SELECT,
        TAKE,
        DELETE,
        EDIT,
        CREATE,
        EXPORT
    }

    public static final CustomPacketPayload.Type<WorkbenchActionPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "workbench_action"));

    /**
     * Actions travel by ordinal, so reordering or removing constants changes what existing ids
     * mean. New constants belong at the end.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorkbenchActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(id -> Action.values()[id], Action::ordinal),
            WorkbenchActionPayload::action,
            ByteBufCodecs.VAR_INT,
            WorkbenchActionPayload::slot,
            WorkbenchActionPayload::new);

    @Override
    public CustomPacketPayload.Type<WorkbenchActionPayload> type() {
        return TYPE;
    }
}
