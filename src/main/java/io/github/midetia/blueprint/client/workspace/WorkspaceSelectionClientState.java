/*
 * Keeps the two selection corners chosen on the client as static optional positions: set stores
 * one corner, bounds combines them when both exist, and clear resets both.
 */
package io.github.midetia.blueprint.client.workspace;

import io.github.midetia.blueprint.data.blueprint.SelectionBounds;
import io.github.midetia.blueprint.data.blueprint.SelectionCorner;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public final class WorkspaceSelectionClientState {
    private static Optional<BlockPos> first = Optional.empty();
    private static Optional<BlockPos> second = Optional.empty();

    private WorkspaceSelectionClientState() {
    }

    public static void set(SelectionCorner corner, BlockPos position) {
        if (corner == SelectionCorner.FIRST) {
            // immutable() keeps a later change to a mutable position from the caller from altering
            // the stored corner.
            first = Optional.of(position.immutable());
        } else {
            second = Optional.of(position.immutable());
        }
    }

    public static Optional<SelectionBounds> bounds() {
        // Bounds exist only when both corners are present; if either is missing the result is
        // empty.
        return first.flatMap(firstPosition -> second.map(secondPosition -> SelectionBounds.between(firstPosition, secondPosition)));
    }

    public static void clear() {
        first = Optional.empty();
        second = Optional.empty();
    }
}
