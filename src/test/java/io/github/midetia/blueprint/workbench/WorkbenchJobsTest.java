/*
 * Runs the blueprint workbench end to end on a shared running server. Simulated players place and
 * click a workbench, fill it by uploading blueprint files in chunks and shift-clicking the new
 * item in, then send workbench action and rename payloads. Each test reads back the result from
 * the blueprint stores, the menu's container and selection, and the payloads and chat messages
 * recorded for the player. All tests share one host, so each uses its own player name and x column
 * and leaves at the end. The helpers build files, upload them chunk by chunk and pick out the
 * latest payload or message received.
 */
package io.github.midetia.blueprint.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.midetia.blueprint.RunningHost;
import io.github.midetia.blueprint.client.BlueprintFileExchange;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintFileCodec;
import io.github.midetia.blueprint.data.blueprint.BlueprintFileCodec.ParseResult;
import io.github.midetia.blueprint.data.blueprint.BlueprintImportCodec;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.example.BlueprintHost;
import io.github.midetia.blueprint.menu.BlueprintWorkbenchMenu;
import io.github.midetia.blueprint.network.RenameBlueprintPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintExportChunkPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintImportChunkPayload;
import io.github.midetia.blueprint.network.transfer.BlueprintImportResultPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchActionPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchActionPayload.Action;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload.Header;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload.MaterialEntry;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The blueprint workbench jobs (J1-J9), played through the host. World area x 1000..1999. */
class WorkbenchJobsTest {
    /**
     * One server is shared by every test, so state left in the world or stores carries over;
     * per-test x columns keep the tests apart.
     */
    private static final BlueprintHost HOST = RunningHost.get();
    /**
     * Two stone and one dirt, spanning x 0..1, y 0..1 and z 0; the selection test expects these
     * counts and this extent.
     */
    private static final List<BlueprintBlock> TOWER = List.of(
            new BlueprintBlock(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState()),
            new BlueprintBlock(new BlockPos(1, 0, 0), Blocks.STONE.defaultBlockState()),
            new BlueprintBlock(new BlockPos(0, 1, 0), Blocks.DIRT.defaultBlockState()));

    @Test
    void placedWorkbenchOpensItsMenu() {
        ServerPlayer player = playerAt("WbOpen", 1000);
        // Two workbenches, so the count check below can tell whether a second click used one up.
        player.getInventory().setItem(0, new ItemStack(BlueprintContent.BLUEPRINT_WORKBENCH_ITEM.get(), 2));
        BlockPos pos = new BlockPos(1000, 64, 0);
        // The assertion below shows the click on the top of pos puts the workbench at pos itself.
        player.useItemOn(InteractionHand.MAIN_HAND, hit(pos));
        assertTrue(HOST.server.overworld().getBlockState(pos).is(BlueprintContent.BLUEPRINT_WORKBENCH.get()));

        // Still holding a workbench (not a blueprint): the click falls back to the empty hand and opens the menu.
        player.useItemOn(InteractionHand.MAIN_HAND, hit(pos));
        BlueprintWorkbenchMenu menu = assertInstanceOf(BlueprintWorkbenchMenu.class, player.containerMenu);
        assertEquals(BlueprintWorkbenchMenu.TOTAL_SLOTS, menu.slots.size());
        assertEquals(1, player.getInventory().getItem(0).getCount());
        assertTrue(HOST.server.overworld().getBlockState(pos.above()).isAir());

        // Closing first makes sure the menu checked next was opened by the empty-hand click, not
        // left over from before.
        player.closeContainer();
        player.getInventory().setItem(0, ItemStack.EMPTY);
        player.useItemOn(InteractionHand.MAIN_HAND, hit(pos));
        assertInstanceOf(BlueprintWorkbenchMenu.class, player.containerMenu);
        // Removes the player so later tests on the shared host don't see them.
        leave(player);
    }

