// Stand-in for Minecraft's net.minecraft.core.GlobalPos, written from this mod's callers.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

// A block position in a given dimension.
public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    public GlobalPos {
        pos = pos.immutable();
    }

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }
}
