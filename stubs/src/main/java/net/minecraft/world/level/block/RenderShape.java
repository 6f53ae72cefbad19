// Stand-in for Minecraft's net.minecraft.world.level.block.RenderShape, written from this mod's callers.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, MODEL
}
