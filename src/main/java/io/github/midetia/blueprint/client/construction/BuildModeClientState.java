/*
 * Stores the build-mode state the client last received from the server. This covers whether build
 * mode is active, the table position, the horizontal radii and vertical range of the area, and the
 * excavated and displaced block markers. All fields are static and are replaced wholesale by the
 * two update methods.
 */
package io.github.midetia.blueprint.client.construction;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.BlockPos;

public final class BuildModeClientState {
    private static boolean active;
    private static BlockPos tablePos = BlockPos.ZERO;
    private static int radiusX;
    private static int radiusZ;
    private static int minY;
    private static int maxY;
    private static List<BlockPos> excavatedMarkers = List.of();
    /**
     * Displaced positions are held as packed longs from BlockPos.asLong. This lets isDisplaced
     * look up any position, mutable or not, by its coordinates alone.
     */
    private static final LongOpenHashSet displacedMarkers = new LongOpenHashSet();

    private BuildModeClientState() {
    }

    public static void updateMarkers(List<BlockPos> excavated, List<BlockPos> displaced) {
        // List.copyOf makes an unmodifiable copy, so callers of excavatedMarkers cannot change it
        // and later changes to the payload's list do not show here.
        excavatedMarkers = List.copyOf(excavated);
        displacedMarkers.clear();
        displaced.forEach(pos -> displacedMarkers.add(pos.asLong()));
    }

    public static List<BlockPos> excavatedMarkers() {
        return excavatedMarkers;
    }

    public static boolean isDisplaced(BlockPos pos) {
        return displacedMarkers.contains(pos.asLong());
    }

    public static void update(boolean active, BlockPos tablePos, int radiusX, int radiusZ, int minY, int maxY) {
        BuildModeClientState.active = active;
        BuildModeClientState.tablePos = tablePos;
        BuildModeClientState.radiusX = radiusX;
        BuildModeClientState.radiusZ = radiusZ;
        BuildModeClientState.minY = minY;
        BuildModeClientState.maxY = maxY;
    }

    public static boolean active() {
        return active;
    }

    public static BlockPos tablePos() {
        return tablePos;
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
}