    @Test
    void selectSendsHeaderAndMaterials() throws Exception {
        ServerPlayer player = playerAt("WbSelect", 1100);
        BlueprintWorkbenchMenu menu = workbenchWithImported(player, 1100, "Tower", TOWER, new WorkspaceSize(2, 1, 2));
        // Five stone in the inventory; the third MaterialEntry field below reads 5 for stone and 0
        // for dirt, which has none.
        player.getInventory().add(new ItemStack(Items.STONE, 5));

        // SELECT on slot 0 makes the server send a detail payload for that slot's blueprint.
        send(player, Action.SELECT, 0);

        WorkbenchBlueprintDetailPayload detail = last(player, WorkbenchBlueprintDetailPayload.class);
        // The numbers 2, 2, 1 agree with TOWER's block extent along x, y and z, not with the (2,
        // 1, 2) workspace size passed on import.
        assertEquals(new Header(true, "Tower", 2, 2, 1), detail.header());
        // Entries follow TOWER's order, stone before dirt, with 2 stone and 1 dirt needed.
        assertEquals(List.of(new MaterialEntry(Identifier.parse("minecraft:stone"), 2, 5),
                new MaterialEntry(Identifier.parse("minecraft:dirt"), 1, 0)), detail.materials());
        assertEquals(3, detail.blocks().size());
        assertEquals(0, menu.selectedSlot());
        leave(player);
    }

    @Test
    void createPutsANewBlueprintIntoTheWorkbench() {
        ServerPlayer player = playerAt("WbCreate", 1200);
        BlueprintWorkbenchMenu menu = openWorkbench(player, 1200);

        // CREATE is not aimed at a slot, so it is sent with -1; the new item shows up in slot 0 of
        // the empty workbench.
        send(player, Action.CREATE, -1);

        UUID id = BlueprintItemFactory.blueprintId(menu.blueprintContainer().getItem(0)).orElseThrow();
        BlueprintMetadata metadata = BlueprintStore.get(HOST.server).find(id).orElseThrow();
        // The new blueprint belongs to the creating player, has the default name and starts with
        // no blocks.
        assertEquals(player.getUUID(), metadata.ownerId());
        assertEquals("新蓝图", metadata.name());
        assertTrue(BlueprintDataStore.get(HOST.server).find(id).orElseThrow().blocks().isEmpty());
        leave(player);
    }

    @Test
    void takeGivesACopyWithItsOwnData() throws Exception {
        ServerPlayer player = playerAt("WbTake", 1300);
        BlueprintWorkbenchMenu menu = workbenchWithImported(player, 1300, "Tower", TOWER, new WorkspaceSize(2, 1, 2));
        UUID source = BlueprintItemFactory.blueprintId(menu.blueprintContainer().getItem(0)).orElseThrow();

        // TAKE puts a copy into the player's inventory slot 0 under a new id; the source item
        // stays in the workbench.
        send(player, Action.TAKE, 0);

        UUID copy = BlueprintItemFactory.blueprintId(player.getInventory().getItem(0)).orElseThrow();
        assertNotEquals(source, copy);
        // The copy's name is the source name plus a fixed suffix, and its block list is a separate
        // stored entry equal to TOWER.
        assertEquals("Tower 副本", BlueprintStore.get(HOST.server).find(copy).orElseThrow().name());
        assertEquals(TOWER, BlueprintDataStore.get(HOST.server).find(copy).orElseThrow().blocks());
        assertEquals(source, BlueprintItemFactory.blueprintId(menu.blueprintContainer().getItem(0)).orElseThrow());
        leave(player);
    }

