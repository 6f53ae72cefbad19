/*
 * Exercises the mod's client-side jobs end to end with one shared Minecraft client and its server.
 * Each test joins a client player, moves it to its own z offset, then drives key presses, mouse
 * clicks, widget clicks and rendered frames on the client while ticking the host so packets cross
 * both ways. Results are read from both sides: server stores and chat messages, and client
 * screens, preview state, drawn text and the carried stack. Most checks follow ticks, because
 * screens and state change only once the host has ticked.
 */
package io.github.midetia.blueprint.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.minecraft.world.InteractionHand.MAIN_HAND;

import io.github.midetia.blueprint.RunningHost;
import io.github.midetia.blueprint.book.BlueprintBookService;
import io.github.midetia.blueprint.client.book.BlueprintBookScreen;
import io.github.midetia.blueprint.client.chest.BuildingChestRenderer;
import io.github.midetia.blueprint.client.projection.ProjectionClientState;
import io.github.midetia.blueprint.client.workbench.snapshot.BlueprintSnapshotRenderState;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.block.entity.BuildingChestBlockEntity;
import io.github.midetia.blueprint.content.block.entity.MasterConstructionTableBlockEntity;
import io.github.midetia.blueprint.content.entity.BlueprintSnapshotEntity;
import io.github.midetia.blueprint.content.entity.BlueprintSnapshotEntity.SnapshotBlockEntry;
import io.github.midetia.blueprint.content.entity.BlueprintSnapshotEntity.SnapshotItemEntry;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintFileCodec;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionMirror;
import io.github.midetia.blueprint.data.projection.ProjectionRotation;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.example.BlueprintHost;
import io.github.midetia.blueprint.network.transfer.BlueprintTransferService;
import io.github.midetia.blueprint.projection.entity.ProjectionAnchorEntity;
import io.github.midetia.blueprint.workspace.WorkspaceService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import org.junit.jupiter.api.Test;

/** The client jobs, driven through the one Minecraft client; world area: z 5000..5999 from spawn. */
class ClientJobsTest {
    /**
     * Key code that, in these tests, opens the workspace screen, drops a preview, leaves build
     * mode and saves an axe selection.
     */
    private static final int B = 66;
    /**
     * Key code that turns the current preview one step clockwise.
     */
    private static final int R = 82;
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState DIRT = Blocks.DIRT.defaultBlockState();
    /**
     * The host is shared, so tests stay apart by their z offsets and player names rather than by a
     * fresh world.
     */
    private final BlueprintHost host = RunningHost.get();
    private final Minecraft mc = host.minecraft;
    private final ServerLevel level = host.server.overworld();

    @Test
    void bInTheWorkspaceOpensItsScreenWhichResizesAndLeaves() {
        ServerPlayer player = join("T5Workspace", 5000);
        Vec3 home = player.position();
        // Outside a workspace the key opens nothing.
        press(B);
        assertNull(mc.gui.screen());
        WorkspaceService.openDraft(player);
        // The tick lets the draft workspace reach the client before the key is pressed again.
        ticks(1);
        press(B);
        Screen screen = assertInstanceOf(BlueprintWorkspaceScreen.class, mc.gui.screen());
        // The three boxes hold width, length and terrain layers, the order the resize message
        // reports them in.
        assertEquals(List.of("32", "32", "1"), values(screen));
        type(boxes(screen).get(0), "40");
        assertTrue(mc.clickWidget(widget(screen, "button.mod_blueprint.workspace.resize")));
        // The resize is not applied at the click; forty ticks leave room for the server to finish
        // and report it.
        ticks(40);
        assertTrue(said(player).contains("Workspace resized: width 40, length 32, 1 terrain layers."), said(player).toString());
        mc.pressKey(256);
        press(B);
        // Reopening after the resize shows 40, so the screen fills its boxes from the workspace's
        // current size.
        assertEquals(List.of("40", "32", "1"), values(mc.gui.screen()));

        // Save-and-leave returns the client to the overworld at the exact position it held before
        // the workspace opened.
        assertTrue(mc.clickWidget(widget(mc.gui.screen(), "button.mod_blueprint.workspace.save_and_leave")));
        ticks(2);
        assertEquals(Level.OVERWORLD, mc.level.dimension());
        assertEquals(home, mc.player.position());
        assertNull(mc.gui.screen());
    }

