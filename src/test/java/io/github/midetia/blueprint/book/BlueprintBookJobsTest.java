/*
 * Drives the blueprint book through the server as a client would. The player uses the book, then
 * sends slot, preview and projection payloads through NetworkRegistry.sendToServer. The assertions
 * read back the payloads and chat messages the player received, plus the book's stored contents
 * and the projection store. Each test joins its own named player at its own x coordinate and
 * removes it at the end. Blueprints are created directly in the stores as two stone blocks side by
 * side.
 */
package io.github.midetia.blueprint.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.midetia.blueprint.RunningHost;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.*;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.example.BlueprintHost;
import io.github.midetia.blueprint.network.book.*;
import io.github.midetia.blueprint.network.projection.ProjectionSyncStartPayload;

import java.util.*;

import net.minecraft.core.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.*;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class BlueprintBookJobsTest {
    /**
     * The host is shared across the run, so blueprints and projections made here stay in its
     * stores for later tests.
     */
    private final BlueprintHost host = RunningHost.get();

    @Test
    void usingTheBookShowsItsContentsAndBlueprintsMoveInAndOut() {
        ServerPlayer player = player("T4BookReader", 4000);
        UUID blueprint = blueprint(host.server, player, "Hut");
        player.getInventory().setItem(0, new ItemStack(BlueprintContent.BLUEPRINT_BOOK.get()));
        player.getInventory().setItem(1, BlueprintItemFactory.create(blueprint, "Hut"));

        // Using the book from the main hand sends a contents payload; the book id used by later
        // swaps is read back from it.
        player.useItem(InteractionHand.MAIN_HAND);
        UUID book = last(player, BlueprintBookContentsPayload.class).bookId();
        // A new book lists no entries.
        assertEquals(List.of(), last(player, BlueprintBookContentsPayload.class).entries());

        player.inventoryMenu.clicked(28, 0, ClickType.PICKUP, player); // picks up the blueprint in hotbar slot 1
        // Swapping into book slot 3 moves the carried blueprint into the book, leaving the cursor
        // empty both on the server and in the result payload.
        swap(player, book, 3);
        assertTrue(player.inventoryMenu.getCarried().isEmpty());
        assertTrue(last(player, BlueprintBookSlotResultPayload.class).carried().isEmpty());

        // A second use resends the contents, now including the stored entry.
        player.useItem(InteractionHand.MAIN_HAND);
        BlueprintBookContentsPayload.Entry entry = last(player, BlueprintBookContentsPayload.class).entries().get(0);
        // The entry reports slot 3, the id, the name and width 2, which is the x span of the
        // two-stone structure.
        assertEquals(List.of(3, blueprint, "Hut", 2), List.of(entry.slot(), entry.blueprintId(), entry.name(), entry.width()));

        // The same swap on a filled slot reverses it: the blueprint returns to the cursor and
        // every book slot is empty again.
        swap(player, book, 3);
        assertEquals(blueprint, BlueprintItemFactory.blueprintId(player.inventoryMenu.getCarried()).orElseThrow());
        assertTrue(BlueprintBookService.contents(player.getMainHandItem()).stream().allMatch(ItemStack::isEmpty));

        // Only blueprints go in: a carried stone stays carried and the book stays empty.
        player.inventoryMenu.setCarried(new ItemStack(Items.STONE, 5));
        // Book slot 0 is empty, so a stone wrongly accepted there would show up in the contents.
        swap(player, book, 0);
        // A count of 5 shows the whole stack stayed on the cursor.
        assertEquals(5, player.inventoryMenu.getCarried().getCount());
        assertTrue(BlueprintBookService.contents(player.getMainHandItem()).stream().allMatch(ItemStack::isEmpty));
        // Leaving removes the player from the shared server before the next test.
        host.server.getPlayerList().leave(player);
    }

    @Test
    void theBookPreviewsAndProjectsOnlyTheBlueprintsItHolds() {
        ServerPlayer player = player("T4BookProjector", 4050);
        UUID held = blueprint(host.server, player, "Wall");
        UUID other = blueprint(host.server, player, "Gate");
        // Here the book is built directly: ensureId gives it an id, and setContents stores a slot
        // list holding the Wall blueprint in slot 0 only.
        ItemStack bookStack = new ItemStack(BlueprintContent.BLUEPRINT_BOOK.get());
        UUID book = BlueprintBookService.ensureId(bookStack);
        NonNullList<ItemStack> slots = NonNullList.withSize(BlueprintBookService.SLOT_COUNT, ItemStack.EMPTY);
        slots.set(0, BlueprintItemFactory.create(held, "Wall"));
        BlueprintBookService.setContents(bookStack, slots);
        player.getInventory().setItem(0, bookStack);

        // Gate belongs to the player but is not in the book, so both the preview request and the
        // confirm must do nothing: no sync start and no active projection of it.
        NetworkRegistry.sendToServer(player, new RequestBookProjectionPayload(book, other));
        NetworkRegistry.sendToServer(player, new ConfirmBookProjectionPayload(book, other, false, ProjectionTransform.IDENTITY, 5));
        assertEquals(List.of(), payloads(player, ProjectionSyncStartPayload.class));
        assertTrue(ProjectionStore.get(host.server).active().stream().noneMatch(p -> p.blueprintId().equals(other)));

        NetworkRegistry.sendToServer(player, new RequestBookProjectionPayload(book, held));
        // Asking for the held blueprint starts a projection sync for it.
        assertEquals(held, last(player, ProjectionSyncStartPayload.class).blueprintId());

        // After confirming, the store must hold exactly one active projection of the held
        // blueprint, at the asserted anchor.
        NetworkRegistry.sendToServer(player, new ConfirmBookProjectionPayload(book, held, false, ProjectionTransform.IDENTITY, 5));
        assertEquals(List.of(new BlockPos(4050, 101, 5)), ProjectionStore.get(host.server).active().stream()
                .filter(p -> p.blueprintId().equals(held)).map(p -> p.anchor()).toList());
        assertTrue(said(player).contains("Projection placed."));
        host.server.getPlayerList().leave(player);
    }

    private ServerPlayer player(String name, int x) {
        ServerPlayer player = host.server.getPlayerList().join(name);
        // Places the player at the centre of block column x, at y 100 and z 0 in the overworld;
        // the distinct x values keep the two tests' players apart.
        player.teleportTo(host.server.overworld(), x + 0.5, 100, 0.5, Set.of(), 0, 0, false);
        return player;
    }

    /** A stored blueprint of two stones side by side. */
    private static UUID blueprint(MinecraftServer server, ServerPlayer owner, String name) {
        // WorkspaceSize takes spans in x, z, y order, as SelectionBounds.size builds it, so this
        // is 2 wide, 1 deep and 1 tall, matching the two blocks below and the width 2 seen in the
        // book entry.
        WorkspaceSize size = new WorkspaceSize(2, 1, 1);
        // A workspace session is allocated for the size and the blueprint record is created with
        // it; the record's id keys the structure saved next.
        UUID id = BlueprintStore.get(server).create(owner.getUUID(), name, WorkspaceSessionStore.get(server).allocate(size)).id();
        BlueprintDataStore.get(server).put(new BlueprintStructure(id, size, List.of(new BlueprintBlock(BlockPos.ZERO,
                Blocks.STONE.defaultBlockState()), new BlueprintBlock(new BlockPos(1, 0, 0), Blocks.STONE.defaultBlockState()))));
        return id;
    }

    /** The inventory overlay's click on a book slot: the carried stack and the slot's content change places. */
    private static void swap(ServerPlayer player, UUID book, int slot) {
        NetworkRegistry.sendToServer(player, new BlueprintBookSlotPayload(book, slot, BlueprintBookSlotPayload.EMPTY_BLUEPRINT_ID));
    }

    private static List<String> said(ServerPlayer player) {
        return player.receivedMessages().stream().map(m -> m.getString()).toList();
    }

    private static <T> List<T> payloads(ServerPlayer player, Class<T> type) {
        // Collects the payloads the server sent on the player's connection, in order, keeping only
        // the given type.
        return player.connection.receivedPayloads().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static <T> T last(ServerPlayer player, Class<T> type) {
        List<T> found = payloads(player, type);
        // When none was sent, this fails with the type's simple name as the message instead of an
        // index error.
        assertTrue(!found.isEmpty(), type.getSimpleName());
        return found.get(found.size() - 1);
    }
}
