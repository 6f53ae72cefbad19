// Stand-in for Minecraft's net.minecraft.world.Containers, written from this mod's callers.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Spills containers into the level. */
public final class Containers {
    private Containers() {
    }

    /** Every non-empty slot becomes an item entity at the block's centre; the container is left as it is. */
    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, container.getItem(i));
        }
    }

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (!stack.isEmpty()) {
            // One still entity; Minecraft scatters the stack in random pieces.
            level.addFreshEntity(new ItemEntity(level, x, y, z, stack.copy()));
        }
    }
}