    @Test
    void useKeyWithABlueprintPreviewsItThenRTurnsItAndASecondUsePlacesIt() {
        ServerPlayer player = join("T5Projector", 5100);
        UUID id = blueprint(player, "T5 Wall");
        player.getInventory().setItem(0, BlueprintItemFactory.create(id, "T5 Wall"));
        ticks(1);
        // The first use with the blueprint in hand starts a preview; its block list arrives a tick
        // later and keeps the blueprint's order, stone then dirt.
        assertFalse(mc.useKey(MAIN_HAND));
        ticks(1);
        assertEquals(List.of(STONE, DIRT), ProjectionClientState.preview().orElseThrow().data().blocks().stream()
                .map(block -> Block.stateById(block.blockStateId())).toList());
        ProjectionAnchorEntity anchor = previewAnchor();

        // Pressing the key during a preview drops it and removes the client-only anchor entity.
        press(B);
        ticks(1);
        assertFalse(ProjectionClientState.hasPreview());
        assertTrue(anchor.isRemoved());
        assertFalse(mc.useKey(MAIN_HAND));
        ticks(1);
        double distance = ProjectionClientState.previewDistance();
        // Scrolling by -2 moves the preview 2 further away, so distance d becomes d + 2.
        assertTrue(mc.mouseScroll(0, 0, -2));
        assertEquals(distance + 2, ProjectionClientState.previewDistance());
        press(R);
        ProjectionTransform turned = new ProjectionTransform(ProjectionRotation.CLOCKWISE_90, ProjectionMirror.NONE);
        assertEquals(turned, ProjectionClientState.preview().orElseThrow().transform());
        // The anchor position is read after the turn, so placement must keep both that position
        // and the clockwise transform.
        BlockPos at = previewAnchor().blockPosition();

        // A second use while a preview shows places it; the preview ends and the placed projection
        // appears among the client's active ones under the same projection id.
        assertFalse(mc.useKey(MAIN_HAND));
        ticks(2);
        ProjectionInstance placed = projectionOf(id);
        assertEquals(List.of(at, turned), List.of(placed.anchor(), placed.transform()));
        assertTrue(said(player).contains("Projection placed."));
        assertFalse(ProjectionClientState.hasPreview());
        assertTrue(ProjectionClientState.actives().stream()
                .anyMatch(active -> active.placement().projectionId().equals(placed.projectionId())));
    }

    @Test
    void theBookOpensItsScreenAndThePickedBlueprintIsProjectedWithTheBook() {
        ServerPlayer player = join("T5Reader", 5200);
        UUID id = blueprint(player, "T5 Hut");
        ItemStack book = book(BlueprintItemFactory.create(id, "T5 Hut"));
        player.getInventory().setItem(0, book);
        ticks(1);
        // The client use and the server useItem together make one full use of the book.
        assertTrue(mc.useKey(MAIN_HAND));
        player.useItem(MAIN_HAND);
        ticks(1);
        assertInstanceOf(BlueprintBookScreen.class, mc.gui.screen());
        List<String> seen = seen();
        // The blueprint sits in the first book slot, so its name replaces the "Slot 1" label while
        // empty slots keep theirs.
        assertTrue(seen.containsAll(List.of("Blueprint Book", "T5 Hut", "Slot 2", "Slot 9")), seen.toString());
        assertFalse(seen.contains("Slot 1"));

        // Clicking at (100, 60) picks the stored blueprint: the screen closes at once, and a
        // preview of it exists after a tick.
        assertTrue(mc.mouseClick(100, 60, 0));
        assertNull(mc.gui.screen());
        ticks(1);
        assertTrue(ProjectionClientState.previewTransform(id).isPresent());
        assertFalse(mc.useKey(MAIN_HAND));
        ticks(1);
        // projectionOf throws when nothing matches, so this call alone asserts the placement.
        projectionOf(id);
        assertTrue(said(player).contains("Projection placed."));
    }

