/*
 * Runs the workspace editing flow on the shared host. Players enter a separate workspace level
 * from a workbench, either by editing a blueprint or by starting a blank draft, then build, resize
 * the area, select a region and save, or leave. The tests check the session store, the blueprint
 * stores, the player's dimension, position, game mode and inventory, and the chat and payloads
 * they receive. Resize and save finish over later server ticks, so tests advance the server by
 * hand. Each test starts its player at its own overworld x; the helpers read the player's session
 * origin and edits.
 */
package io.github.midetia.blueprint.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.midetia.blueprint.RunningHost;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.SelectionCorner;
import io.github.midetia.blueprint.data.blueprint.WorkspaceArea;
import io.github.midetia.blueprint.data.blueprint.WorkspaceEdit;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.example.BlueprintHost;
import io.github.midetia.blueprint.menu.BlueprintWorkbenchMenu;
import io.github.midetia.blueprint.network.BeginWorkspacePayload;
import io.github.midetia.blueprint.network.LeaveWorkspacePayload;
import io.github.midetia.blueprint.network.ResizeWorkspacePayload;
import io.github.midetia.blueprint.network.SaveWorkspacePayload;
import io.github.midetia.blueprint.network.SetSelectionPayload;
import io.github.midetia.blueprint.network.WorkspaceSizeSyncPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchActionPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchActionPayload.Action;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The workspace jobs; players start at x 2000..2999 in the overworld, the workspace areas are the mod's. */
class WorkspaceJobsTest {
    private static final BlueprintHost HOST = RunningHost.get();

    @Test
    void editAtTheWorkbenchRebuildsTheBlueprintAndTakesThePlayerIn() {
        ServerPlayer player = join("WsEnter", 2000);
        // Five dirt that must be gone inside the workspace and given back when the player returns,
        // as later tests check.
        player.getInventory().setItem(0, new ItemStack(Items.DIRT, 5));
        UUID id = createAtWorkbench(player, 2000);
        WorkspaceArea area = BlueprintStore.get(HOST.server).find(id).orElseThrow().workspace();
        BlockPos origin = area.origin();
        // Stores one stone at ZERO with a workspace minimum of origin + (1, 1, 1); rebuilding on
        // entry must put that stone at origin + (1, 1, 1).
        BlueprintDataStore.get(HOST.server).put(new BlueprintStructure(id, new WorkspaceSize(1, 1, 1),
                List.of(new BlueprintBlock(BlockPos.ZERO, Blocks.STONE.defaultBlockState())), Optional.of(origin.offset(1, 1, 1))));
        // Dirt set straight into the workspace level; the rebuild on entry must clear it.
        workspace().setBlock(origin.offset(7, 3, 7), Blocks.DIRT.defaultBlockState(), 3);
        BlueprintWorkbenchMenu menu = (BlueprintWorkbenchMenu) player.containerMenu;
        // An item whose id is in no store, so EDIT on slot 1 reports that the blueprint was not
        // found.
        menu.blueprintContainer().setItem(1, BlueprintItemFactory.create(UUID.randomUUID(), "Ghost"));

        send(player, new WorkbenchActionPayload(Action.EDIT, 1));
        assertEquals("Blueprint not found.", last(player));
        // EDIT on slot 0 moves the player to the area's spawn in creative mode with an empty
        // inventory and sends the default size.
        send(player, new WorkbenchActionPayload(Action.EDIT, 0));

        assertEquals(BlueprintDimensions.WORKSPACE_LEVEL, player.level().dimension());
        assertEquals(area.spawnPosition(), player.position());
        assertEquals(GameType.CREATIVE, player.gameMode.getGameModeForPlayer());
        assertTrue(player.getInventory().isEmpty());
        assertTrue(player.connection.receivedPayloads().contains(new WorkspaceSizeSyncPayload(WorkspaceSize.DEFAULT)));
        assertTrue(workspace().getBlockState(origin.offset(1, 1, 1)).is(Blocks.STONE));
        assertTrue(workspace().getBlockState(origin.offset(7, 3, 7)).isAir());
        // The corner (31, 0, 31) of the area is grass floor.
        assertTrue(workspace().getBlockState(origin.offset(31, 0, 31)).is(Blocks.GRASS_BLOCK));
    }

