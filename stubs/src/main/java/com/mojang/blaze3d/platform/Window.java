// Stand-in for Mojang's com.mojang.blaze3d.platform.Window, written from this mod's callers.
package com.mojang.blaze3d.platform;

/** The game window: a fixed GUI-scaled size. */
public final class Window {
    /**
     * Fixed here; Minecraft's size follows the window and GUI scale.
     */
    private final int guiScaledWidth = 640;
    private final int guiScaledHeight = 360;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