    @Test
    void theInventoryShowsBookSlotsThatTakeAndGiveBackTheCarriedBlueprint() {
        ServerPlayer player = join("T5Shelver", 5300);
        UUID id = blueprint(player, "T5 Shelf");
        player.getInventory().setItem(0, book());
        player.getInventory().setItem(1, BlueprintItemFactory.create(id, "T5 Shelf"));
        ticks(1);
        mc.gui.setScreen(new InventoryScreen(mc.player));
        // Hotbar slot 1 of the 176x166 panel in the 640x360 window, then the book column's third slot.
        mc.mouseClick(232 + 8 + 18 + 8, 97 + 142 + 8, 0);
        ticks(1);
        assertEquals(List.of(id), carried());
        // The book column starts at (413, 106) with 18-pixel slots; 2 * 18 selects the third row
        // and + 9 its centre, which is index 2 in the book's contents.
        mc.mouseClick(413 + 9, 106 + 2 * 18 + 9, 0);
        ticks(1);
        assertEquals(List.of(), carried());
        ItemStack stored = BlueprintBookService.contents(player.getInventory().getItem(0)).get(2);
        assertEquals(id, BlueprintItemFactory.blueprintId(stored).orElseThrow());

        // Clicking the same slot with an empty cursor takes the blueprint back out and leaves that
        // book slot empty.
        mc.mouseClick(413 + 9, 106 + 2 * 18 + 9, 0);
        ticks(1);
        assertEquals(List.of(id), carried());
        assertTrue(BlueprintBookService.contents(player.getInventory().getItem(0)).get(2).isEmpty());
    }

    @Test
    void theBuildingChestScreenShowsItsBlueprintAndStartsAQuickBuild() {
        ServerPlayer player = join("T5Chest", 5400);
        UUID id = blueprint(player, "T5 Arch");
        BlockPos chest = player.blockPosition().offset(2, 0, 0);
        level.setBlock(chest, BlueprintContent.BUILDING_CHEST.get().defaultBlockState(), 3);
        ((BuildingChestBlockEntity) level.getBlockEntity(chest)).bind(id, chest.offset(0, 0, 4), ProjectionTransform.IDENTITY);
        use(player, chest);
        ticks(2);
        Screen screen = assertInstanceOf(ConstructionTableScreen.class, mc.gui.screen());
        // The screen draws the blueprint's name, the Materials heading and a "0/1" count.
        assertTrue(seen().containsAll(List.of("T5 Arch", "Materials", "0/1")), seen().toString());

        // Quick build reports its start at once, before any tick; the five ticks come before the
        // storage tab is checked.
        assertTrue(mc.clickWidget(widget(screen, "screen.mod_blueprint.construction.quick_build")));
        assertTrue(said(player).contains("Build started."));
        ticks(5);
        assertTrue(mc.clickWidget(widget(screen, "screen.mod_blueprint.construction.tab_storage")));
        assertTrue(seen().contains("Page 1 / 2"));
        // A ">" label has no translation, so Component.translatable yields the text unchanged and
        // widget finds the button that moves to page 2.
        assertTrue(mc.clickWidget(widget(screen, ">")));
        assertTrue(seen().contains("Page 2 / 2"));
    }

    @Test
    void theMasterTableScreenEntersBuildModeAndBLeavesIt() throws InterruptedException {
        ServerPlayer player = join("T5Master", 5500);
        Screen screen = openMaster(player);
        assertTrue(mc.clickWidget(widget(screen, "screen.mod_blueprint.master.enter_build_mode")));
        ticks(1);
        assertNull(mc.gui.screen());
        assertTrue(said(player).contains("Entered build mode."));
        // Entering build mode leaves a RemotePlayer in the client world at the player's own
        // position, carrying the player's name.
        RemotePlayer body = (RemotePlayer) mc.level.entitiesById().stream().filter(RemotePlayer.class::isInstance).findFirst().orElseThrow();
        assertEquals(List.of(mc.player.position(), "T5Master"), List.of(body.position(), body.getGameProfile().name()));

        press(B);
        ticks(1);
        // Only the start of the leave message is checked, and the body entity must be gone.
        assertTrue(said(player).stream().anyMatch(line -> line.startsWith("Left build mode")), said(player).toString());
        assertTrue(body.isRemoved());
    }

