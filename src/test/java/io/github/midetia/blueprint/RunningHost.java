package io.github.midetia.blueprint;

import io.github.midetia.blueprint.example.BlueprintHost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.neoforged.api.distmarker.Dist;

/** The one host a test run shares: the registries and the game bus are global, as in the game. */
public final class RunningHost {
    private static BlueprintHost host;

    private RunningHost() {
    }

    /**
     * Synchronized so that concurrently run test classes start only one host. If the start throws,
     * host stays null and the next call tries again.
     */
    public static synchronized BlueprintHost get() {
        if (host == null) {
            try {
                // Client side, so the client-only registration events are posted as well.
                host = BlueprintHost.start(Files.createTempDirectory("blueprint-test-world"), Dist.CLIENT);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return host;
    }
}
