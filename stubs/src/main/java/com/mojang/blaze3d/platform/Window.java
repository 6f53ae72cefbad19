// Stand-in for Mojang's com.mojang.blaze3d.platform.Window, written from this mod's callers.
package com.mojang.blaze3d.platform;

/** The game window: a fixed GUI-scaled size (the host may change it with setGuiScaledSize). */
public final class Window {
    private int guiScaledWidth = 640;
    private int guiScaledHeight = 360;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /** Host: sets the GUI size; Minecraft.resize then re-inits the open screen. */
    public void setGuiScaledSize(int width, int height) {
        guiScaledWidth = width;
        guiScaledHeight = height;
    }
}