    @Test
    void theMasterTableRadiusBoxesShowAndSetTheTablesRegion() throws InterruptedException {
        ServerPlayer player = join("T5Region", 5600);
        Screen screen = openMaster(player);
        var table = (MasterConstructionTableBlockEntity) level.getBlockEntity(player.blockPosition().offset(2, 0, 0));
        // The boxes must show the table's radii, not the menu's defaults (8/16/8), so an edit keeps the other two.
        assertEquals(List.of("12", "20", "12"), values(screen));
        type(boxes(screen).get(0), "10");
        // The edit reaches the block entity with no tick in between, and only the X radius
        // changes.
        assertEquals(List.of(10, 20, 12), List.of(table.radiusX(), table.radiusY(), table.radiusZ()));
    }

    @Test
    void anExportIsWrittenUnderTheGameDirectoryAndItsChatLinkRevealsIt() throws Exception {
        ServerPlayer player = join("T5Exporter", 5700);
        UUID id = blueprint(player, "T5 Export");
        // Exporting twice under one name gives the second file a " (2)" suffix, and the newest
        // chat line names that second file.
        BlueprintTransferService.export(player, id);
        BlueprintTransferService.export(player, id);
        ticks(1);
        Path dir = mc.gameDirectory.toPath().resolve("blueprints");
        // The first file must parse and hold the same blocks as the stored structure.
        var file = assertInstanceOf(BlueprintFileCodec.ParseResult.Success.class,
                BlueprintFileCodec.parse(Files.readAllBytes(dir.resolve("T5 Export.blueprint"))));
        assertEquals(BlueprintDataStore.get(host.server).find(id).orElseThrow().blocks(), file.structure().blocks());
        assertTrue(Files.exists(dir.resolve("T5 Export (2).blueprint")));
        List<Component> chat = mc.gui.hud.getChat().messages();
        String line = chat.get(chat.size() - 1).getString();
        assertEquals("Exported to T5 Export (2).blueprint. [Open folder]", line);

        mc.gui.setScreen(new ChatScreen(""));
        // The count before the click lets the assertion look only at paths opened by this click.
        int opened = Util.openedPaths().size();
        // Height of the bottom chat line: the scaled window height minus the bottom margin and one
        // line height, plus 2 to land inside the line.
        int y = mc.getWindow().getGuiScaledHeight() - ChatComponent.BOTTOM_MARGIN - ChatComponent.LINE_HEIGHT + 2;
        // Two character widths before the end of the line falls inside "[Open folder]", whose
        // click must open the blueprints directory.
        assertTrue(mc.mousePress(ChatComponent.LEFT + Font.CHAR_WIDTH * (line.length() - 2), y, 0));
        assertEquals(List.of(dir), Util.openedPaths().subList(opened, Util.openedPaths().size()));
        // Closes the chat screen so the shared client starts the next test with no screen.
        mc.gui.setScreen(null);
    }

