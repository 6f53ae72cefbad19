// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper, written from this mod's callers.
package net.minecraft.gametest.framework;

import net.minecraft.server.level.ServerLevel;

/**
 * What a game test method gets: the level it runs in, and succeed()/fail(). fail throws
 * GameTestAssertException; a runner reads hasSucceeded()/failure() after the method returns.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private boolean succeeded;
    private String failure;

    public GameTestHelper(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public void succeed() {
        if (failure == null) {
            succeeded = true;
        }
    }

    public void fail(String message) {
        failure = message;
        succeeded = false;
        throw new GameTestAssertException(message);
    }

    public boolean hasSucceeded() {
        return succeeded;
    }

    /** The fail() message, or null. */
    public String failure() {
        return failure;
    }
}
