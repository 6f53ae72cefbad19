// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel, written from this mod's callers.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client's view of one dimension. Blocks are read through from the server level it mirrors
 * (when one is given); entities are the client's own, kept by network id (addEntity / removeEntity).
 */
public class ClientLevel extends Level {
    private final Level source;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();

    public ClientLevel(ResourceKey<Level> dimension, HolderLookup.Provider registries, Level source) {
        super(dimension, registries);
        this.source = source;
    }

    /** The server level whose blocks this view shows (null: the level's own blocks). */
    public Level source() {
        return source;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return source != null ? source.getBlockState(pos) : super.getBlockState(pos);
    }

    /** Adds an entity under its id; an entity already using that id is removed first. */
    public void addEntity(Entity entity) {
        Entity old = entitiesById.get(entity.getId());
        if (old != null && old != entity) {
            removeEntity(old.getId(), Entity.RemovalReason.DISCARDED);
        }
        entitiesById.put(entity.getId(), entity);
        addFreshEntity(entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = entitiesById.remove(id);
        if (entity != null && !entity.isRemoved()) {
            entity.setRemoved(reason);
        }
    }

    /** Host/tests: the client's entities. */
    public Collection<Entity> entitiesById() {
        return Collections.unmodifiableCollection(entitiesById.values());
    }

    @Override
    public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        entitiesById.remove(entity.getId(), entity);
    }
}