    @Test
    void buildingInsideIsTrackedAndOutsideOrOnTheFloorIsRefused() {
        ServerPlayer player = join("WsBuild", 2100);
        createAtWorkbench(player, 2100);
        send(player, new WorkbenchActionPayload(Action.EDIT, 0));
        BlockPos origin = origin(player);

        // Clicking the top of floor cell (5, 0, 5) puts stone at (5, 1, 5), inside the area.
        place(player, Items.STONE, origin.offset(5, 0, 5));
        // A placement against (-1, 1, 5), one cell west of the area, is refused and leaves that
        // cell air.
        place(player, Items.STONE, origin.offset(-1, 1, 5));
        // The floor cannot be broken, so destroyBlock returns false and the grass stays.
        assertFalse(player.destroyBlock(origin));
        // One server tick runs before the results are checked.
        HOST.server.tick();

        assertTrue(workspace().getBlockState(origin.offset(5, 1, 5)).is(Blocks.STONE));
        assertTrue(workspace().getBlockState(origin.offset(-1, 1, 5)).isAir());
        assertTrue(workspace().getBlockState(origin).is(Blocks.GRASS_BLOCK));
        // Only the accepted placement is recorded as an edit; the refused ones leave nothing.
        assertEquals(List.of(new WorkspaceEdit(origin.offset(5, 1, 5), Blocks.STONE.defaultBlockState())), edits(player));

        assertTrue(player.destroyBlock(origin.offset(5, 1, 5)));
        // Breaking the placed block takes its edit out of the list instead of adding an air entry.
        assertEquals(List.of(), edits(player));
    }

    @Test
    void aPlayerWhoLeavesTheAreaIsBroughtBackOnTheNextTick() {
        ServerPlayer player = join("WsContain", 2200);
        createAtWorkbench(player, 2200);
        send(player, new WorkbenchActionPayload(Action.EDIT, 0));
        Vec3 spawn = player.position();
        BlockPos origin = origin(player);

        // Twenty blocks west of the origin is outside the area; one tick must bring the player
        // back to the spawn position noted on entry.
        player.teleportTo(workspace(), origin.getX() - 20, 70, origin.getZ() + 5, Set.of(), 0f, 0f, false);
        HOST.server.tick();

        assertEquals(spawn, player.position());
    }

    @Test
    void resizeGrowsTheAreaAndTellsTheEditor() {
        ServerPlayer player = join("WsResize", 2300);
        UUID id = createAtWorkbench(player, 2300);
        send(player, new WorkbenchActionPayload(Action.EDIT, 0));
        BlockPos origin = origin(player);

        // Width 40, length 36 and 3 terrain layers, as the finished message states; the resize
        // runs over later ticks.
        send(player, new ResizeWorkspacePayload(40, 36, 3));
        assertEquals("Resizing the workspace...", last(player));
        // While the resize runs, a save is refused as already running.
        send(player, new SaveWorkspacePayload("Half"));
        assertEquals("A save is already running.", last(player));
        tick(20);

        assertEquals("Workspace resized: width 40, length 36, 3 terrain layers.", last(player));
        WorkspaceSize size = new WorkspaceSize(40, 36, 3);
        assertTrue(player.connection.receivedPayloads().contains(new WorkspaceSizeSyncPayload(size)));
        assertEquals(size, BlueprintStore.get(HOST.server).find(id).orElseThrow().workspace().size());
        // (39, 0, 35) is the far corner of a 40 by 36 area, and y -2 is the lowest of 3 layers
        // counting down from y 0.
        assertTrue(workspace().getBlockState(origin.offset(39, 0, 35)).is(Blocks.GRASS_BLOCK));
        assertTrue(workspace().getBlockState(origin.offset(0, -2, 0)).is(Blocks.GRASS_BLOCK));
        // A placement near the new edge at (38, 1, 34) is accepted.
        place(player, Items.STONE, origin.offset(38, 0, 34));
        assertTrue(workspace().getBlockState(origin.offset(38, 1, 34)).is(Blocks.STONE));
    }

