// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData, written from this mod's callers.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

/**
 * An entity's synced values, keyed by accessor id. Entities declare them in defineSynchedData
 * through a Builder; get/set then read and change them (set marks the data dirty).
 */
public final class SynchedEntityData {
    private final Entity owner;
    private final Map<Integer, Object> values;
    private boolean dirty;

    private SynchedEntityData(Entity owner, Map<Integer, Object> values) {
        this.owner = owner;
        this.values = values;
    }

    public Entity owner() {
        return owner;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Data id " + accessor.id() + " was not defined for " + owner);
        }
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        get(accessor);
        if (!java.util.Objects.equals(values.put(accessor.id(), value), value)) {
            dirty = true;
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * This stub's Builder has no define method, unlike Minecraft's, so get and set always throw
     * here.
     */
    public static final class Builder {
        private final Entity owner;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Entity owner) {
            this.owner = owner;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(owner, values);
        }
    }
}
