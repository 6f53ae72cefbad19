// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnReason, written from this mod's callers.
package net.minecraft.world.entity;

/** Why an entity is being created. */
public enum EntitySpawnReason {
    /**
     * Only two reasons exist here; Minecraft has many more.
     */
    COMMAND,
    LOAD
}
