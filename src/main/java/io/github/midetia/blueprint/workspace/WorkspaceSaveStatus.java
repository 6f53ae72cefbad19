/*
 * Outcomes a save request can report; only STARTED means a job was queued.
 */
package io.github.midetia.blueprint.workspace;

/**
 * 区域保存尝试的结果。
 */
public enum WorkspaceSaveStatus {
    STARTED,
    NO_ACTIVE_WORKSPACE,
    NOT_IN_WORKSPACE_DIMENSION,
    SELECTION_REQUIRED,
    NAME_REQUIRED,
    BLUEPRINT_NOT_FOUND,
    SAVE_ALREADY_RUNNING
}
