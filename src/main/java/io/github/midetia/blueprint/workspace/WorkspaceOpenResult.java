/*
 * Pairs the outcome of opening a workspace with the session, which the opened factory fills and
 * failure leaves empty; isOpened looks at the status alone.
 */
package io.github.midetia.blueprint.workspace;

import io.github.midetia.blueprint.data.blueprint.WorkspaceSession;

import java.util.Optional;

public record WorkspaceOpenResult(WorkspaceOpenStatus status, Optional<WorkspaceSession> session) {
    public static WorkspaceOpenResult failure(WorkspaceOpenStatus status) {
        return new WorkspaceOpenResult(status, Optional.empty());
    }

    public static WorkspaceOpenResult opened(WorkspaceSession session) {
        return new WorkspaceOpenResult(WorkspaceOpenStatus.OPENED, Optional.of(session));
    }

    public boolean isOpened() {
        return status == WorkspaceOpenStatus.OPENED;
    }
}
