// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer, written from this mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;

/** The world renderer (also the level-state extractor of ExtractLevelRenderStateEvent); draws nothing. */
public class LevelRenderer {
    /** Opens a scope in which gizmos are kept for this frame; close it when done. */
    public Gizmos.TemporaryCollection collectPerFrameMainThreadGizmos() {
        return new Gizmos.TemporaryCollection();
    }

    /**
     * Both box helpers write nothing here, unlike Minecraft's, which emits the box's vertices.
     */
    public static void addChainedFilledBoxVertices(PoseStack pose, VertexConsumer buffer,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            float red, float green, float blue, float alpha) {
    }

    public static void renderLineBox(PoseStack pose, VertexConsumer buffer, AABB box,
            float red, float green, float blue, float alpha) {
    }
}
