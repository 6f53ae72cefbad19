/*
 * Outcomes reported when a workspace resize is requested or stops early; STARTED means a job was
 * queued.
 */
package io.github.midetia.blueprint.workspace;

/**
 * 工作区调整尺寸尝试的结果。
 */
public enum WorkspaceResizeStatus {
    STARTED,
    NO_ACTIVE_WORKSPACE,
    NOT_IN_WORKSPACE_DIMENSION,
    INVALID_SIZE,
    SAVE_IN_PROGRESS,
    RESIZE_ALREADY_RUNNING,
    BLUEPRINT_NOT_FOUND,
    CONTENT_OUTSIDE_NEW_BOUNDS
}
