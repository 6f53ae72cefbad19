// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState, written from this mod's callers.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EntityType;

/** What an entity renderer captured of one entity for one frame; a plain data holder. */
public class EntityRenderState {
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    /** Packed block and sky light. */
    public int lightCoords;
    /** Ground patches the shadow is drawn on; empty means no shadow. */
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();
    /** ARGB of the glow outline; 0 means none. */
    public int outlineColor;

    /** One shadow patch, relative to the entity, with its opacity. */
    public record ShadowPiece(double relativeX, double relativeY, double relativeZ, float radius, float alpha) {
    }
}
