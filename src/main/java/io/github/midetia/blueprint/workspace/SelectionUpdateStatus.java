/*
 * Outcomes of a workspace selection update, reported through SelectionUpdateResult.
 */
package io.github.midetia.blueprint.workspace;

public enum SelectionUpdateStatus {
    UPDATED,
    NO_ACTIVE_WORKSPACE,
    POSITION_OUTSIDE_WORKSPACE
}
