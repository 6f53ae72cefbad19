// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory, written from this mod's callers.
package net.minecraft.world.entity;

/** Spawn category of an entity type. */
public enum MobCategory {
    /**
     * Holds fewer categories than Minecraft's MobCategory.
     */
    MONSTER, CREATURE, AMBIENT, MISC
}
