/*
 * Holds, as static client-wide state, the two selection corners last received from the server, and
 * turns them into bounds for rendering.
 */
package io.github.midetia.blueprint.client.capture;

import io.github.midetia.blueprint.data.blueprint.SelectionBounds;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public final class BlueprintCaptureClientState {
    private static Optional<BlockPos> first = Optional.empty();
    private static Optional<BlockPos> second = Optional.empty();

    private BlueprintCaptureClientState() {
    }

    public static void update(Optional<BlockPos> newFirst, Optional<BlockPos> newSecond) {
        // BlockPos::immutable keeps a mutable position that is passed in from changing the stored
        // corner later.
        first = newFirst.map(BlockPos::immutable);
        second = newSecond.map(BlockPos::immutable);
    }

    public static boolean hasSelection() {
        return first.isPresent();
    }

    public static Optional<SelectionBounds> bounds() {
        // With only the first corner set, the bounds cover that single block; for example, first
        // (1,2,3) and no second gives between((1,2,3), (1,2,3)).
        return first.map(firstPosition -> SelectionBounds.between(firstPosition, second.orElse(firstPosition)));
    }
}
