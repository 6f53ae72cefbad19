// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelRenderState, written from this mod's callers.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

/** A resolved block model ready to submit: holds the block state and context it was resolved for. */
public class BlockModelRenderState {
    private BlockState blockState;
    private BlockDisplayContext displayContext;

    void set(BlockState blockState, BlockDisplayContext displayContext) {
        this.blockState = blockState;
        this.displayContext = displayContext;
    }

    /** The block state last resolved into this model, or null before any update. */
    public BlockState blockState() {
        return blockState;
    }

    public BlockDisplayContext displayContext() {
        return displayContext;
    }

    /** Submits the model at the pose's current transform; nothing is drawn. */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
    }
}
