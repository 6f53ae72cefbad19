/*
 * Wires the workspace packets. The leave and resize requests come from the client and are handled
 * on the server thread, where they call leaveAndSave and begin with the sending player. A size
 * sync payload goes back to one player through sendSize.
 */
package io.github.midetia.blueprint.fabric.network;

import io.github.midetia.blueprint.fabric.workspace.FabricWorkspaceResizeAccess;
import io.github.midetia.blueprint.fabric.workspace.FabricWorkspaceService;
import io.github.midetia.blueprint.network.workspace.LeaveWorkspacePayload;
import io.github.midetia.blueprint.network.workspace.ResizeWorkspacePayload;
import io.github.midetia.blueprint.network.workspace.WorkspaceSizeSyncPayload;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

public final class FabricWorkspaceNetworking {
    private FabricWorkspaceNetworking() {
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(LeaveWorkspacePayload.TYPE, LeaveWorkspacePayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ResizeWorkspacePayload.TYPE, ResizeWorkspacePayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(WorkspaceSizeSyncPayload.TYPE, WorkspaceSizeSyncPayload.STREAM_CODEC);
        ServerPlayNetworking.registerGlobalReceiver(LeaveWorkspacePayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricWorkspaceService.leaveAndSave(context.player())
        ));
        // Width, length and terrain layer count are forwarded to begin exactly as the client sent
        // them. This handler applies no bounds checks.
        ServerPlayNetworking.registerGlobalReceiver(ResizeWorkspacePayload.TYPE, (payload, context) -> context.server().execute(
                () -> FabricWorkspaceResizeAccess.begin(context.player(), payload.width(), payload.length(), payload.terrainLayers())
        ));
    }

    /**
     * The parameter type limits this helper to the size sync payload, the only clientbound type
     * this class registers.
     */
    public static void sendSize(ServerPlayer player, WorkspaceSizeSyncPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }
}
