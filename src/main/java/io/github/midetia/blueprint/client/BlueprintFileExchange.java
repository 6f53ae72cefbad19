/*
 * Keeps a blueprints folder under the game directory, lists importable files in it newest first,
 * and reveals or opens files in the platform file manager. Uploads read a whole file and send it
 * as CHUNK_SIZE pieces tagged with one random transfer id, index and total. Export chunks from the
 * server collect per transfer id in the static PENDING map until every index has arrived. They are
 * then joined, written under a name that does not overwrite an existing file, and announced in
 * chat with a link. The file picker runs on its own daemon thread and hands its choice back
 * through Minecraft.execute.
 */
package io.github.midetia.blueprint.client;

import io.github.midetia.blueprint.data.blueprint.BlueprintFileCodec;
import io.github.midetia.blueprint.data.blueprint.BlueprintImportCodec;
import io.github.midetia.blueprint.network.transfer.BlueprintExportChunkPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintImportChunkPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Client side of blueprint file transfer: manages the local blueprints folder, picks files
 * with the OS-native file picker and uploads them to the server as chunks, and reassembles
 * exported blueprints received from the server, writing them to the folder.
 */
public final class BlueprintFileExchange {
    private BlueprintFileExchange() {
    }

    public static Path dir() {
        // The folder is created on every call; a creation failure is ignored, so callers still get
        // the path and any error surfaces at their own file access.
        Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("blueprints");
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
        }
        return dir;
    }

    public static List<Path> listFiles() {
        // Only names accepted by BlueprintImportCodec are kept, sorted by last-modified time in
        // descending order. A file whose time cannot be read counts as 0 and sorts last, and a
        // failed listing gives an empty list.
        try (Stream<Path> stream = Files.list(dir())) {
            return stream
                    .filter(path -> BlueprintImportCodec.isSupportedFileName(path.getFileName().toString()))
                    .sorted(Comparator.<Path>comparingLong(path -> {
                        try {
                            return Files.getLastModifiedTime(path).toMillis();
                        } catch (IOException error) {
                            return 0L;
                        }
                    }).reversed())
                    .toList();
        } catch (IOException error) {
            return List.of();
        }
    }

    public static void openFolder() {
        Util.getPlatform().openPath(dir());
    }

    /**
     * Opens the OS file manager with {@code file} pre-selected — {@code explorer.exe
     * /select,<path>} on Windows, {@code open -R <path>} on macOS. Falls back to opening the
     * parent folder on other platforms or when the command can't be started.
     */
    public static void revealFile(Path file) {
        try {
            switch (Util.getPlatform()) {
                // start() launches the file manager without waiting for it; a failure to launch
                // throws IOException and lands in the fallback below.
                case WINDOWS -> new ProcessBuilder("explorer.exe", "/select,", file.toString()).start();
                case OSX -> new ProcessBuilder("open", "-R", file.toString()).start();
                default -> Util.getPlatform().openPath(file.getParent());
            }
        } catch (IOException | SecurityException error) {
            Util.getPlatform().openPath(file.getParent());
        }
    }

    /** Opens the OS-native file picker (LWJGL tinyfiledialogs) and delivers the choice on the client thread. */
    public static void pickFile(Consumer<Path> onPicked) {
        // The dialog call blocks until the user closes the picker, so it runs off the client
        // thread.
        Thread picker = new Thread(() -> {
            String selected;
            // Strings allocated on the MemoryStack are valid only inside this block, so the dialog
            // call must stay within it.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(2);
                filters.put(stack.UTF8("*.blueprint"));
                filters.put(stack.UTF8("*.litematic"));
                // flip sets the limit to the two filters written and rewinds the position, so both
                // patterns are passed.
                filters.flip();
                selected = TinyFileDialogs.tinyfd_openFileDialog(
                        Component.translatable("screen.mod_blueprint.import.picker_title").getString(),
                        dir().toString(),
                        filters,
                        Component.translatable("screen.mod_blueprint.import.picker_filter").getString(),
                        false
                );
            }
            // A cancelled dialog returns null, and then the callback is never called.
            if (selected == null || selected.isBlank()) {
                return;
            }
            Path picked = Path.of(selected);
            // The callback is posted to the client thread because it may touch screen state.
            Minecraft.getInstance().execute(() -> onPicked.accept(picked));
        }, "blueprint-file-picker");
        // A daemon thread does not keep the JVM alive if the game exits while the picker is open.
        picker.setDaemon(true);
        picker.start();
    }

    /** Sends {@code file} to the server as chunks. Returns false (silently) if it can't be sent. */
    public static boolean upload(Path file) {
        if (!BlueprintImportCodec.isSupportedFileName(file.getFileName().toString())) {
            return false;
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (IOException error) {
            return false;
        }
        // Empty files and files over MAX_FILE_BYTES are refused before anything is sent.
        if (bytes.length == 0 || bytes.length > BlueprintFileCodec.MAX_FILE_BYTES) {
            return false;
        }
        UUID transferId = UUID.randomUUID();
        // Ceiling division; if CHUNK_SIZE were 1000, a 2500-byte file gives (2500 + 999) / 1000 =
        // 3 chunks of 1000, 1000 and 500 bytes. The export chunk size is reused for imports.
        int total = (bytes.length + BlueprintExportChunkPayload.CHUNK_SIZE - 1) / BlueprintExportChunkPayload.CHUNK_SIZE;
        String fileName = transferableFileName(file.getFileName().toString());
        for (int i = 0; i < total; i++) {
            int from = i * BlueprintExportChunkPayload.CHUNK_SIZE;
            // Only the last chunk can be shorter than CHUNK_SIZE.
            int to = Math.min(bytes.length, from + BlueprintExportChunkPayload.CHUNK_SIZE);
            byte[] chunk = new byte[to - from];
            System.arraycopy(bytes, from, chunk, 0, chunk.length);
            ClientPacketDistributor.sendToServer(new BlueprintImportChunkPayload(transferId, fileName, i, total, chunk));
        }
        return true;
    }

    /** Shortens file names longer than 128 characters, keeping the file's extension. */
    private static String transferableFileName(String fileName) {
        if (fileName.length() <= 128) {
            return fileName;
        }
        // A name not ending in .blueprint in any case gets .litematic. For example, a
        // 140-character .litematic name keeps its first 118 characters plus the 10-character
        // extension, giving exactly 128.
        String extension = fileName.toLowerCase(Locale.ROOT).endsWith(".blueprint")
                ? ".blueprint"
                : ".litematic";
        return fileName.substring(0, 128 - extension.length()) + extension;
    }

    /**
     * Pending exports keyed by transfer id; an entry is removed only once its final chunk arrives.
     */
    private static final Map<UUID, PendingExport> PENDING = new HashMap<>();

    private static final class PendingExport {
        private final String fileName;
        private final int total;
        private final Map<Integer, byte[]> chunks;
        /**
         * Counts distinct chunk indices stored so far.
         */
        private int received;

        private PendingExport(String fileName, int total) {
            this.fileName = fileName;
            this.total = total;
            this.chunks = new HashMap<>();
        }
    }

    public static void handleExportChunk(BlueprintExportChunkPayload payload) {
        int total = payload.total();
        int index = payload.index();
        // Invalid totals, out-of-range indices and missing data are dropped without creating an
        // entry.
        if (total <= 0 || index < 0 || index >= total || payload.data() == null) {
            return;
        }
        // The first chunk of a transfer fixes its file name and total; names on later chunks are
        // ignored.
        PendingExport pending = PENDING.computeIfAbsent(payload.transferId(),
                id -> new PendingExport(payload.fileName(), total));
        // A chunk claiming a different total than the first is dropped.
        if (pending.total != total) {
            return;
        }
        // Duplicate indices are ignored and not counted, so received reaches total only when each
        // index from 0 to total-1 is stored.
        if (pending.chunks.putIfAbsent(index, payload.data()) != null) {
            return;
        }
        pending.received++;
        if (pending.received < pending.total) {
            return;
        }
        // The entry is removed before assembly, so a later chunk with the same id would start a
        // new transfer.
        PENDING.remove(payload.transferId());
        long length = 0;
        for (int i = 0; i < pending.total; i++) {
            byte[] chunk = pending.chunks.get(i);
            if (chunk == null) {
                return;
            }
            length += chunk.length;
        }
        // The length is summed as a long and capped just under Integer.MAX_VALUE so the array can
        // be allocated.
        if (length > Integer.MAX_VALUE - 8) {
            return;
        }
        byte[] bytes = new byte[(int) length];
        int offset = 0;
        for (int i = 0; i < pending.total; i++) {
            byte[] chunk = pending.chunks.get(i);
            System.arraycopy(chunk, 0, bytes, offset, chunk.length);
            offset += chunk.length;
        }
        writeAndNotify(pending.fileName, bytes);
    }

    private static void writeAndNotify(String fileName, byte[] bytes) {
        Path target = uniquePath(fileName);
        try {
            // Files.write creates the file, or truncates an existing one.
            Files.write(target, bytes);
        } catch (IOException error) {
            Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(
                    Component.translatable("message.mod_blueprint.transfer.write_failed"));
            return;
        }
        // Clicks on this link under the blueprint folder are caught by BlueprintChatLinkEvents and
        // reveal the file instead of opening it.
        Component link = Component.translatable("message.mod_blueprint.transfer.open_folder")
                .withStyle(style -> style.withClickEvent(new ClickEvent.OpenFile(target.toFile()))
                        .withColor(ChatFormatting.AQUA)
                        .withUnderlined(true));
        Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(
                Component.translatable("message.mod_blueprint.transfer.exported", target.getFileName().toString())
                        .append(" ")
                        .append(link));
        // The file is also revealed immediately, without waiting for a click.
        revealFile(target);
    }

    private static Path uniquePath(String fileName) {
        // Keep only the last path element so a received name can't point outside the folder.
        fileName = Path.of(fileName).getFileName().toString();
        Path target = dir().resolve(fileName);
        if (!Files.exists(target)) {
            return target;
        }
        // Append a counter before the extension until the name is free.
        String base = fileName.substring(0, fileName.length() - ".blueprint".length());
        for (int i = 2; ; i++) {
            Path candidate = dir().resolve(base + " (" + i + ")" + ".blueprint");
            if (!Files.exists(candidate)) {
                return candidate;
            }
        }
    }
}
