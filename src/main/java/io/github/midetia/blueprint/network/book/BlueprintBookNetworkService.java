/*
 * Runs the server side of the blueprint book: it builds the contents payload from the stacks
 * stored in the book and swaps stacks between the cursor and a book slot. The contents method
 * resolves each slot's blueprint id in both BlueprintStore (metadata) and BlueprintDataStore
 * (structure), then snapshots blocks and entities under fixed caps. The swapSlot method validates
 * the request, exchanges the carried and stored stacks, and writes the list back to the book. It
 * then resyncs the menu and replies with a BlueprintBookSlotResultPayload.
 */
package io.github.midetia.blueprint.network.book;

import io.github.midetia.blueprint.book.BlueprintBookService;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchDetailService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BlueprintBookNetworkService {
    /**
     * Counts only non-air blocks, because air is skipped before the cap check.
     */
    private static final int MAX_BLOCKS_PER_ENTRY = 768;
    private static final int MAX_ENTITIES_PER_ENTRY = 64;

    private BlueprintBookNetworkService() {
    }

    public static void open(ServerPlayer player, ItemStack book) {
        // Any stack that is not a blueprint book sends nothing.
        if (!book.is(BlueprintContent.BLUEPRINT_BOOK.get())) return;
        PacketDistributor.sendToPlayer(player, contents(player, book));
    }

    public static BlueprintBookContentsPayload contents(ServerPlayer player, ItemStack book) {
        MinecraftServer server = player.level().getServer();
        // The id is obtained through ensureId before any slot is read, so the payload always names
        // the book.
        UUID bookId = BlueprintBookService.ensureId(book);
        List<BlueprintBookContentsPayload.Entry> entries = new ArrayList<>();
        NonNullList<ItemStack> slots = BlueprintBookService.contents(book);
        for (int slot = 0; slot < slots.size(); slot++) {
            Optional<UUID> blueprintId = BlueprintItemFactory.blueprintId(slots.get(slot));
            if (blueprintId.isEmpty()) continue;
            Optional<BlueprintMetadata> metadata = BlueprintStore.get(server).find(blueprintId.get());
            Optional<BlueprintStructure> structure = BlueprintDataStore.get(server).find(blueprintId.get());
            // A blueprint that only one store knows gets no entry. So entries can be fewer than
            // filled slots, and their slot numbers can have gaps.
            if (metadata.isEmpty() || structure.isEmpty()) continue;

            List<WorkbenchBlueprintDetailPayload.SnapshotBlock> blocks = new ArrayList<>();
            boolean truncated = false;
            for (var block : structure.get().blocks()) {
                if (block.state().isAir()) continue;
                // The check runs before adding, so exactly 768 blocks are kept. For example, 800
                // non-air blocks keep the first 768 and set truncated. Exactly 768 keeps all of
                // them and leaves truncated false.
                if (blocks.size() >= MAX_BLOCKS_PER_ENTRY) {
                    truncated = true;
                    break;
                }
                var pos = block.relativePosition();
                blocks.add(new WorkbenchBlueprintDetailPayload.SnapshotBlock(
                        WorkbenchBlueprintDetailPayload.SnapshotBlock.pack(pos.getX(), pos.getY(), pos.getZ()),
                        Block.getId(block.state())
                ));
            }
            var size = structure.get().size();
            List<WorkbenchBlueprintDetailPayload.SnapshotEntity> entities = WorkbenchDetailService.snapshotEntities(structure.get()).stream()
                    .limit(MAX_ENTITIES_PER_ENTRY)
                    .toList();
            // This compares the structure's own entity count, not the size of the snapshot list.
            // It sets truncated whenever the structure holds more than 64 entities.
            truncated |= structure.get().entities().size() > MAX_ENTITIES_PER_ENTRY;
            entries.add(new BlueprintBookContentsPayload.Entry(
                    slot,
                    blueprintId.get(),
                    metadata.get().name(),
                    size.width(),
                    size.height(),
                    size.length(),
                    List.copyOf(blocks),
                    entities,
                    truncated
            ));
        }
        return new BlueprintBookContentsPayload(bookId, List.copyOf(entries));
    }

    /**
     * Swaps the cursor stack with one book slot and returns silently at the first failed check.
     * Nothing is changed until every check has passed.
     */
    public static void swapSlot(ServerPlayer player, BlueprintBookSlotPayload payload) {
        if (payload.slot() < 0 || payload.slot() >= BlueprintBookService.SLOT_COUNT) return;
        // The swap only runs when no other container menu is open, because the carried stack is
        // read from and written to containerMenu.
        if (player.containerMenu != player.inventoryMenu) return;
        Optional<ItemStack> book = BlueprintBookService.findBook(player, payload.bookId());
        if (book.isEmpty()) return;
        // In creative mode the carried stack is rebuilt from the id the client sent. Otherwise the
        // server's own cursor stack is copied.
        ItemStack carried = player.gameMode.getGameModeForPlayer() == GameType.CREATIVE
                ? creativeCarried(player, payload)
                : player.containerMenu.getCarried().copy();
        // A null here means creativeCarried could not resolve the id, so the swap is dropped.
        if (carried == null) return;
        // Only an empty cursor or a blueprint item may go into the book.
        if (!carried.isEmpty() && BlueprintItemFactory.blueprintId(carried).isEmpty()) return;
        NonNullList<ItemStack> contents = BlueprintBookService.contents(book.get());
        ItemStack stored = contents.get(payload.slot());
        // A stored stack that is not a blueprint is never handed back to the cursor.
        if (!stored.isEmpty() && BlueprintItemFactory.blueprintId(stored).isEmpty()) return;
        contents.set(payload.slot(), carried.copy());
        player.containerMenu.setCarried(stored.copy());
        // The edited list is written back to the book after the cursor has been set.
        BlueprintBookService.setContents(book.get(), contents);
        player.getInventory().setChanged();
        // The full menu state is pushed first, then the result payload tells the client which
        // stack came out of the slot.
        player.containerMenu.broadcastFullState();
        PacketDistributor.sendToPlayer(player, new BlueprintBookSlotResultPayload(payload.bookId(), payload.slot(), stored.copy()));
    }

    // In creative mode the carried stack is rebuilt from the blueprint id sent by the client;
    // returns null when that id is not known to both stores.
    private static ItemStack creativeCarried(ServerPlayer player, BlueprintBookSlotPayload payload) {
        // The EMPTY_BLUEPRINT_ID sentinel stands for an empty cursor and yields an empty stack
        // without a store lookup.
        if (payload.carriedBlueprintId().equals(BlueprintBookSlotPayload.EMPTY_BLUEPRINT_ID)) {
            return ItemStack.EMPTY;
        }
        Optional<BlueprintMetadata> metadata = BlueprintStore.get(player.level().getServer())
                .find(payload.carriedBlueprintId());
        if (metadata.isEmpty()
                || BlueprintDataStore.get(player.level().getServer()).find(payload.carriedBlueprintId()).isEmpty()) {
            return null;
        }
        return BlueprintItemFactory.create(metadata.get().id(), metadata.get().name());
    }
}
