/*
 * Moves blueprint files between the client's blueprints folder and the server in chunks. For an
 * import, the file is read on a background thread, split into chunk payloads and queued on the
 * client thread, then sent by the end-of-tick handler at most twelve per tick. For an export,
 * chunk payloads are gathered per transfer id until every index is present, then joined and saved
 * to a unique file by a writer thread, which reveals the file and posts a chat message.
 * Disconnecting drops both the outbound queue and any partial exports.
 */
package io.github.midetia.blueprint.fabric.client;

import io.github.midetia.blueprint.data.blueprint.BlueprintFileCodec;
import io.github.midetia.blueprint.data.blueprint.BlueprintImportCodec;
import io.github.midetia.blueprint.network.transfer.BlueprintExportChunkPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintImportChunkPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class FabricBlueprintFileExchange {
    /**
     * Caps how many queued import chunks go out per client tick, which spreads a large file over
     * several ticks.
     */
    private static final int UPLOAD_CHUNKS_PER_TICK = 12;
    /**
     * Partial exports keyed by transfer id.
     */
    private static final Map<UUID, PendingExport> PENDING = new HashMap<>();
    /**
     * First-in, first-out queue of import chunks. It is filled and drained only on the client
     * thread.
     */
    private static final Deque<BlueprintImportChunkPayload> OUTBOUND_IMPORTS = new ArrayDeque<>();

    private FabricBlueprintFileExchange() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            for (int sent = 0; sent < UPLOAD_CHUNKS_PER_TICK && !OUTBOUND_IMPORTS.isEmpty(); sent++) {
                ClientPlayNetworking.send(OUTBOUND_IMPORTS.removeFirst());
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            OUTBOUND_IMPORTS.clear();
            PENDING.clear();
        });
    }

    /**
     * Returns the blueprints folder under the game directory, creating it if needed. If creation
     * fails, the failure is ignored and the path is still returned.
     */
    public static Path directory() {
        Path directory = Minecraft.getInstance().gameDirectory.toPath().resolve("blueprints");
        try {
            Files.createDirectories(directory);
        } catch (IOException ignored) {
        }
        return directory;
    }

    public static void pick(Consumer<Path> callback) {
        // The native dialog blocks, so it runs on its own daemon thread, and the chosen path goes
        // to the callback back on the client thread.
        Thread picker = new Thread(() -> {
            String path;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(2);
                filters.put(stack.UTF8("*.blueprint")).put(stack.UTF8("*.litematic")).flip();
                path = TinyFileDialogs.tinyfd_openFileDialog(
                    "Import Blueprint", directory().toString(), filters, "Printoria blueprints", false
                );
            }
            // For a null or blank path, the callback is never called.
            if (path != null && !path.isBlank()) {
                Minecraft.getInstance().execute(() -> callback.accept(Path.of(path)));
            }
        }, "printoria-file-picker");
        picker.setDaemon(true);
        picker.start();
    }

    public static void upload(Path file, Consumer<Boolean> completion) {
        // A file with an unsupported name fails at once on the calling thread, and no reader
        // thread is started.
        if (!BlueprintImportCodec.isSupportedFileName(file.getFileName().toString())) {
            completion.accept(false);
            return;
        }
        Thread reader = new Thread(() -> {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(file);
            } catch (IOException exception) {
                Minecraft.getInstance().execute(() -> completion.accept(false));
                return;
            }
            // Empty files and files over MAX_FILE_BYTES are rejected, with completion reporting
            // false on the client thread.
            if (bytes.length == 0 || bytes.length > BlueprintFileCodec.MAX_FILE_BYTES) {
                Minecraft.getInstance().execute(() -> completion.accept(false));
                return;
            }
            // Ceiling division: a file of two full chunks plus one byte needs three chunks.
            int total = (bytes.length + BlueprintExportChunkPayload.CHUNK_SIZE - 1) / BlueprintExportChunkPayload.CHUNK_SIZE;
            UUID transfer = UUID.randomUUID();
            String fileName = transferableFileName(file.getFileName().toString());
            // Chunking and queueing happen on the client thread, the same thread that drains
            // OUTBOUND_IMPORTS at the end of each tick.
            Minecraft.getInstance().execute(() -> {
                if (Minecraft.getInstance().getConnection() == null) {
                    completion.accept(false);
                    return;
                }
                for (int index = 0; index < total; index++) {
                    int from = index * BlueprintExportChunkPayload.CHUNK_SIZE;
                    // Each chunk copies its own slice of the file. The last one is shorter when
                    // the size is not a multiple of CHUNK_SIZE.
                    OUTBOUND_IMPORTS.addLast(new BlueprintImportChunkPayload(
                        transfer, fileName, index, total,
                        Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + BlueprintExportChunkPayload.CHUNK_SIZE))
                    ));
                }
                // True means the chunks are queued, not that they have been sent yet.
                completion.accept(true);
            });
        }, "printoria-blueprint-import");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Names of up to 128 characters pass unchanged. Longer names are cut but keep their extension:
     * a 140-character name ending in .blueprint becomes its first 118 characters plus .blueprint,
     * and any other long name ends in .litematic.
     */
    private static String transferableFileName(String raw) {
        if (raw.length() <= 128) {
            return raw;
        }
        String lower = raw.toLowerCase(Locale.ROOT);
        String extension = lower.endsWith(".blueprint") ? ".blueprint" : ".litematic";
        return raw.substring(0, 128 - extension.length())
            + extension;
    }

    public static void receive(BlueprintExportChunkPayload payload) {
        // A chunk whose total lies outside 1 to 1367, or whose index lies outside 0 to total - 1,
        // is dropped before any state is touched.
        if (payload.total() <= 0 || payload.total() > 1367
            || payload.index() < 0 || payload.index() >= payload.total()) {
            return;
        }
        // The first chunk seen for a transfer fixes its file name and chunk count. Any later chunk
        // that disagrees discards the whole transfer.
        PendingExport pending = PENDING.computeIfAbsent(payload.transferId(),
            ignored -> new PendingExport(payload.fileName(), payload.total()));
        if (pending.total != payload.total() || !pending.fileName.equals(payload.fileName())) {
            PENDING.remove(payload.transferId());
            return;
        }
        // A repeated index is stored only once, so received counts distinct chunks.
        if (pending.chunks[payload.index()] == null) {
            pending.chunks[payload.index()] = payload.data();
            pending.received++;
        }
        if (pending.received != pending.total) {
            return;
        }
        // The entry is removed before assembly, so a transfer that then fails the size check is
        // simply gone.
        PENDING.remove(payload.transferId());
        int length = 0;
        for (byte[] part : pending.chunks) {
            // The joined size is checked against MAX_FILE_BYTES before any buffer is allocated;
            // over the limit, the data is dropped without a message.
            if (part == null || (length += part.length) > BlueprintFileCodec.MAX_FILE_BYTES) {
                return;
            }
        }
        byte[] bytes = new byte[length];
        int offset = 0;
        for (byte[] part : pending.chunks) {
            System.arraycopy(part, 0, bytes, offset, part.length);
            offset += part.length;
        }
        // Writing to disk and launching the file browser happen off the client thread; only the
        // chat message is posted back to it.
        Thread writer = new Thread(() -> {
            try {
                Path saved = uniquePath(pending.fileName);
                Files.write(saved, bytes);
                revealFile(saved);
                Minecraft.getInstance().execute(() ->
                    notifyPlayer("message.mod_blueprint.transfer.exported", saved.getFileName().toString()));
            } catch (IOException ignored) {
                Minecraft.getInstance().execute(() ->
                    notifyPlayer("message.mod_blueprint.transfer.write_failed"));
            }
        }, "printoria-blueprint-export");
        writer.setDaemon(true);
        writer.start();
    }

    private static Path uniquePath(String name) {
        // Path separators and the other characters listed are replaced with underscores.
        String safe = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        Path base = directory().resolve(safe);
        if (!Files.exists(base)) {
            return base;
        }
        // If plan.blueprint already exists, the loop tries plan (2).blueprint, then plan
        // (3).blueprint, and so on. Numbered names always end in .blueprint.
        String stem = safe.endsWith(".blueprint")
            ? safe.substring(0, safe.length() - ".blueprint".length()) : safe;
        for (int suffix = 2; ; suffix++) {
            Path next = directory().resolve(stem + " (" + suffix + ").blueprint");
            if (!Files.exists(next)) {
                return next;
            }
        }
    }

    private static void revealFile(Path file) {
        try {
            // On Windows and macOS, the file is selected in the system file browser. Other
            // platforms open the containing folder, and so does a failure to start the process.
            switch (Util.getPlatform()) {
                case WINDOWS -> new ProcessBuilder("explorer.exe", "/select,", file.toString()).start();
                case OSX -> new ProcessBuilder("open", "-R", file.toString()).start();
                default -> Util.getPlatform().openPath(file.getParent());
            }
        } catch (IOException | SecurityException exception) {
            Util.getPlatform().openPath(file.getParent());
        }
    }

    /**
     * Skipped when no player is present.
     */
    private static void notifyPlayer(String key, Object... args) {
        if (Minecraft.getInstance().player != null) {
            Minecraft.getInstance().player.sendSystemMessage(Component.translatable(key, args));
        }
    }

    /**
     * Assembly state for one transfer: chunks is indexed by chunk index, and received counts how
     * many slots are filled so far.
     */
    private static final class PendingExport {
        final String fileName;
        final int total;
        final byte[][] chunks;
        int received;
        PendingExport(String fileName, int total) {
            this.fileName = fileName;
            this.total = total;
            chunks = new byte[total][];
        }
    }
}
