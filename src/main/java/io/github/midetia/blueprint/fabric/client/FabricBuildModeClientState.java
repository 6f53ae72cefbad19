/*
 * Holds the latest build-mode snapshot sent from the server: whether build mode is on, the table
 * centre, the horizontal radii, the vertical limits, and the excavated and displaced marker
 * positions. receive overwrites every field at once, and the rendering and input code read the
 * getters each frame or tick.
 */
package io.github.midetia.blueprint.fabric.client;

import io.github.midetia.blueprint.fabric.network.construction.FabricBuildModeStatePayload;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class FabricBuildModeClientState {
    private static boolean active;
    private static BlockPos tablePosition = BlockPos.ZERO;
    private static int radiusX;
    private static int radiusZ;
    private static int minY;
    private static int maxY;
    private static List<BlockPos> excavatedMarkers = List.of();
    private static Set<BlockPos> displacedMarkers = Set.of();

    private FabricBuildModeClientState() {
    }

    public static void receive(FabricBuildModeStatePayload payload) {
        active = payload.active();
        tablePosition = payload.tablePosition();
        radiusX = payload.radiusX();
        radiusZ = payload.radiusZ();
        minY = payload.minY();
        maxY = payload.maxY();
        excavatedMarkers = payload.excavatedMarkers();
        // The markers are copied into a set so isDisplaced is a membership lookup, and any
        // duplicates in the payload collapse.
        displacedMarkers = Set.copyOf(payload.displacedMarkers());
    }

    public static boolean active() {
        return active;
    }

    public static BlockPos tablePosition() {
        return tablePosition;
    }

    public static int radiusX() {
        return radiusX;
    }

    public static int radiusZ() {
        return radiusZ;
    }

    public static int minY() {
        return minY;
    }

    public static int maxY() {
        return maxY;
    }

    public static List<BlockPos> excavatedMarkers() {
        return excavatedMarkers;
    }

    public static boolean isDisplaced(BlockPos position) {
        return displacedMarkers.contains(position);
    }

    /**
     * Resetting through receive keeps a single assignment path. The reset state is inactive,
     * centred on the origin, with zero bounds and no markers.
     */
    public static void clear() {
        receive(new FabricBuildModeStatePayload(
                false,
                BlockPos.ZERO,
                0,
                0,
                0,
                0,
                List.of(),
                List.of()
        ));
    }
}
