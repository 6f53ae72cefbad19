// Stand-in for Minecraft's net.minecraft.client.KeyMapping, written from this mod's callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

/**
 * A named key binding in a category. The host presses/releases it (press(), release(), or
 * Minecraft.pressKey by key code); every press counts one click that consumeClick() takes back.
 */
public class KeyMapping {
    public record Category(Identifier id) {
    }

    private final String name;
    private final int key;
    private final Category category;
    private boolean down;
    private int clickCount;

    /** {@code keyCode} is a GLFW key code (the type says which kind of input; only keys are used here). */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        // The type argument is dropped; the real mapping keeps the input type with the key code.
        this.name = name;
        this.key = keyCode;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    /** True once per press since the last call. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Host: the key goes down (one click). */
    public void press() {
        down = true;
        clickCount++;
    }

    /** Host: the key goes up. */
    public void release() {
        down = false;
    }

    @Override
    public String toString() {
        return "KeyMapping[" + name + " key=" + key + "]";
    }
}
