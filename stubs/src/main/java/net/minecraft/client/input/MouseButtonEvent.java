// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent, written from this mod's callers.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** A mouse button press/release/drag at GUI coordinates. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }

    public boolean hasShiftDown() {
        return (buttonInfo.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
    }
}
