/*
 * Builds and sends the contents view of a blueprint book, and swaps a blueprint item between a
 * book slot and the player's cursor. open needs the book to be held in a hand. For each slot it
 * resolves the stored blueprint id against both the metadata store and the structure store, and
 * sends a capped snapshot of blocks and entities. swapSlot checks the slot index, the book, the
 * carried stack and the stored stack before it writes the book and the cursor back together.
 */
package io.github.midetia.blueprint.book;

import io.github.midetia.blueprint.construction.BlueprintBuildPlan;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.fabric.network.FabricProjectionNetworking;
import io.github.midetia.blueprint.fabric.network.book.FabricBlueprintBookContentsPayload;
import io.github.midetia.blueprint.fabric.network.book.FabricBlueprintBookSlotPayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableDetailPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public final class FabricBlueprintBookNetworkService {
    private FabricBlueprintBookNetworkService() {
    }

    /**
     * findBook alone would also accept a book anywhere in the inventory, so the isHeld check
     * limits opening to a book in either hand; otherwise nothing is sent.
     */
    public static void open(ServerPlayer player, UUID bookId) {
        Optional<ItemStack> book = FabricBlueprintBookService.findBook(player, bookId);
        if (book.isEmpty() || !isHeld(player, bookId)) {
            return;
        }

        MinecraftServer server = player.level().getServer();
        List<FabricBlueprintBookContentsPayload.Entry> entries = new ArrayList<>();
        // 书本槽位只提供 blueprint_id；名称和结构从蓝图存储中读取。
        for (int slot = 0; slot < FabricBlueprintBookService.SLOT_COUNT; slot++) {
            // contents returns copies, so reading a slot here never changes the book; a slot whose
            // stack yields no blueprint id is skipped.
            Optional<UUID> blueprintId = BlueprintItemFactory.blueprintId(FabricBlueprintBookService.contents(book.get()).get(slot));
            if (blueprintId.isEmpty()) {
                continue;
            }
            Optional<BlueprintMetadata> metadata = BlueprintStore.get(server).find(blueprintId.get());
            Optional<BlueprintStructure> structure = BlueprintDataStore.get(server).find(blueprintId.get());
            // A blueprint needs both its name (metadata) and its structure to be shown; if either
            // store lacks it the slot is left out, and the client tells slots apart by the slot
            // index carried in each entry.
            if (metadata.isEmpty() || structure.isEmpty()) {
                continue;
            }

            // One flag is shared by the block and entity loops, so hitting either cap marks the
            // entry as truncated.
            boolean truncated = false;
            List<FabricMasterTableDetailPayload.SnapshotBlock> blocks = new ArrayList<>();
            for (BlueprintBlock block : structure.get().blocks()) {
                // Air is skipped before the cap check, so it never counts toward the 768 limit.
                if (block.state().isAir()) {
                    continue;
                }
                // The cap is checked before adding, so exactly 768 non-air blocks is not
                // truncated; with 1000, the first 768 are kept and the 769th sets the flag and
                // stops the loop.
                if (blocks.size() >= 768) {
                    truncated = true;
                    break;
                }
                BlockPos pos = block.relativePosition();
                // The position is packed into one value by SnapshotBlock.pack, and the state is
                // sent as its numeric id from Block.getId.
                blocks.add(new FabricMasterTableDetailPayload.SnapshotBlock(
                        FabricMasterTableDetailPayload.SnapshotBlock.pack(pos.getX(), pos.getY(), pos.getZ()),
                        Block.getId(block.state())
                ));
            }

            List<FabricMasterTableDetailPayload.SnapshotEntity> entities = new ArrayList<>();
            for (BlueprintEntity entity : structure.get().entities()) {
                // Entities whose material is AIR add nothing and do not count toward 64, but once
                // 64 are kept, any further entity sets the flag, even one that would have been
                // skipped.
                if (entities.size() >= 64) {
                    truncated = true;
                    break;
                }
                Item material = BlueprintBuildPlan.entityMaterial(entity);
                if (material == Items.AIR) {
                    continue;
                }
                // Each entity is sent as the registry key of its material item plus its position
                // narrowed to float.
                entities.add(new FabricMasterTableDetailPayload.SnapshotEntity(
                        BuiltInRegistries.ITEM.getKey(material),
                        (float) entity.x(),
                        (float) entity.y(),
                        (float) entity.z()
                ));
            }

            WorkspaceSize size = structure.get().size();
            entries.add(new FabricBlueprintBookContentsPayload.Entry(
                    slot,
                    blueprintId.get(),
                    metadata.get().name(),
                    size.width(),
                    size.height(),
                    size.length(),
                    blocks,
                    entities,
                    truncated
            ));
        }
        // The payload is sent even when no slot produced an entry, so the client still gets the
        // book id with an empty list.
        FabricProjectionNetworking.send(player, new FabricBlueprintBookContentsPayload(bookId, entries));
    }

    /**
     * True when the main-hand or offhand stack is a blueprint book carrying this id.
     */
    private static boolean isHeld(ServerPlayer player, UUID bookId) {
        return FabricBlueprintBookService.bookId(player.getMainHandItem()).filter(bookId::equals).isPresent()
                || FabricBlueprintBookService.bookId(player.getOffhandItem()).filter(bookId::equals).isPresent();
    }

    /**
     * Valid slots are 0 to SLOT_COUNT - 1; unlike open, the book only has to be somewhere on the
     * player, not in a hand.
     */
    public static void swapSlot(ServerPlayer player, FabricBlueprintBookSlotPayload payload) {
        if (payload.slot() < 0 || payload.slot() >= FabricBlueprintBookService.SLOT_COUNT) {
            return;
        }
        Optional<ItemStack> book = FabricBlueprintBookService.findBook(player, payload.bookId());
        if (book.isEmpty()) {
            return;
        }
        // In creative mode the carried item is rebuilt from the blueprint id in the payload
        // instead of being read from the server cursor; in survival it is a copy of the
        // server-side cursor.
        ItemStack carried = player.gameMode.isCreative()
                ? creativeCarried(player, payload)
                : player.containerMenu.getCarried().copy();
        // creativeCarried returns null when the requested blueprint is missing from either store,
        // and the swap is dropped.
        if (carried == null) {
            return;
        }
        // The cursor must be empty or a blueprint item, so no other item can be put into the book.
        if (!carried.isEmpty() && BlueprintItemFactory.blueprintId(carried).isEmpty()) {
            return;
        }

        NonNullList<ItemStack> contents = FabricBlueprintBookService.contents(book.get());
        ItemStack stored = contents.get(payload.slot());
        // A slot already holding a non-blueprint stack is left untouched and is not swapped out.
        if (!stored.isEmpty() && BlueprintItemFactory.blueprintId(stored).isEmpty()) {
            return;
        }
        // 两边都在服务端读取并完整校验后，才一次性写回容器和悬浮槽位。
        contents.set(payload.slot(), carried.copy());
        player.containerMenu.setCarried(stored.copy());
        // contents gave a detached list, so the new slot value reaches the book only through this
        // write-back into its container component.
        FabricBlueprintBookService.setContents(book.get(), contents);
        player.getInventory().setChanged();
        // Resends the whole menu, including the cursor, so the client sees the swapped stacks.
        player.containerMenu.broadcastFullState();
    }

    /**
     * EMPTY_BLUEPRINT_ID means an empty cursor. Otherwise the id must exist in both the metadata
     * and the structure stores, or null is returned; a match gives a fresh blueprint item named
     * from its metadata.
     */
    private static ItemStack creativeCarried(ServerPlayer player, FabricBlueprintBookSlotPayload payload) {
        if (payload.carriedBlueprintId().equals(FabricBlueprintBookSlotPayload.EMPTY_BLUEPRINT_ID)) {
            return ItemStack.EMPTY;
        }
        Optional<BlueprintMetadata> metadata = BlueprintStore.get(player.level().getServer()).find(payload.carriedBlueprintId());
        if (metadata.isEmpty()
                || BlueprintDataStore.get(player.level().getServer()).find(payload.carriedBlueprintId()).isEmpty()) {
            return null;
        }
        return BlueprintItemFactory.create(metadata.get().id(), metadata.get().name());
    }
}
