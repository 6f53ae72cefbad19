/*
 * Keeps the dimension-qualified positions of master construction table block entities in loaded
 * chunks. Once registerLifecycle is called, chunk load and unload events add and remove those
 * positions, and register and unregister update the set directly. findContaining scans the set for
 * a table in the given level whose region contains a position.
 */
package io.github.midetia.blueprint.construction;

import io.github.midetia.blueprint.content.block.entity.MasterConstructionTableBlockEntity;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;

/** Tracks master construction tables in loaded chunks. */
public final class FabricMasterTableRegistry {
    /**
     * A position stays here until it is unregistered, even if its block entity is gone;
     * findContaining skips such positions.
     */
    private static final Set<GlobalPos> TABLES = new HashSet<>();

    private FabricMasterTableRegistry() {
    }

    public static void registerLifecycle() {
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) ->
                chunk.getBlockEntities().forEach((pos, block) -> {
                    if (block instanceof MasterConstructionTableBlockEntity) {
                        register(GlobalPos.of(level.dimension(), pos));
                    }
                }));
        ServerChunkEvents.CHUNK_UNLOAD.register((level, chunk) ->
                chunk.getBlockEntities().forEach((pos, block) -> {
                    if (block instanceof MasterConstructionTableBlockEntity) {
                        unregister(GlobalPos.of(level.dimension(), pos));
                    }
                }));
    }

    public static void register(GlobalPos table) {
        TABLES.add(table);
    }

    public static void unregister(GlobalPos table) {
        TABLES.remove(table);
    }

    public static Optional<MasterConstructionTableBlockEntity> findContaining(
            ServerLevel level, BlockPos pos
    ) {
        // Iterating a copy keeps any change to TABLES made during the scan from disturbing the
        // loop. When regions overlap, the first match in the set's iteration order wins.
        for (GlobalPos table : Set.copyOf(TABLES)) {
            if (
                    !table.dimension().equals(level.dimension())
                            || !(level.getBlockEntity(table.pos())
                            instanceof MasterConstructionTableBlockEntity master)
            ) {
                continue;
            }
            // A position matches only a table in the same dimension whose block entity is still a
            // MasterConstructionTableBlockEntity.
            if (master.containsInRegion(pos)) {
                return Optional.of(master);
            }
        }
        return Optional.empty();
    }
}
