// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer, written from this mod's callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Draws one kind of entity in two steps: extractRenderState copies what is needed from the entity
 * into a render state (main thread), submit turns the state into draw submissions (nothing is drawn here).
 */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    /** Block light 15 and sky light 15, packed as (sky << 20) | (block << 4). */
    private static final int FULL_BRIGHT = (15 << 20) | (15 << 4);

    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    /** A fresh state filled from the entity. */
    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        // Uses the current position and ignores partialTick; Minecraft's interpolates from the
        // previous tick.
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        // Fixed at full bright; Minecraft's reads the light at the entity.
        state.lightCoords = FULL_BRIGHT;
        state.outlineColor = 0;
        state.shadowPieces.clear();
        if (shadowRadius > 0.0F && shadowStrength > 0.0F) {
            state.shadowPieces.add(new EntityRenderState.ShadowPiece(0.0, 0.0, 0.0, shadowRadius, shadowStrength));
        }
    }

    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    protected AABB getBoundingBoxForCulling(T entity) {
        return entity.getBoundingBox();
    }

    public boolean shouldRender(T entity, Frustum culler, double camX, double camY, double camZ) {
        return culler.isVisible(getBoundingBoxForCulling(entity).inflate(0.5D));
    }
}
