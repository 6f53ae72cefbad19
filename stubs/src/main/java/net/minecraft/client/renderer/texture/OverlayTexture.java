// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture, written from this mod's callers.
package net.minecraft.client.renderer.texture;

/**
 * NO_OVERLAY is 0 here; Minecraft's is OverlayTexture.pack(0, 10).
 */
public final class OverlayTexture {
    /** Packed overlay coordinates meaning "no hurt or flash tint". */
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