    @Test
    void theSnapshotAndBuildingChestRenderersExtractWhatTheyDraw() {
        join("T5Renderer", 5800);
        BlockPos pos = mc.player.blockPosition().offset(2, 0, 0);
        level.setBlock(pos, BlueprintContent.BUILDING_CHEST.get().defaultBlockState(), 3);
        // Builds the chest renderer from the provider that the registration event, posted on the
        // mod bus, hands out.
        var chest = (BuildingChestRenderer) host.modBus.post(new EntityRenderersEvent.RegisterRenderers())
                .getBlockEntityRenderers().get(BlueprintContent.BUILDING_CHEST_BLOCK_ENTITY.get()).create(new BlockEntityRendererProvider.Context());
        var chestState = chest.createRenderState();
        chest.extractRenderState((BuildingChestBlockEntity) level.getBlockEntity(pos), chestState, 1F);
        // The chest's texture is the mod's building_chest sprite through the chest sheet mapper.
        assertEquals(Sheets.CHEST_MAPPER.apply(Identifier.fromNamespaceAndPath("mod_blueprint", "building_chest")), chestState.sprite);

        BlueprintSnapshotEntity snapshot = new BlueprintSnapshotEntity(BlueprintContent.BLUEPRINT_SNAPSHOT_ENTITY.get(), mc.level);
        // Blocks at x 0 and 2 in a 3 x 2 x 1 snapshot; the three item entries have an empty stack
        // in the middle.
        snapshot.setSnapshot(List.of(new SnapshotBlockEntry(BlockPos.ZERO, STONE), new SnapshotBlockEntry(new BlockPos(2, 0, 0), DIRT)),
                List.of(new SnapshotItemEntry(0, 1, 0, new ItemStack(Items.STONE)), new SnapshotItemEntry(1, 1, 0, ItemStack.EMPTY),
                        new SnapshotItemEntry(2, 1, 0, new ItemStack(Items.DIRT))), 3, 2, 1);
        BlueprintSnapshotRenderState state = (BlueprintSnapshotRenderState) mc.getEntityRenderDispatcher()
                .getRenderer(snapshot).createRenderState(snapshot, 1F);
        assertEquals(List.of(STONE, DIRT), state.blocks.stream().map(block -> block.model().blockState()).toList());
        // The expected values are x 0 and 2 shifted by -1, which centres them on the 3-wide
        // snapshot: (3 - 1) / 2 = 1.
        assertEquals(List.of(-1.0, 1.0), state.blocks.stream().map(BlueprintSnapshotRenderState.RenderedBlock::x).toList());
        // An empty stack (an unknown item id) must not hide the items after it.
        assertEquals(List.of(Items.STONE, Items.DIRT), state.items.stream().map(item -> item.model().stack().getItem()).toList());
    }

    @Test
    void bWithTheAxeSavesTheSelectedRegion() {
        ServerPlayer player = join("T5Capturer", 5900);
        player.getInventory().setItem(0, new ItemStack(BlueprintContent.BLUEPRINT_AXE.get()));
        BlockPos first = player.blockPosition().offset(3, 0, 3);
        level.setBlock(first, STONE, 3);
        level.setBlock(first.offset(1, 0, 0), DIRT, 3);
        // Two uses with the axe set corners one block apart on x; the key then saves them.
        use(player, first);
        use(player, first.offset(1, 0, 0));
        ticks(1);
        press(B);
        ticks(3);
        // The saved item lands in slot 1, next to the axe in slot 0.
        UUID id = BlueprintItemFactory.blueprintId(player.getInventory().getItem(1)).orElseThrow();
        assertEquals(List.of(new BlueprintBlock(BlockPos.ZERO, STONE), new BlueprintBlock(new BlockPos(1, 0, 0), DIRT)),
                BlueprintDataStore.get(host.server).find(id).orElseThrow().blocks());
        // The 2 x 1 x 1 size and the count of 2 come from the stone and dirt pair.
        assertTrue(said(player).contains("Blueprint saved: 2 x 1 x 1, 2 blocks."), said(player).toString());
    }

