// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonInfo, written from this mod's callers.
package net.minecraft.client.input;

/** Which mouse button (0 left, 1 right, 2 middle) and the GLFW modifier bits held with it. */
public record MouseButtonInfo(int button, int modifiers) {
}