    @Test
    void resizeRefusesBadSizesBlocksOutsideAndPlayersOutOfTheWorkspace() {
        ServerPlayer outsider = join("WsResizeOut", 2350);
        // A player who never entered a workspace has no session, so resizing is refused.
        send(outsider, new ResizeWorkspacePayload(16, 16, 1));
        assertEquals("You are not in the workspace.", last(outsider));

        ServerPlayer player = join("WsResizeBad", 2360);
        UUID id = createAtWorkbench(player, 2360);
        send(player, new WorkbenchActionPayload(Action.EDIT, 0));
        BlockPos origin = origin(player);
        // A width of 0 is rejected at once, before any ticks.
        send(player, new ResizeWorkspacePayload(0, 16, 1));
        assertEquals("Invalid workspace size.", last(player));

        // Stone at (30, 1, 30) lies outside a 16 by 16 area, so the resize below fails after its
        // ticks and both the stored size and the old floor corner stay.
        place(player, Items.STONE, origin.offset(30, 0, 30));
        send(player, new ResizeWorkspacePayload(16, 16, 1));
        tick(20);
        assertEquals("Some blocks lie outside the new size.", last(player));
        assertEquals(WorkspaceSize.DEFAULT, BlueprintStore.get(HOST.server).find(id).orElseThrow().workspace().size());
        assertTrue(workspace().getBlockState(origin.offset(31, 0, 31)).is(Blocks.GRASS_BLOCK));
    }

    @Test
    void savingASelectedRegionOfADraftMakesANewBlueprint() {
        ServerPlayer player = join("WsSave", 2400);
        player.getInventory().setItem(0, new ItemStack(Items.DIRT, 5));
        openWorkbench(player, 2400);
        // Begins a blank draft from the open workbench; no blueprint item is involved.
        send(player, new BeginWorkspacePayload());
        assertEquals(BlueprintDimensions.WORKSPACE_LEVEL, player.level().dimension());
        BlockPos origin = origin(player);
        place(player, Items.STONE, origin.offset(2, 0, 2));
        place(player, Items.STONE, origin.offset(3, 0, 2));

        send(player, new SaveWorkspacePayload("Hut"));
        // Saving with no selection is refused.
        assertEquals("Select a region first.", last(player));
        // A corner west of the area, at x -3, is refused.
        send(player, new SetSelectionPayload(SelectionCorner.FIRST, origin.offset(-3, 1, 2)));
        assertEquals("That position is outside your workspace.", last(player));
        send(player, new SetSelectionPayload(SelectionCorner.FIRST, origin.offset(2, 1, 2)));
        assertEquals("First corner set.", last(player));
        send(player, new SetSelectionPayload(SelectionCorner.SECOND, origin.offset(4, 2, 4)));
        // The corners (2, 1, 2) and (4, 2, 4) count inclusively: 4 - 2 + 1 = 3 wide, 2 - 1 + 1 = 2
        // high, 4 - 2 + 1 = 3 long.
        assertEquals(List.of("Second corner set.", "Selection: 3 x 2 x 3 (width x height x length)."), lastTwo(player));
        // A name that is blank after trimming is refused.
        send(player, new SaveWorkspacePayload("  "));
        assertEquals("Enter a name first.", last(player));
        send(player, new SaveWorkspacePayload("Hut"));
        assertEquals("Saving...", last(player));
        // Saving ends within three ticks.
        tick(3);

        assertEquals("Saved blueprint Hut.", last(player));
        assertEquals(Level.OVERWORLD, player.level().dimension());
        // The player returns to the overworld spot where join put them, with the five dirt back.
        assertEquals(new Vec3(2400.5, 70, 0.5), player.position());
        assertEquals(5, player.getInventory().getItem(0).getCount());
        ItemStack blueprint = findBlueprint(player);
        assertEquals("Hut蓝图", blueprint.getHoverName().getString());
        UUID id = BlueprintItemFactory.blueprintId(blueprint).orElseThrow();
        assertEquals("Hut", BlueprintStore.get(HOST.server).find(id).orElseThrow().name());
        // Blocks are stored relative to the selection's lowest corner (2, 1, 2): stones at (2, 1,
        // 2) and (3, 1, 2) become (0, 0, 0) and (1, 0, 0).
        assertEquals(Set.of(new BlueprintBlock(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState()),
                new BlueprintBlock(new BlockPos(1, 0, 0), Blocks.STONE.defaultBlockState())), blocks(id));
    }