    @Test
    void deleteRemovesTheItemButKeepsTheData() throws Exception {
        ServerPlayer player = playerAt("WbDelete", 1400);
        BlueprintWorkbenchMenu menu = workbenchWithImported(player, 1400, "Tower", TOWER, new WorkspaceSize(2, 1, 2));
        UUID id = BlueprintItemFactory.blueprintId(menu.blueprintContainer().getItem(0)).orElseThrow();
        // A second blueprint is created and slot 0 selected, so deleting a slot that is not
        // selected can be told apart from deleting the selected one.
        send(player, Action.CREATE, -1);
        send(player, Action.SELECT, 0);

        // Deleting another slot keeps the selection and its detail.
        send(player, Action.DELETE, 1);
        assertTrue(menu.blueprintContainer().getItem(1).isEmpty());
        // Deleting slot 1 leaves the selection on 0, and the last detail sent still describes
        // Tower.
        assertEquals(0, menu.selectedSlot());
        assertEquals("Tower", last(player, WorkbenchBlueprintDetailPayload.class).header().name());

        send(player, Action.DELETE, 0);

        assertTrue(menu.blueprintContainer().getItem(0).isEmpty());
        // Deleting the selected slot resets the selection to -1 and sends the empty detail.
        assertEquals(-1, menu.selectedSlot());
        assertEquals(WorkbenchBlueprintDetailPayload.empty(), last(player, WorkbenchBlueprintDetailPayload.class));
        // Only the item goes; the stored metadata for the id is still found.
        assertTrue(BlueprintStore.get(HOST.server).find(id).isPresent());
        leave(player);
    }

    @Test
    void renameChangesTheStoredNameAndResendsTheDetail() throws Exception {
        ServerPlayer player = playerAt("WbRename", 1500);
        BlueprintWorkbenchMenu menu = workbenchWithImported(player, 1500, "Tower", TOWER, new WorkspaceSize(2, 1, 2));
        UUID id = BlueprintItemFactory.blueprintId(menu.blueprintContainer().getItem(0)).orElseThrow();
        send(player, Action.SELECT, 0);

        // The name is trimmed, so "  Castle " is stored as "Castle". The detail is resent and the
        // item's hover name is rebuilt from the new name plus a fixed suffix.
        NetworkRegistry.sendToServer(player, new RenameBlueprintPayload(id, "  Castle "));
        assertEquals("Castle", BlueprintStore.get(HOST.server).find(id).orElseThrow().name());
        assertEquals("Castle", last(player, WorkbenchBlueprintDetailPayload.class).header().name());
        assertEquals("Castle蓝图", menu.blueprintContainer().getItem(0).getHoverName().getString());

        // A blank name changes nothing.
        NetworkRegistry.sendToServer(player, new RenameBlueprintPayload(id, "   "));
        assertEquals("Castle", BlueprintStore.get(HOST.server).find(id).orElseThrow().name());
        leave(player);
    }

    @Test
    void exportSendsChunksThatReadBackAsTheBlueprint() throws Exception {
        ServerPlayer player = playerAt("WbExport", 1600);
        // 5000 scattered blocks, so the exported file is larger than one chunk.
        List<BlueprintBlock> blocks = scattered();
        // The slash in "Big/Hall" shows up as an underscore in the exported file name, while the
        // name read back from the file keeps the slash.
        workbenchWithImported(player, 1600, "Big/Hall", blocks, new WorkspaceSize(128, 128, 64));
        // Clearing earlier payloads leaves only this export's chunks in the list gathered below.
        player.connection.receivedPayloads().clear();

        send(player, Action.EXPORT, 0);

        List<BlueprintExportChunkPayload> chunks = all(player, BlueprintExportChunkPayload.class);
        assertTrue(chunks.size() > 1, "expected several chunks, got " + chunks.size());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Chunks must arrive in index order and each must carry the same total and file name;
        // joined in that order they make the whole file.
        for (int i = 0; i < chunks.size(); i++) {
            assertEquals(i, chunks.get(i).index());
            assertEquals(chunks.size(), chunks.get(i).total());
            assertEquals("Big_Hall.blueprint", chunks.get(i).fileName());
            file.write(chunks.get(i).data());
        }
        // The joined bytes are parsed with the first chunk's file name and must give back the
        // original name and every block in the same order.
        ParseResult.Success parsed = assertInstanceOf(ParseResult.Success.class,
                BlueprintImportCodec.parse(file.toByteArray(), chunks.get(0).fileName()));
        assertEquals("Big/Hall", parsed.name());
        assertEquals(blocks, parsed.structure().blocks());
        leave(player);
    }

