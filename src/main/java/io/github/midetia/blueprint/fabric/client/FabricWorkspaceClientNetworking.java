/*
 * Registers the single client receiver for workspace size updates; each size is queued onto the
 * client thread with execute and then stored in FabricWorkspaceClientState.
 */
package io.github.midetia.blueprint.fabric.client;

import io.github.midetia.blueprint.network.workspace.WorkspaceSizeSyncPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

final class FabricWorkspaceClientNetworking {
    private FabricWorkspaceClientNetworking() {
    }

    static void register() {
        ClientPlayNetworking.registerGlobalReceiver(
                WorkspaceSizeSyncPayload.TYPE,
                (payload, context) -> context.client().execute(
                        () -> FabricWorkspaceClientState.update(payload.size())
                )
        );
    }
}
