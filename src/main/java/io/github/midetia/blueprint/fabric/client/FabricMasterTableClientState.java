/*
 * Caches the latest master-table state and detail payloads from the server, each replaced on its
 * own by its receive method. The getters wrap them in Optional, which is empty until the first
 * payload of that kind arrives, and clear drops both.
 */
package io.github.midetia.blueprint.fabric.client;

import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableDetailPayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableStatePayload;

import java.util.Optional;

public final class FabricMasterTableClientState {
    private static FabricMasterTableStatePayload state;
    private static FabricMasterTableDetailPayload detail;

    private FabricMasterTableClientState() {
    }

    public static void receiveState(FabricMasterTableStatePayload payload) {
        state = payload;
    }

    public static void receiveDetail(FabricMasterTableDetailPayload payload) {
        detail = payload;
    }

    public static Optional<FabricMasterTableStatePayload> state() {
        return Optional.ofNullable(state);
    }

    public static Optional<FabricMasterTableDetailPayload> detail() {
        return Optional.ofNullable(detail);
    }

    public static void clear() {
        state = null;
        detail = null;
    }
}