    @Test
    void importInChunksGivesANewBlueprintAndTellsThePlayer() throws Exception {
        // This player joins through joinClient, not playerAt, and is moved next to the import area
        // by hand.
        ServerPlayer player = HOST.joinClient("WbImport");
        player.teleportTo(HOST.server.overworld(), 1700.5, 65, 2.5, Set.of(), 0F, 0F, false);
        List<BlueprintBlock> blocks = scattered();
        Path folder = Files.createTempDirectory("blueprint-import");

        byte[] bytes = file("Hall", blocks, new WorkspaceSize(128, 128, 64));
        // The file has to exceed one chunk, so the upload is split into several transfers.
        assertTrue(bytes.length > BlueprintExportChunkPayload.CHUNK_SIZE);
        // upload reads the file written to the temp folder and returns true here, both for this
        // file and for the broken one below.
        assertTrue(BlueprintFileExchange.upload(Files.write(folder.resolve("hall.blueprint"), bytes)));

        // The imported blueprint lands in inventory slot 0.
        UUID id = BlueprintItemFactory.blueprintId(player.getInventory().getItem(0)).orElseThrow();
        assertEquals("Hall", BlueprintStore.get(HOST.server).find(id).orElseThrow().name());
        assertEquals(blocks, BlueprintDataStore.get(HOST.server).find(id).orElseThrow().blocks());
        // The three numbers are the block extent x by y by z, 128 x 64 x 128, which comes from the
        // corner block scattered() places at (127, 63, 127).
        assertEquals("Imported Hall (128 x 64 x 128).", lastMessage(player));
        assertEquals(new BlueprintImportResultPayload(true, "message.mod_blueprint.transfer.imported", List.of("Hall", "128", "64", "128")),
                last(player, BlueprintImportResultPayload.class));

        // Three bytes that are not a blueprint: the failure is reported by message and result
        // payload, and no second item appears in slot 1.
        assertTrue(BlueprintFileExchange.upload(Files.write(folder.resolve("broken.blueprint"), new byte[] {1, 2, 3})));
        assertEquals("The file is damaged or not a blueprint.", lastMessage(player));
        assertEquals("message.mod_blueprint.transfer.file_corrupt", last(player, BlueprintImportResultPayload.class).messageKey());
        assertTrue(player.getInventory().getItem(1).isEmpty());
        leave(player);
    }

    // ---- helpers ----

    private static ServerPlayer playerAt(String name, int x) {
        // Joins through the player list and places the player in the middle of column x, at y 65
        // and z 2.5, near the workbench spot at z 0.
        ServerPlayer player = HOST.server.getPlayerList().join(name);
        player.teleportTo(HOST.server.overworld(), x + 0.5, 65, 2.5, Set.of(), 0F, 0F, false);
        return player;
    }

    private static void leave(ServerPlayer player) {
        HOST.server.getPlayerList().leave(player);
    }

    private static BlockHitResult hit(BlockPos pos) {
        // Hits the top face (y + 1) at the middle of the block; that is the face a player clicks
        // to build on pos.
        return new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
    }

    /** Places a workbench at (x, 64, 0) and opens it with an empty hand. */
    private static BlueprintWorkbenchMenu openWorkbench(ServerPlayer player, int x) {
        BlockPos pos = new BlockPos(x, 64, 0);
        // Whatever the player held is put back after placing, so the second click uses it;
        // placedWorkbenchOpensItsMenu shows that a held non-blueprint item still opens the menu.
        ItemStack held = player.getInventory().getItem(0);
        player.getInventory().setItem(0, new ItemStack(BlueprintContent.BLUEPRINT_WORKBENCH_ITEM.get()));
        player.useItemOn(InteractionHand.MAIN_HAND, hit(pos));
        player.getInventory().setItem(0, held);
        player.useItemOn(InteractionHand.MAIN_HAND, hit(pos));
        return assertInstanceOf(BlueprintWorkbenchMenu.class, player.containerMenu);
    }

