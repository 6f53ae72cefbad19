/*
 * Tracks the positions and dimensions of master construction tables in one static set shared
 * across levels, so tables can be found without scanning the world. forEachIn visits the
 * registered tables in the given level's dimension. findContaining returns the first such table
 * whose region contains a position. Entries whose position no longer holds a master table block
 * entity are skipped, not removed.
 */
package io.github.midetia.blueprint.construction;

import io.github.midetia.blueprint.content.block.entity.MasterConstructionTableBlockEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;

public final class MasterTableRegistry {
    private static final Set<GlobalPos> TABLES = new HashSet<>();

    private MasterTableRegistry() {
    }

    public static void register(GlobalPos pos) {
        TABLES.add(pos);
    }

    public static void unregister(GlobalPos pos) {
        TABLES.remove(pos);
    }

    public static void forEachIn(ServerLevel level, Consumer<MasterConstructionTableBlockEntity> action) {
        // Iterating a copy lets the action register or unregister tables without breaking the
        // loop.
        for (GlobalPos tablePos : List.copyOf(TABLES)) {
            if (!tablePos.dimension().equals(level.dimension())) {
                continue;
            }

            if (level.getBlockEntity(tablePos.pos()) instanceof MasterConstructionTableBlockEntity table) {
                action.accept(table);
            }
        }
    }

    public static Optional<MasterConstructionTableBlockEntity> findContaining(ServerLevel level, BlockPos pos) {
        // HashSet order is unspecified, so when regions overlap, which table is returned is not
        // fixed.
        for (GlobalPos tablePos : TABLES) {
            if (!tablePos.dimension().equals(level.dimension())) {
                continue;
            }

            if (level.getBlockEntity(tablePos.pos()) instanceof MasterConstructionTableBlockEntity table
                    && table.containsInRegion(pos)) {
                return Optional.of(table);
            }
        }
        return Optional.empty();
    }
}
