/*
 * Selects which of a WorkspaceSelection's two positions a new position replaces.
 */
package io.github.midetia.blueprint.data.blueprint;

public enum SelectionCorner {
    FIRST,
    SECOND
}
