// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState, written from this mod's callers.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;

/** The camera as captured for one frame; the host fills it. */
public class CameraRenderState {
    public Frustum cullFrustum;
}
