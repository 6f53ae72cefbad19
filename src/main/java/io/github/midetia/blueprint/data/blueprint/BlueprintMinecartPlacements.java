/*
 * Records, per active projection, which minecart snapshots have already been spawned, mapping a
 * key per snapshot to the spawned entity's UUID. A projection is found by anchor position and
 * dimension among those ProjectionStore lists as active. remember writes the entity's UUID under
 * the key through store.put; wasBuilt checks for the key, and claimed returns every recorded UUID.
 * Snapshots that are not minecarts are never recorded and never count as built.
 */
package io.github.midetia.blueprint.data.blueprint;

import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionStore;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Tracks which blueprint minecarts have already been built for a projection. */
public final class BlueprintMinecartPlacements {
    private BlueprintMinecartPlacements() {
    }

    /**
     * The key combines the list index, the type id and exact hex doubles, so equal snapshots at
     * different indices stay apart and rounding cannot merge nearby positions; for example index 2
     * at x 1.5 yields "2:<type>:0x1.8p0:...".
     */
    public static String key(BlueprintEntity snapshot, int index) {
        return index + ":" + snapshot.typeId() + ":"
                + Double.toHexString(snapshot.x()) + ":"
                + Double.toHexString(snapshot.y()) + ":"
                + Double.toHexString(snapshot.z());
    }

    /**
     * Yields the first active projection whose anchor and dimension both match, or empty if none
     * does.
     */
    private static Optional<ProjectionInstance> projection(ServerLevel level, BlockPos anchor) {
        return ProjectionStore.get(level.getServer()).active().stream()
                .filter(p -> p.anchor().equals(anchor) && p.dimensionId().equals(level.dimension().identifier()))
                .findFirst();
    }

    public static boolean wasBuilt(ServerLevel level, BlockPos anchor, BlueprintEntity snapshot, int index) {
        return BlueprintEntityMaterials.isMinecart(snapshot)
                && projection(level, anchor).map(p -> p.builtMinecarts().containsKey(key(snapshot, index))).orElse(false);
    }

    public static java.util.Set<UUID> claimed(ServerLevel level, BlockPos anchor) {
        // Returns an immutable copy of the recorded UUIDs, or an empty set when no projection
        // matches.
        return projection(level, anchor).map(p -> Set.copyOf(p.builtMinecarts().values())).orElse(Set.of());
    }

    public static void remember(ServerLevel level, BlockPos anchor, BlueprintEntity snapshot, int index, Entity entity) {
        if (!BlueprintEntityMaterials.isMinecart(snapshot)) {
            return;
        }
        ProjectionStore store = ProjectionStore.get(level.getServer());
        // With no matching projection nothing is recorded; otherwise the instance returned by
        // withBuiltMinecart is written back with store.put.
        projection(level, anchor).ifPresent(p ->
                store.put(p.withBuiltMinecart(key(snapshot, index), entity.getUUID())));
    }
}
