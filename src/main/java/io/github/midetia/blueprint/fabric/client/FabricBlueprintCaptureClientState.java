/*
 * Holds the capture-selection corners last received in a payload. The second corner is optional,
 * and bounds treats a one-corner selection as a single block.
 */
package io.github.midetia.blueprint.fabric.client;

import io.github.midetia.blueprint.data.blueprint.SelectionBounds;
import io.github.midetia.blueprint.fabric.network.capture.FabricCaptureSelectionPayload;

import java.util.Optional;

import net.minecraft.core.BlockPos;

final class FabricBlueprintCaptureClientState {
    private static Optional<BlockPos> first = Optional.empty();
    private static Optional<BlockPos> second = Optional.empty();

    private FabricBlueprintCaptureClientState() {
    }

    static void receive(FabricCaptureSelectionPayload payload) {
        first = payload.first();
        second = payload.second();
    }

    static boolean hasCompleteSelection() {
        return first.isPresent() && second.isPresent();
    }

    static boolean hasSelection() {
        return first.isPresent();
    }

    static Optional<SelectionBounds> bounds() {
        // With only a first corner at (4, 64, 9), the bounds run from that block to itself.
        return first.map(one -> SelectionBounds.between(one, second.orElse(one)));
    }

    static void clear() {
        first = Optional.empty();
        second = Optional.empty();
    }
}
