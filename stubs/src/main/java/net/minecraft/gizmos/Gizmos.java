// Stand-in for Minecraft's net.minecraft.gizmos.Gizmos, written from this mod's callers.
package net.minecraft.gizmos;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** Debug shapes added from anywhere while a collection is open; nothing is drawn here. */
public final class Gizmos {
    private Gizmos() {
    }

    public static void cuboid(BlockPos pos, GizmoStyle style) {
    }

    public static void cuboid(AABB box, GizmoStyle style) {
    }

    /** A scope in which added gizmos belong to the current frame; closing it ends the scope. */
    public static final class TemporaryCollection implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
