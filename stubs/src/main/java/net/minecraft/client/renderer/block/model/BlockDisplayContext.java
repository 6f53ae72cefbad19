// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BlockDisplayContext, written from this mod's callers.
package net.minecraft.client.renderer.block.model;

/** Context for resolving block models outside the world (no neighbours, default tint). */
public final class BlockDisplayContext {
    private BlockDisplayContext() {
    }

    public static BlockDisplayContext create() {
        return new BlockDisplayContext();
    }
}
