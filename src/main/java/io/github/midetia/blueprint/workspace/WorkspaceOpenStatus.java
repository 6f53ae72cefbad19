/*
 * Outcomes of an attempt to open a blueprint workspace, reported through WorkspaceOpenResult.
 */
package io.github.midetia.blueprint.workspace;

public enum WorkspaceOpenStatus {
    OPENED,
    ALREADY_EDITING,
    BLUEPRINT_NOT_FOUND,
    BLUEPRINT_LOCKED,
    BLUEPRINT_FULL,
    WORKSPACE_DIMENSION_UNAVAILABLE,
    TELEPORT_FAILED
}
