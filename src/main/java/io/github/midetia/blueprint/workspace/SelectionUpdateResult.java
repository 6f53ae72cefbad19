/*
 * Pairs the outcome of a workspace selection update with the new selection: updated fills it in
 * with status UPDATED, while failure carries only the given status.
 */
package io.github.midetia.blueprint.workspace;

import io.github.midetia.blueprint.data.blueprint.WorkspaceSelection;

import java.util.Optional;

public record SelectionUpdateResult(SelectionUpdateStatus status, Optional<WorkspaceSelection> selection) {
    public static SelectionUpdateResult failure(SelectionUpdateStatus status) {
        return new SelectionUpdateResult(status, Optional.empty());
    }

    public static SelectionUpdateResult updated(WorkspaceSelection selection) {
        return new SelectionUpdateResult(SelectionUpdateStatus.UPDATED, Optional.of(selection));
    }
}
