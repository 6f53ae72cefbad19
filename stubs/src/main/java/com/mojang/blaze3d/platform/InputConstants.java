// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants, written from this mod's callers.
package com.mojang.blaze3d.platform;

/** Input kinds a key mapping can be bound to; key codes are GLFW's. */
public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}
