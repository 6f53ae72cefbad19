/*
 * Holds the last workspace size received from the server in a static field: size() stays empty
 * until update has been called once, and each update replaces the previous value.
 */
package io.github.midetia.blueprint.client.workspace;

import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;

import java.util.Optional;

public final class WorkspaceClientState {
    private static Optional<WorkspaceSize> size = Optional.empty();

    private WorkspaceClientState() {
    }

    public static Optional<WorkspaceSize> size() {
        return size;
    }

    public static void update(WorkspaceSize updatedSize) {
        size = Optional.of(updatedSize);
    }
}
