// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer, written from this mod's callers.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Holds the main camera; Minecraft keeps one in its gameRenderer field. */
public class GameRenderer {
    private final Camera mainCamera;

    public GameRenderer(Camera mainCamera) {
        this.mainCamera = mainCamera;
    }

    public Camera mainCamera() {
        return mainCamera;
    }
}
