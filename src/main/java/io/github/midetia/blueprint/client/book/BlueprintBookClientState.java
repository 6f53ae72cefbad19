/*
 * Client-side book state: open shows the book screen over whatever screen is current, and select
 * records which book and blueprint were picked for projection until clearProjectionSource removes
 * the record.
 */
package io.github.midetia.blueprint.client.book;

import io.github.midetia.blueprint.network.book.BlueprintBookContentsPayload;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class BlueprintBookClientState {
    /**
     * Null means nothing is selected; the accessor wraps it in an Optional so callers never handle
     * null.
     */
    private static ProjectionSource pendingProjection;

    private BlueprintBookClientState() {}

    public static void open(BlueprintBookContentsPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gui.setScreen(new BlueprintBookScreen(minecraft.gui.screen(), payload));
    }

    public static void select(UUID bookId, UUID blueprintId) {
        // A later selection replaces an earlier one, so only the last pick is kept.
        pendingProjection = new ProjectionSource(bookId, blueprintId);
    }

    public static Optional<ProjectionSource> pendingProjection() {
        return Optional.ofNullable(pendingProjection);
    }

    public static void clearProjectionSource() {
        pendingProjection = null;
    }

    public record ProjectionSource(UUID bookId, UUID blueprintId) {}
}
