// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemStackRenderState, written from this mod's callers.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** A resolved item model ready to submit: holds the stack, display context and seed it was resolved for. */
public class ItemStackRenderState {
    private ItemStack stack = ItemStack.EMPTY;
    private ItemDisplayContext displayContext;
    private int seed;

    void set(ItemStack stack, ItemDisplayContext displayContext, int seed) {
        this.stack = stack;
        this.displayContext = displayContext;
        this.seed = seed;
    }

    public ItemStack stack() {
        return stack;
    }

    public ItemDisplayContext displayContext() {
        return displayContext;
    }

    public int seed() {
        return seed;
    }

    /** Submits the item at the pose's current transform; nothing is drawn. */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
    }
}