    /**
     * Joins through the client, then moves the player z blocks from where it joined; the tick
     * sends the move to the client.
     */
    private ServerPlayer join(String name, int z) {
        ServerPlayer player = host.joinClient(name);
        BlockPos at = player.blockPosition().offset(0, 0, z);
        player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, Set.of(), 0F, 0F, false);
        ticks(1);
        return player;
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            host.tick();
        }
    }

    /**
     * A press and release followed by a tick, so the client handles the key before the next step.
     */
    private void press(int key) {
        mc.pressKey(key);
        mc.releaseKey(key);
        ticks(1);
    }

    /** A use on a block: the client lets it through, then the server does it. */
    private void use(ServerPlayer player, BlockPos pos) {
        // The hit aims at the top face of the block, as a look from above would.
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
        // Setting hitResult makes the client's use target this block; it is cleared afterwards so
        // later useKey calls are not aimed at it.
        mc.hitResult = hit;
        assertTrue(mc.useKey(MAIN_HAND));
        player.useItemOn(MAIN_HAND, hit);
        mc.hitResult = null;
    }

    /** A master table next to the player with radii 12/20/12, opened, after its opening animation. */
    private Screen openMaster(ServerPlayer player) throws InterruptedException {
        BlockPos pos = player.blockPosition().offset(2, 0, 0);
        level.setBlock(pos, BlueprintContent.MASTER_CONSTRUCTION_TABLE.get().defaultBlockState(), 3);
        ((MasterConstructionTableBlockEntity) level.getBlockEntity(pos)).setRegion(12, 20, 12);
        use(player, pos);
        ticks(2);
        Screen screen = assertInstanceOf(MasterConstructionTableScreen.class, mc.gui.screen());
        // The wait outlasts the opening animation; a rendered frame and a tick follow before the
        // screen is handed back for clicks.
        Thread.sleep(1300);
        mc.renderFrame(0, 0);
        ticks(1);
        return screen;
    }

    private UUID blueprint(ServerPlayer owner, String name) {
        WorkspaceSize size = new WorkspaceSize(2, 1, 1);
        // Creates the blueprint record with a workspace allocated for a 2 x 1 x 1 size, then
        // stores its structure under the same id: stone at the origin and dirt one block along x.
        UUID id = BlueprintStore.get(host.server).create(owner.getUUID(), name,
                WorkspaceSessionStore.get(host.server).allocate(size)).id();
        BlueprintDataStore.get(host.server).put(new BlueprintStructure(id, size, List.of(
                new BlueprintBlock(BlockPos.ZERO, STONE), new BlueprintBlock(new BlockPos(1, 0, 0), DIRT))));
        return id;
    }

    private static ItemStack book(ItemStack... contents) {
        ItemStack book = new ItemStack(BlueprintContent.BLUEPRINT_BOOK.get());
        // The book gets its id before its contents are set.
        BlueprintBookService.ensureId(book);
        // All SLOT_COUNT slots start empty and the given stacks fill them from index 0, so
        // book(item) puts item in the first slot and book() makes an empty book.
        NonNullList<ItemStack> slots = NonNullList.withSize(BlueprintBookService.SLOT_COUNT, ItemStack.EMPTY);
        for (int i = 0; i < contents.length; i++) {
            slots.set(i, contents[i]);
        }
        BlueprintBookService.setContents(book, slots);
        return book;
    }

    private ProjectionInstance projectionOf(UUID blueprintId) {
        return ProjectionStore.get(host.server).active().stream()
                .filter(projection -> projection.blueprintId().equals(blueprintId)).findFirst().orElseThrow();
    }

    private ProjectionAnchorEntity previewAnchor() {
        // Only the client-only preview anchor counts; placed anchors are skipped, and the call
        // throws when no preview is shown.
        return mc.level.entitiesById().stream().filter(entity -> entity instanceof ProjectionAnchorEntity anchor
                && anchor.isClientPreviewAnchor()).map(ProjectionAnchorEntity.class::cast).findFirst().orElseThrow();
    }

    private static AbstractWidget widget(Screen screen, String key) {
        // Matching is by translated label; a key without a translation matches its own text.
        String label = Component.translatable(key).getString();
        return screen.children().stream().filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    private static List<EditBox> boxes(Screen screen) {
        return screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
    }

    private static List<String> values(Screen screen) {
        return boxes(screen).stream().map(EditBox::getValue).toList();
    }

    private void type(EditBox box, String text) {
        // Focuses the box, then presses key 259 twice before typing; callers' boxes start with
        // two-character values and are expected to read exactly the typed text afterwards.
        assertTrue(mc.clickWidget(box));
        mc.pressKey(259);
        mc.pressKey(259);
        mc.typeText(text);
    }

    private List<String> seen() {
        // Renders one frame and returns every string drawn during it.
        return mc.renderFrame(0, 0).drawnTexts();
    }

    private List<UUID> carried() {
        // Empty when the cursor holds nothing with a blueprint id, otherwise that one id.
        return BlueprintItemFactory.blueprintId(mc.player.containerMenu.getCarried()).stream().toList();
    }

    private static List<String> said(ServerPlayer player) {
        return player.receivedMessages().stream().map(Component::getString).toList();
    }
}
