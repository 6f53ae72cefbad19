/*
 * Caches the single most recent book-contents payload on the client. forBook returns it only for
 * the matching book, and clear drops it.
 */
package io.github.midetia.blueprint.fabric.client;

import io.github.midetia.blueprint.fabric.network.book.FabricBlueprintBookContentsPayload;

import java.util.Optional;
import java.util.UUID;

public final class FabricBlueprintBookClientState {
    private static FabricBlueprintBookContentsPayload contents;

    private FabricBlueprintBookClientState() {
    }

    public static void receive(FabricBlueprintBookContentsPayload value) {
        contents = value;
    }

    public static Optional<FabricBlueprintBookContentsPayload> forBook(UUID id) {
        // The result is empty both when nothing has been received and when the stored payload
        // belongs to another book.
        return Optional.ofNullable(contents).filter(value -> value.bookId().equals(id));
    }

    public static void clear() {
        contents = null;
    }
}
