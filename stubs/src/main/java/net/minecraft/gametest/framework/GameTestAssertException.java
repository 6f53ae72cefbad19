// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestAssertException, written from this mod's callers.
package net.minecraft.gametest.framework;

/** Thrown by GameTestHelper.fail to stop a test; the runner reports its message. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
