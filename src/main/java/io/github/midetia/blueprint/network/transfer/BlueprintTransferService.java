/*
 * Moves blueprints between the server and a player's client as files. export looks up a
 * blueprint's structure and metadata, encodes them with BlueprintFileCodec, and sends the bytes as
 * numbered chunk payloads that share one random transfer id. handleImportChunk collects incoming
 * chunks per player in the static PENDING map until every index has arrived. It then joins them
 * and passes the bytes to finishImport, which parses them, allocates and prepares a workspace,
 * registers new metadata and structure, and gives the player a blueprint item. Import outcomes are
 * reported both as chat messages and as a result payload, and onPlayerLogout discards a player's
 * unfinished import.
 */
package io.github.midetia.blueprint.network.transfer;

import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintFileCodec;
import io.github.midetia.blueprint.data.blueprint.BlueprintImportCodec;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceArea;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.workspace.BlueprintDimensions;
import io.github.midetia.blueprint.workspace.WorkspaceService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BlueprintTransferService {

    /**
     * Upper bound on the chunk count an import may declare. handleImportChunk drops any chunk
     * whose total exceeds it, which also bounds the slot array a PendingImport allocates.
     */
    private static final int MAX_CHUNKS = 1_367;

    private BlueprintTransferService() {
    }

    /**
     * Sends the blueprint to its owner's client as a file. If the structure or the metadata is
     * missing, or encoding throws, the player gets a chat message and nothing is sent.
     */
    public static void export(ServerPlayer player, UUID blueprintId) {
        MinecraftServer server = player.level().getServer();
        Optional<BlueprintStructure> structure = BlueprintDataStore.get(server).find(blueprintId);
        Optional<BlueprintMetadata> metadata = BlueprintStore.get(server).find(blueprintId);
        if (structure.isEmpty() || metadata.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.transfer.no_data"));
            return;
        }
        String blueprintName = metadata.get().name();
        // The sanitized name becomes the file name stem, while the raw name is still what gets
        // written into the encoded file.
        String baseName = sanitizeFileName(blueprintName);
        byte[] bytes;
        try {
            bytes = BlueprintFileCodec.toBytes(structure.get(), blueprintName, player.getPlainTextName());
        } catch (IOException e) {
            player.sendSystemMessage(Component.translatable("message.mod_blueprint.transfer.export_failed"));
            return;
        }
        // A fresh id for each export lets the receiving side tell this file's chunks apart from
        // those of any other export.
        UUID transferId = UUID.randomUUID();
        // The file is sent in chunks of 12288 bytes
        int total = (bytes.length + BlueprintExportChunkPayload.CHUNK_SIZE - 1) / BlueprintExportChunkPayload.CHUNK_SIZE;
        // total is a ceiling division, so the last chunk may be short. With a chunk size of 100,
        // 250 bytes give (250 + 99) / 100 = 3 chunks covering 0-99, 100-199 and 200-249. An empty
        // byte array gives total 0, and no packet is sent.
        for (int i = 0; i < total; i++) {
            int from = i * BlueprintExportChunkPayload.CHUNK_SIZE;
            int to = Math.min(bytes.length, from + BlueprintExportChunkPayload.CHUNK_SIZE);
            byte[] chunk = new byte[to - from];
            System.arraycopy(bytes, from, chunk, 0, to - from);
            PacketDistributor.sendToPlayer(player, new BlueprintExportChunkPayload(transferId, baseName + ".blueprint", i, total, chunk));
        }
    }

    /**
     * Unfinished imports keyed by player UUID, so each player has at most one import in progress.
     * An entry leaves when all its chunks arrive, when a conflicting transfer replaces it, or on
     * logout.
     */
    private static final Map<UUID, PendingImport> PENDING = new HashMap<>();

    /**
     * Chunks may arrive in any order. The file is only assembled once every index from 0 to total
     * - 1 has been stored.
     */
    public static void handleImportChunk(ServerPlayer player, BlueprintImportChunkPayload payload) {
        // Chunks with an out-of-range total or index are dropped silently. This keeps the index
        // inside the slot array and the array size within MAX_CHUNKS.
        if (payload.total() <= 0 || payload.total() > MAX_CHUNKS || payload.index() < 0 || payload.index() >= payload.total()) {
            return;
        }
        PendingImport pending = PENDING.computeIfAbsent(player.getUUID(), id -> new PendingImport(payload.transferId(), payload.total(), payload.fileName()));
        // A chunk whose transfer id, total or file name differs from the stored import starts a
        // new import, and the chunks gathered so far are thrown away.
        if (!pending.transferId.equals(payload.transferId()) || pending.total != payload.total() || !pending.fileName.equals(payload.fileName())) {
            pending = new PendingImport(payload.transferId(), payload.total(), payload.fileName());
            PENDING.put(player.getUUID(), pending);
        }
        // A repeated index is ignored, so received counts distinct slots and the first copy of a
        // chunk wins.
        if (pending.chunks[payload.index()] == null) {
            pending.chunks[payload.index()] = payload.data();
            pending.received++;
        }
        if (pending.received < pending.total) {
            return;
        }
        // The entry is removed before assembly. Whether the import then succeeds or fails, the
        // next chunk from this player starts a new transfer.
        PENDING.remove(player.getUUID());
        int length = 0;
        for (byte[] chunk : pending.chunks) {
            if (chunk == null) {
                return;
            }
            length += chunk.length;
        }
        // The joined length is checked against the codec's file limit before the buffer is
        // allocated.
        if (length > BlueprintFileCodec.MAX_FILE_BYTES) {
            report(player, false, "message.mod_blueprint.transfer.file_too_big");
            return;
        }
        byte[] bytes = new byte[length];
        int offset = 0;
        // Chunks are copied in index order rather than arrival order, which rebuilds the original
        // byte sequence.
        for (byte[] chunk : pending.chunks) {
            System.arraycopy(chunk, 0, bytes, offset, chunk.length);
            offset += chunk.length;
        }
        finishImport(player, bytes, pending.fileName);
    }

    /**
     * Parse failures are reported with the codec's own message key and arguments. On success the
     * structure is stored under a newly created blueprint id, not under any id the file carried,
     * and its origin is set to the new workspace.
     */
    private static void finishImport(ServerPlayer player, byte[] bytes, String fileName) {
        BlueprintFileCodec.ParseResult result = BlueprintImportCodec.parse(bytes, fileName);
        if (result instanceof BlueprintFileCodec.ParseResult.Failure failure) {
            report(player, false, failure.messageKey(), failure.args().toArray());
        } else if (result instanceof BlueprintFileCodec.ParseResult.Success success) {
            BlueprintStructure parsed = success.structure();
            WorkspaceSize size = parsed.size();
            // Any axis over its limit rejects the whole import before a workspace is allocated.
            // The limits are passed to the message in the order width, length, height.
            if (size.width() > WorkspaceSize.MAX_WIDTH || size.height() > WorkspaceSize.MAX_HEIGHT || size.length() > WorkspaceSize.MAX_LENGTH) {
                report(player, false, "message.mod_blueprint.capture.selection_too_large",
                        WorkspaceSize.MAX_WIDTH, WorkspaceSize.MAX_LENGTH, WorkspaceSize.MAX_HEIGHT);
                return;
            }
            MinecraftServer server = player.level().getServer();
            // The area is allocated even when the workspace level is absent; in that case it is
            // simply not prepared.
            WorkspaceArea workspace = WorkspaceSessionStore.get(server).allocate(size);
            ServerLevel workspaceLevel = server.getLevel(BlueprintDimensions.WORKSPACE_LEVEL);
            if (workspaceLevel != null) {
                WorkspaceService.prepareNewWorkspace(workspaceLevel, workspace);
            }
            // Metadata is created first because its id keys both the stored structure and the item
            // built below.
            BlueprintMetadata metadata = BlueprintStore.get(server).create(player.getUUID(), success.name(), workspace);
            BlueprintStructure structure = new BlueprintStructure(
                    metadata.id(),
                    size,
                    parsed.blocks(),
                    parsed.entities(),
                    parsed.removals(),
                    Optional.of(workspace.origin()));
            BlueprintDataStore.get(server).put(structure);
            ItemStack item = BlueprintItemFactory.create(metadata.id(), success.name());
            player.getInventory().placeItemBackInInventory(item);
            report(player, true, "message.mod_blueprint.transfer.imported", success.name(), structure.size().width(), structure.size().height(), structure.size().length());
            // Import warnings follow the main message and are sent as successes, each as one chat
            // line and one result payload.
            for (BlueprintFileCodec.ImportWarning warning : success.warnings()) {
                report(player, true, warning.messageKey(), warning.args().toArray());
            }
        }
    }

    /**
     * Called on logout so that a half-received import does not stay in PENDING.
     */
    public static void onPlayerLogout(UUID playerId) {
        PENDING.remove(playerId);
    }

    /**
     * Sends the translated message to chat and mirrors it to the client as a result payload. The
     * arguments are converted with String.valueOf, so a null argument becomes the text null.
     */
    private static void report(ServerPlayer player, boolean success, String messageKey, Object... args) {
        player.sendSystemMessage(Component.translatable(messageKey, args));
        List<String> stringArgs = new ArrayList<>();
        for (Object arg : args) {
            stringArgs.add(String.valueOf(arg));
        }
        PacketDistributor.sendToPlayer(player, new BlueprintImportResultPayload(success, messageKey, stringArgs));
    }

    /**
     * Makes a blueprint name usable as a file stem. Each of \ / : * ? " < > | becomes an
     * underscore, the ends are trimmed, and one trailing .blueprint is stripped so export does not
     * double the extension; a suffix in other letter case is kept. For example, My:House.blueprint
     * becomes My_House. A blank result falls back to blueprint, and anything longer is cut to 48
     * characters.
     */
    private static String sanitizeFileName(String name) {
        String cleaned = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (cleaned.endsWith(".blueprint")) {
            cleaned = cleaned.substring(0, cleaned.length() - ".blueprint".length());
        }
        return cleaned.isBlank() ? "blueprint" : cleaned.substring(0, Math.min(48, cleaned.length()));
    }

    /**
     * Holds one player's incoming chunks. chunks has one slot per index, null until filled, and
     * received counts filled slots, so received equals total exactly when every slot holds data.
     */
    private static final class PendingImport {

        private final UUID transferId;
        private final int total;
        private final String fileName;
        private final byte[][] chunks;
        private int received;

        private PendingImport(UUID transferId, int total, String fileName) {
            this.transferId = transferId;
            this.total = total;
            this.fileName = fileName;
            this.chunks = new byte[total][];
        }
    }
}
