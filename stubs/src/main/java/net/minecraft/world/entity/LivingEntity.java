// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity, written from this mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An entity with a body and head that turn apart from the view (yaw). */
public abstract class LivingEntity extends Entity {
    public float yBodyRot;
    public float yHeadRot;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }
}
