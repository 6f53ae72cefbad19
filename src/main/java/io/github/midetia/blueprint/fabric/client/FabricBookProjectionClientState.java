/*
 * Remembers on the client which blueprint book, which hand held it and which blueprint was chosen
 * from it, so that a later use of that same book can confirm the projection. All of this state is
 * static and stays shared until clear is called.
 */
package io.github.midetia.blueprint.fabric.client;

import java.util.Optional;
import java.util.UUID;

public final class FabricBookProjectionClientState {
    private static UUID bookId;
    private static UUID blueprintId;
    private static boolean offHand;

    private FabricBookProjectionClientState() {
    }

    public static void begin(UUID book, UUID blueprint, boolean selectedOffHand) {
        bookId = book;
        blueprintId = blueprint;
        offHand = selectedOffHand;
    }

    /**
     * Returns the recorded book only when a blueprint is recorded, the same book is held in the
     * same hand, and the requested blueprint matches the recorded one.
     */
    public static Optional<UUID> bookFor(UUID heldBookId, UUID blueprint, boolean heldOffHand) {
        if (blueprintId == null || !matchesHeldBook(heldBookId, heldOffHand) || !blueprintId.equals(blueprint)) {
            return Optional.empty();
        }

        return Optional.of(bookId);
    }

    public static boolean hasPendingBook() {
        return bookId != null && blueprintId != null;
    }

    public static boolean matchesHeldBook(UUID heldBookId, boolean heldOffHand) {
        return bookId != null && bookId.equals(heldBookId) && offHand == heldOffHand;
    }

    public static Optional<UUID> blueprintId() {
        return Optional.ofNullable(blueprintId);
    }

    public static void clear() {
        bookId = null;
        blueprintId = null;
        offHand = false;
    }
}
