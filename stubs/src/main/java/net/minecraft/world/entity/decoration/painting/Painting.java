// Stand-in for Minecraft's net.minecraft.world.entity.decoration.painting.Painting, written from this mod's callers.
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.Level;

public class Painting extends HangingEntity {
    public Painting(EntityType<? extends Painting> type, Level level) {
        super(type, level);
    }
}
