/*
 * Keeps the most recent master-table detail payload from the server for client screens. detail
 * returns empty until a payload arrives and again after clear.
 */
package io.github.midetia.blueprint.fabric.client;

import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableDetailPayload;

import java.util.Optional;

public final class FabricConstructionTableClientState {
    private static FabricMasterTableDetailPayload detail;

    private FabricConstructionTableClientState() {
    }

    public static void receive(FabricMasterTableDetailPayload value) {
        detail = value;
    }

    public static Optional<FabricMasterTableDetailPayload> detail() {
        return Optional.ofNullable(detail);
    }

    public static void clear() {
        detail = null;
    }
}
