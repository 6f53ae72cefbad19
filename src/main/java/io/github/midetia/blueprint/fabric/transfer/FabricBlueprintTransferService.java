/*
 * Moves blueprint files between the server and a player in fixed-size chunks, in both directions.
 * An export serializes a stored blueprint to bytes and only queues it per player; the end-of-tick
 * handler installed by register() then sends a few chunks per player each tick until the queue
 * entry is finished. An import gathers chunks per player until every index has arrived, then joins
 * them, checks the size, parses the file and turns it into a new stored blueprint plus an item.
 * Both maps are static state shared by the tick handler, the network handlers and forget(), so
 * register() must run once for exports to be sent and stale imports to expire.
 */
package io.github.midetia.blueprint.fabric.transfer;

import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintFileCodec;
import io.github.midetia.blueprint.data.blueprint.BlueprintImportCodec;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceArea;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.fabric.network.FabricWorkbenchNetworking;
import io.github.midetia.blueprint.menu.BlueprintWorkbenchMenu;
import io.github.midetia.blueprint.network.transfer.BlueprintExportChunkPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintImportChunkPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintImportResultPayload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class FabricBlueprintTransferService {
    /**
     * Upper bound on the chunk count a client may announce for one import; payloads whose total is
     * outside 1..MAX_CHUNKS are dropped without a reply.
     */
    private static final int MAX_CHUNKS = 1367;
    /**
     * Caps how many players may hold an unfinished import at once; a player who already has an
     * entry can always replace it, so the cap only blocks newcomers.
     */
    private static final int MAX_PENDING_IMPORTS = 16;
    private static final int EXPORT_CHUNKS_PER_PLAYER_TICK = 4;
    /**
     * At most one unfinished import per player UUID; a chunk from a different transfer replaces
     * the entry and discards the chunks collected so far.
     */
    private static final Map<UUID, PendingImport> PENDING = new HashMap<>();
    /**
     * At most one queued export per player; a second export overwrites the first, which then stops
     * partway through.
     */
    private static final Map<UUID, PendingExport> EXPORTS = new HashMap<>();

    private FabricBlueprintTransferService() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Imports older than 1200 ticks, counted from their first chunk, are discarded so an
            // abandoned upload frees its place under MAX_PENDING_IMPORTS.
            PENDING.entrySet().removeIf(entry -> server.getTickCount() - entry.getValue().createdAt > 1200L);
            var iterator = EXPORTS.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                // A player who is no longer online loses the queued export instead of holding it
                // until they return.
                if (player == null) {
                    iterator.remove();
                    continue;
                }
                // Throttles output: a 10-chunk file goes out as 4, 4 and 2 chunks over three
                // ticks.
                for (int sent = 0; sent < EXPORT_CHUNKS_PER_PLAYER_TICK && !entry.getValue().finished(); sent++) {
                    FabricWorkbenchNetworking.send(player, entry.getValue().nextChunk());
                }
                if (entry.getValue().finished()) {
                    iterator.remove();
                }
            }
        });
    }

    /**
     * Needs both the block structure and the metadata for the id; if either is missing the player
     * gets no_data. On success nothing is sent yet: the bytes are queued for the tick handler.
     */
    public static void export(ServerPlayer player, UUID id) {
        var server = player.level().getServer();
        var structure = BlueprintDataStore.get(server).find(id);
        var metadata = BlueprintStore.get(server).find(id);
        if (structure.isEmpty() || metadata.isEmpty()) {
            report(player, false, "message.mod_blueprint.transfer.no_data");
            return;
        }
        final byte[] bytes;
        try {
            bytes = BlueprintFileCodec.toBytes(structure.get(), metadata.get().name(), player.getPlainTextName());
        } catch (IOException exception) {
            report(player, false, "message.mod_blueprint.transfer.export_failed");
            return;
        }
        // Both an empty result and one over the codec's limit are reported as file_too_big.
        if (bytes.length == 0 || bytes.length > BlueprintFileCodec.MAX_FILE_BYTES) {
            report(player, false, "message.mod_blueprint.transfer.file_too_big");
            return;
        }
        String fileName = sanitize(metadata.get().name()) + ".blueprint";
        EXPORTS.put(player.getUUID(), new PendingExport(UUID.randomUUID(), fileName, bytes));
    }

    public static void acceptImportChunk(ServerPlayer player, BlueprintImportChunkPayload payload) {
        // Chunks count only while the player has a workbench menu open that is still valid;
        // otherwise they are ignored silently.
        if (!(player.containerMenu instanceof BlueprintWorkbenchMenu menu) || !menu.stillValid(player)) {
            return;
        }
        // Besides the range checks, index must be below total so it can be used directly as an
        // index into the chunks array.
        if (payload.total() <= 0 || payload.total() > MAX_CHUNKS || payload.index() < 0
                || payload.index() >= payload.total() || !BlueprintImportCodec.isSupportedFileName(payload.fileName())) {
            return;
        }
        PendingImport pending = PENDING.get(player.getUUID());
        // A chunk whose transfer id, total or file name differs from the stored entry starts a new
        // transfer, so the first chunk of a transfer always creates the entry.
        if (pending == null || !pending.matches(payload)) {
            // The busy check applies only when this player has no entry yet; replacing an existing
            // entry never grows the map.
            if (pending == null && PENDING.size() >= MAX_PENDING_IMPORTS) {
                report(player, false, "message.mod_blueprint.transfer.busy");
                return;
            }
            pending = new PendingImport(payload.transferId(), payload.total(), payload.fileName(),
                    player.level().getServer().getTickCount());
            PENDING.put(player.getUUID(), pending);
        }
        // A repeated index is ignored, so received counts distinct indices and reaches total
        // exactly once.
        if (pending.chunks[payload.index()] == null) {
            pending.chunks[payload.index()] = payload.data();
            pending.received++;
        }
        if (pending.received != pending.total) {
            return;
        }
        // The entry is removed before the size checks, so a failed assembly does not linger until
        // the timeout.
        PENDING.remove(player.getUUID());
        int length = 0;
        for (byte[] part : pending.chunks) {
            // The length is summed as it grows, so the limit trips at the first chunk that pushes
            // past it; the null check covers any index that was never filled.
            if (part == null || (length += part.length) > BlueprintFileCodec.MAX_FILE_BYTES) {
                report(player, false, "message.mod_blueprint.transfer.file_too_big");
                return;
            }
        }
        // The first pass fixes the exact length, so this buffer needs no resizing and the copy
        // pass cannot overrun it.
        byte[] bytes = new byte[length];
        int offset = 0;
        for (byte[] part : pending.chunks) {
            System.arraycopy(part, 0, bytes, offset, part.length);
            offset += part.length;
        }
        finishImport(player, bytes, pending.fileName);
    }

    private static void finishImport(ServerPlayer player, byte[] bytes, String fileName) {
        // The parse result is either Success or Failure; a failure's message key and arguments are
        // passed straight to the player.
        switch (BlueprintImportCodec.parse(bytes, fileName)) {
            case BlueprintFileCodec.ParseResult.Success success -> {
                var size = success.structure().size();
                // Any single dimension over the workspace maximum rejects the whole import before
                // any workspace is allocated.
                if (size.width() > WorkspaceSize.MAX_WIDTH || size.length() > WorkspaceSize.MAX_LENGTH
                        || size.height() > WorkspaceSize.MAX_HEIGHT) {
                    report(player, false, "message.mod_blueprint.capture.selection_too_large",
                            WorkspaceSize.MAX_WIDTH, WorkspaceSize.MAX_LENGTH, WorkspaceSize.MAX_HEIGHT);
                    return;
                }
                var server = player.level().getServer();
                // Order matters: the workspace area is allocated first, the metadata is created
                // with that area, and the structure is stored under the metadata's id with the
                // area origin as its workspace minimum, so the item made below points at data that
                // already exists.
                WorkspaceArea area = WorkspaceSessionStore.get(server).allocate(size);
                var metadata = BlueprintStore.get(server).create(player.getUUID(), success.name(), area);
                var parsed = success.structure();
                BlueprintDataStore.get(server).put(new BlueprintStructure(metadata.id(), size,
                        parsed.blocks(), parsed.entities(), parsed.removals(), Optional.of(area.origin())));
                ItemStack item = BlueprintItemFactory.create(metadata.id(), metadata.name());
                // If the inventory has no room, the item is dropped at the player rather than
                // lost.
                if (!player.getInventory().add(item)) {
                    player.drop(item, false);
                }
                report(player, true, "message.mod_blueprint.transfer.imported",
                        metadata.name(), size.width(), size.height(), size.length());
                // Parser warnings follow the success message, and each is reported with ok set to
                // true.
                for (var warning : success.warnings()) {
                    report(player, true, warning.messageKey(), warning.args().toArray());
                }
            }
            case BlueprintFileCodec.ParseResult.Failure failure ->
                    report(player, false, failure.messageKey(), failure.args().toArray());
        }
    }

    /**
     * Clears both an unfinished import and a queued export for the player.
     */
    public static void forget(ServerPlayer player) {
        PENDING.remove(player.getUUID());
        EXPORTS.remove(player.getUUID());
    }

    /**
     * Sends the result twice: as a translated chat message and as a result payload. The payload's
     * arguments are converted with String.valueOf, so a null argument arrives as the text "null".
     */
    private static void report(ServerPlayer player, boolean ok, String key, Object... args) {
        player.sendSystemMessage(Component.translatable(key, args));
        var serializedArgs = new ArrayList<String>();
        for (Object arg : args) {
            serializedArgs.add(String.valueOf(arg));
        }
        FabricWorkbenchNetworking.send(player, new BlueprintImportResultPayload(ok, key, serializedArgs));
    }

    private static String sanitize(String raw) {
        // Each backslash, slash, colon, asterisk, question mark, double quote, angle bracket and
        // pipe becomes an underscore before trimming; for example "a/b: c" becomes "a_b_ c". A
        // blank result falls back to "blueprint", and anything longer is cut to 64 characters.
        String value = raw.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return value.isBlank() ? "blueprint" : value.substring(0, Math.min(64, value.length()));
    }

    /**
     * Receive state for one import: the chunk slots, the identity that later chunks must match,
     * and the tick at which it began.
     */
    private static final class PendingImport {
        final UUID id;
        final int total;
        final String fileName;
        final byte[][] chunks;
        final long createdAt;
        int received;

        PendingImport(UUID id, int total, String fileName, long createdAt) {
            this.id = id;
            this.total = total;
            this.fileName = fileName;
            // One slot per announced chunk; a null slot marks an index that has not arrived yet.
            this.chunks = new byte[total][];
            this.createdAt = createdAt;
        }

        /**
         * Identity is the transfer id, total and file name together; a mismatch in any of them
         * makes the caller start over.
         */
        boolean matches(BlueprintImportChunkPayload payload) {
            return id.equals(payload.transferId()) && total == payload.total()
                    && fileName.equals(payload.fileName());
        }
    }

    /**
     * Send state for one export: the whole file plus a cursor over its chunks.
     */
    private static final class PendingExport {
        final UUID transferId;
        final String fileName;
        final byte[] bytes;
        final int total;
        int index;

        PendingExport(UUID transferId, String fileName, byte[] bytes) {
            this.transferId = transferId;
            this.fileName = fileName;
            this.bytes = bytes;
            // Ceiling division: a file of CHUNK_SIZE + 1 bytes needs 2 chunks, and one of exactly
            // CHUNK_SIZE bytes needs 1.
            this.total = (bytes.length + BlueprintExportChunkPayload.CHUNK_SIZE - 1) / BlueprintExportChunkPayload.CHUNK_SIZE;
        }

        boolean finished() {
            return index >= total;
        }

        /**
         * Advances the cursor and returns that slice; only the last chunk may be shorter than
         * CHUNK_SIZE. Callers check finished() first, since calling past the end would give a
         * start offset beyond the array.
         */
        BlueprintExportChunkPayload nextChunk() {
            int current = index++;
            int from = current * BlueprintExportChunkPayload.CHUNK_SIZE;
            return new BlueprintExportChunkPayload(transferId, fileName, current, total,
                    Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + BlueprintExportChunkPayload.CHUNK_SIZE)));
        }
    }
}
