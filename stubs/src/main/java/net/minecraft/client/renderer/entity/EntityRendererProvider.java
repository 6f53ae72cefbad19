// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider, written from this mod's callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

/** Makes an entity renderer; registered per entity type through EntityRenderersEvent.RegisterRenderers. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What a renderer may use while it is built. */
    final class Context {
        private final BlockModelResolver blockModelResolver;
        private final ItemModelResolver itemModelResolver;

        public Context(BlockModelResolver blockModelResolver, ItemModelResolver itemModelResolver) {
            this.blockModelResolver = blockModelResolver;
            this.itemModelResolver = itemModelResolver;
        }

        public BlockModelResolver getBlockModelResolver() {
            return blockModelResolver;
        }

        public ItemModelResolver getItemModelResolver() {
            return itemModelResolver;
        }
    }
}
