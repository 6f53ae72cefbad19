// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher, written from this mod's callers.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * The client's entity renderers by entity type. The host posts EntityRenderersEvent.RegisterRenderers
 * on the mod bus, then calls registerAll(event) to build one renderer per registered provider.
 */
public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context =
            new EntityRendererProvider.Context(new BlockModelResolver(), new ItemModelResolver());
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    public void registerAll(EntityRenderersEvent.RegisterRenderers event) {
        event.getEntityRenderers().forEach((type, provider) -> renderers.put(type, provider.create(context)));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Looks up by type only; Minecraft's picks player renderers by skin model.
        EntityRenderer<?, ?> renderer = renderers.get(entity.getType());
        if (renderer == null) {
            throw new IllegalStateException("No renderer registered for entity type " + entity.getType());
        }
        return (EntityRenderer<? super T, ?>) renderer;
    }
}
