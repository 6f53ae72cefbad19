// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemModelResolver, written from this mod's callers.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Resolves an item stack to its model, written into a render state. */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            Level level, Entity owner, int seed) {
        // Only stores a copy of the stack; Minecraft's resolves the item model.
        state.set(stack.isEmpty() ? ItemStack.EMPTY : stack.copy(), context, seed);
    }
}
