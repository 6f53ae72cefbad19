// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource, written from this mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex sink per render type; here every sink discards what it gets. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DISCARD = new VertexConsumer() {
        };

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return DISCARD;
        }

        /** Would flush the batch of this type; nothing is drawn. */
        public void endBatch(RenderType type) {
        }
    }
}