    @Test
    void leavingSavesTheBuiltBlocksAndGivesThePlayerBack() {
        ServerPlayer player = join("WsLeave", 2500);
        player.getInventory().setItem(0, new ItemStack(Items.DIRT, 5));
        UUID id = createAtWorkbench(player, 2500);
        send(player, new WorkbenchActionPayload(Action.EDIT, 0));
        BlockPos origin = origin(player);
        // Stone lands at (4, 1, 4) and dirt at (6, 1, 4).
        place(player, Items.STONE, origin.offset(4, 0, 4));
        place(player, Items.DIRT, origin.offset(6, 0, 4));
        HOST.server.tick();

        // Leaving saves the built blocks, restores the player's position, game mode and inventory,
        // and removes the session.
        send(player, new LeaveWorkspacePayload());

        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertEquals(new Vec3(2500.5, 70, 0.5), player.position());
        assertEquals(GameType.SURVIVAL, player.gameMode.getGameModeForPlayer());
        assertEquals(5, player.getInventory().getItem(0).getCount());
        assertTrue(WorkspaceSessionStore.get(HOST.server).find(player.getUUID()).isEmpty());
        // Positions are stored relative to the lowest built cell (4, 1, 4), giving (0, 0, 0) and
        // (2, 0, 0); that cell becomes the workspace minimum.
        assertEquals(Set.of(new BlueprintBlock(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState()),
                new BlueprintBlock(new BlockPos(2, 0, 0), Blocks.DIRT.defaultBlockState())), blocks(id));
        assertEquals(Optional.of(origin.offset(4, 1, 4)), BlueprintDataStore.get(HOST.server).find(id).orElseThrow().workspaceMinimum());
    }

    @Test
    void loggingOutOrRespawningInTheWorkspacePutsThePlayerBackOutside() {
        ServerPlayer player = join("WsLogout", 2600);
        player.getInventory().setItem(0, new ItemStack(Items.DIRT, 5));
        createAtWorkbench(player, 2600);
        send(player, new WorkbenchActionPayload(Action.EDIT, 0));
        // Logging out inside the workspace and joining again under the same name must bring the
        // player back outside, with the items and game mode they had before.
        HOST.server.getPlayerList().leave(player);
        ServerPlayer back = HOST.server.getPlayerList().join("WsLogout");
        assertEquals(Level.OVERWORLD, back.level().dimension());
        assertEquals(new Vec3(2600.5, 70, 0.5), back.position());
        assertEquals(5, back.getInventory().getItem(0).getCount());
        assertEquals(GameType.SURVIVAL, back.gameMode.getGameModeForPlayer());

        ServerPlayer dying = join("WsRespawn", 2650);
        dying.getInventory().setItem(0, new ItemStack(Items.DIRT, 7));
        UUID id = createAtWorkbench(dying, 2650);
        send(dying, new WorkbenchActionPayload(Action.EDIT, 0));
        place(dying, Items.STONE, origin(dying));
        HOST.server.tick();
        // The slot is emptied in the workspace, so the seven dirt seen after the respawn must come
        // from the saved outside inventory.
        dying.getInventory().setItem(0, ItemStack.EMPTY);
        // A respawn point inside the workspace level is refused with a message and none is set.
        dying.setRespawnPosition(new ServerPlayer.RespawnConfig(
                LevelData.RespawnData.of(BlueprintDimensions.WORKSPACE_LEVEL, origin(dying).above(), 0f, 0f), true), false);
        assertEquals("You cannot set your spawn point in the workspace.", last(dying));
        assertNull(dying.getRespawnConfig());
        // Respawning puts the player back at their outside position and inventory.
        HOST.server.getPlayerList().respawn(dying);
        assertEquals(Level.OVERWORLD, dying.level().dimension());
        assertEquals(new Vec3(2650.5, 70, 0.5), dying.position());
        assertEquals(7, dying.getInventory().getItem(0).getCount());
        // What was built before the respawn is saved from the workspace, not from the new level.
        assertEquals(Set.of(new BlueprintBlock(BlockPos.ZERO, Blocks.STONE.defaultBlockState())), blocks(id));
    }

