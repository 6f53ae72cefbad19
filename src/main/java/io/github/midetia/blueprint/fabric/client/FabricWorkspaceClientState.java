/*
 * Keeps the last workspace size received on the client; it is empty until the first update and
 * empty again after clear.
 */
package io.github.midetia.blueprint.fabric.client;

import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;

import java.util.Optional;

public final class FabricWorkspaceClientState {
    private static Optional<WorkspaceSize> size = Optional.empty();

    private FabricWorkspaceClientState() {
    }

    public static Optional<WorkspaceSize> size() {
        return size;
    }

    public static void update(WorkspaceSize value) {
        // Optional.of rejects null, so a null size throws here.
        size = Optional.of(value);
    }

    public static void clear() {
        size = Optional.empty();
    }
}
