// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelResolver, written from this mod's callers.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

/** Resolves a block state to its model, written into a render state. */
public class BlockModelResolver {
    public void update(BlockModelRenderState model, BlockState state, BlockDisplayContext context) {
        model.set(state, context);
    }
}
