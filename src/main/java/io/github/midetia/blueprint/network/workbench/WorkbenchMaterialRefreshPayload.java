/*
 * Carries only the material list of the workbench detail, for refreshing required and available
 * counts. Its codec is a bare list of MaterialEntry values, decoded into an immutable list and
 * mapped straight into the record. Its bytes therefore match the materials section of
 * WorkbenchBlueprintDetailPayload.
 */
package io.github.midetia.blueprint.network.workbench;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WorkbenchMaterialRefreshPayload(List<WorkbenchBlueprintDetailPayload.MaterialEntry> materials) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WorkbenchMaterialRefreshPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("mod_blueprint", "workbench_material_refresh"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WorkbenchMaterialRefreshPayload> STREAM_CODEC =
            ByteBufCodecs.collection(ArrayList::new, WorkbenchBlueprintDetailPayload.MaterialEntry.STREAM_CODEC)
                    .map(List::copyOf, ArrayList::new)
                    .map(WorkbenchMaterialRefreshPayload::new, WorkbenchMaterialRefreshPayload::materials);

    @Override
    public CustomPacketPayload.Type<WorkbenchMaterialRefreshPayload> type() {
        return TYPE;
    }
}