    /** Imports a file of the blocks, opens a workbench and shift-clicks the new blueprint into slot 0. */
    private static BlueprintWorkbenchMenu workbenchWithImported(ServerPlayer player, int x, String name,
            List<BlueprintBlock> blocks, WorkspaceSize size) throws Exception {
        upload(player, file(name, blocks, size), name + ".blueprint");
        BlueprintWorkbenchMenu menu = openWorkbench(player, x);
        // Only slots from BLUEPRINT_SLOTS on are checked; these follow the workbench's own slots.
        // Each blueprint item found there is shift-clicked into the workbench.
        for (int slot = BlueprintWorkbenchMenu.BLUEPRINT_SLOTS; slot < menu.slots.size(); slot++) {
            if (menu.getSlot(slot).getItem().is(BlueprintContent.BLUEPRINT.get())) {
                menu.clicked(slot, 0, ClickType.QUICK_MOVE, player);
            }
        }
        // Fails the test early if no blueprint reached workbench slot 0.
        assertTrue(BlueprintItemFactory.blueprintId(menu.blueprintContainer().getItem(0)).isPresent());
        return menu;
    }

    private static byte[] file(String name, List<BlueprintBlock> blocks, WorkspaceSize size) throws Exception {
        // Every file gets a fresh random structure id and the same author string.
        return BlueprintFileCodec.toBytes(new BlueprintStructure(UUID.randomUUID(), size, blocks), name, "Someone");
    }

    /** Sends the file as the client's import screen does: 12 KiB chunks of one transfer. */
    private static void upload(ServerPlayer player, byte[] bytes, String fileName) {
        UUID transfer = UUID.randomUUID();
        int size = BlueprintExportChunkPayload.CHUNK_SIZE;
        // Ceiling division: with chunk size s, a file of 2s + 1 bytes gives total 3, and the last
        // chunk holds 1 byte.
        int total = (bytes.length + size - 1) / size;
        for (int i = 0; i < total; i++) {
            // Math.min stops the last chunk at the end of the array, so no chunk holds padding.
            byte[] chunk = Arrays.copyOfRange(bytes, i * size, Math.min(bytes.length, (i + 1) * size));
            // All chunks share one transfer id and carry their index and the total, which is what
            // ties them together.
            NetworkRegistry.sendToServer(player, new BlueprintImportChunkPayload(transfer, fileName, i, total, chunk));
        }
    }

    /** Several thousand blocks at scattered places, so the file needs more than one chunk. */
    private static List<BlueprintBlock> scattered() {
        // A fixed seed gives the same blocks on every run, so expected and parsed lists can be
        // compared by equality.
        Random random = new Random(7);
        BlockState[] states = {Blocks.STONE.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.MUD.defaultBlockState(), Blocks.SNOW_BLOCK.defaultBlockState()};
        Set<BlockPos> used = new HashSet<>();
        List<BlueprintBlock> blocks = new ArrayList<>();
        // The corner block goes in first, so the extent is exactly 128 x 64 x 128 whatever the
        // random draws are.
        used.add(new BlockPos(127, 63, 127));
        blocks.add(new BlueprintBlock(new BlockPos(127, 63, 127), Blocks.STONE.defaultBlockState()));
        while (blocks.size() < 5000) {
            BlockPos pos = new BlockPos(random.nextInt(128), random.nextInt(64), random.nextInt(128));
            // Set.add returns false for a position already used, so no position appears twice and
            // the loop runs until there are 5000 distinct blocks.
            if (used.add(pos)) {
                blocks.add(new BlueprintBlock(pos, states[random.nextInt(states.length)]));
            }
        }
        return blocks;
    }

    private static void send(ServerPlayer player, Action action, int slot) {
        NetworkRegistry.sendToServer(player, new WorkbenchActionPayload(action, slot));
    }

    private static <T> List<T> all(ServerPlayer player, Class<T> type) {
        // Keeps the order in which payloads were received and drops those of any other type.
        return player.connection.receivedPayloads().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static <T> T last(ServerPlayer player, Class<T> type) {
        List<T> found = all(player, type);
        // Fails with the type name when no payload of that type came, instead of an index error.
        assertTrue(!found.isEmpty(), "no " + type.getSimpleName() + " received");
        return found.get(found.size() - 1);
    }

    private static String lastMessage(ServerPlayer player) {
        List<Component> messages = player.receivedMessages();
        // The newest chat message; this throws if the player has received none.
        return messages.get(messages.size() - 1).getString();
    }
}