    private static ServerPlayer join(String name, int x) {
        ServerPlayer player = HOST.server.getPlayerList().join(name);
        // This spot is where the player is sent back when they leave, log out, respawn or save.
        player.teleportTo(HOST.server.overworld(), x + 0.5, 70, 0.5, Set.of(), 0f, 0f, false);
        return player;
    }

    private static void openWorkbench(ServerPlayer player, int x) {
        BlockPos pos = new BlockPos(x, 64, 3);
        // The workbench block is set straight into the world at (x, 64, 3); the click then opens
        // it with whatever the player holds.
        HOST.server.overworld().setBlock(pos, BlueprintContent.BLUEPRINT_WORKBENCH.get().defaultBlockState(), 3);
        player.useItemOn(InteractionHand.MAIN_HAND, hit(pos));
    }

    /** Opens a new workbench at x and creates a blank blueprint in its slot 0 (the menu stays open). */
    private static UUID createAtWorkbench(ServerPlayer player, int x) {
        openWorkbench(player, x);
        send(player, new WorkbenchActionPayload(Action.CREATE, -1));
        // The menu opened by openWorkbench is still open, so slot 0 of its container holds the
        // blueprint CREATE made.
        return BlueprintItemFactory.blueprintId(((BlueprintWorkbenchMenu) player.containerMenu).blueprintContainer().getItem(0))
                .orElseThrow();
    }

    /** Puts the item in the main hand and clicks the top of {@code on}. */
    private static void place(ServerPlayer player, Item item, BlockPos on) {
        // Fills the selected hotbar slot with 64, so several placements never run out of items.
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(item, 64));
        player.useItemOn(InteractionHand.MAIN_HAND, hit(on));
    }

    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
    }

    private static void send(ServerPlayer player, net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        NetworkRegistry.sendToServer(player, payload);
    }

    private static void tick(int times) {
        for (int i = 0; i < times; i++) {
            HOST.server.tick();
        }
    }

    private static ServerLevel workspace() {
        return HOST.server.getLevel(BlueprintDimensions.WORKSPACE_LEVEL);
    }

    private static BlockPos origin(ServerPlayer player) {
        return WorkspaceSessionStore.get(HOST.server).find(player.getUUID()).orElseThrow().workspace().origin();
    }

    private static List<WorkspaceEdit> edits(ServerPlayer player) {
        return WorkspaceSessionStore.get(HOST.server).find(player.getUUID()).orElseThrow().edits();
    }

    private static Set<BlueprintBlock> blocks(UUID id) {
        // Copied into a set, so the comparison ignores the order in which blocks were stored.
        return Set.copyOf(BlueprintDataStore.get(HOST.server).find(id).orElseThrow().blocks());
    }

    private static ItemStack findBlueprint(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(BlueprintContent.BLUEPRINT.get())) {
                return player.getInventory().getItem(slot);
            }
        }
        // Fails the test when no inventory slot holds a blueprint item.
        throw new AssertionError("no blueprint item");
    }

    private static String last(ServerPlayer player) {
        List<Component> messages = player.receivedMessages();
        return messages.get(messages.size() - 1).getString();
    }

    private static List<String> lastTwo(ServerPlayer player) {
        List<Component> messages = player.receivedMessages();
        // The two newest chat messages, oldest first; this throws if fewer than two were received.
        return messages.subList(messages.size() - 2, messages.size()).stream().map(Component::getString).toList();
    }
}
