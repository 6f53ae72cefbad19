// Stand-in for Minecraft's net.minecraft.client.renderer.RenderBuffers, written from this mod's callers.
package net.minecraft.client.renderer;

/** The client's buffer sources; Minecraft holds one. */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
