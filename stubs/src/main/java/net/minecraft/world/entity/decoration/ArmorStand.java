// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand, written from this mod's callers.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Extends Entity here; Minecraft's ArmorStand is a LivingEntity.
 */
public class ArmorStand extends Entity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }
}
