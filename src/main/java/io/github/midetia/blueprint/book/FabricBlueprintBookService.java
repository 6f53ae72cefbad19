/*
 * Reads and writes blueprint book stacks. A book is identified by an id component and holds a
 * nine-slot container. ensureId gives a stack a random id once and makes sure a container exists.
 * contents and setContents form a read-modify-write pair, because contents hands out copies.
 * findBook and heldBookContains locate a book on a player by id.
 */
package io.github.midetia.blueprint.book;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.component.BlueprintBookReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

public final class FabricBlueprintBookService {
    /**
     * contents always builds a list of exactly this many slots.
     */
    public static final int SLOT_COUNT = 9;

    private FabricBlueprintBookService() {
    }

    /**
     * Repeat calls return the same id; when a new id is made, an existing container is kept and
     * only a missing one is set to empty. The item type is not checked here.
     */
    public static UUID ensureId(ItemStack stack) {
        BlueprintBookReference existing = stack.get(BlueprintContent.BLUEPRINT_BOOK_REFERENCE);
        if (existing != null) {
            return existing.bookId();
        }
        UUID id = UUID.randomUUID();
        stack.set(BlueprintContent.BLUEPRINT_BOOK_REFERENCE, new BlueprintBookReference(id));
        if (!stack.has(DataComponents.CONTAINER)) {
            stack.set(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        }
        return id;
    }

    /**
     * Both the book item and its reference component are required; a book stack with no id yields
     * empty.
     */
    public static Optional<UUID> bookId(ItemStack stack) {
        if (!stack.is(BlueprintContent.BLUEPRINT_BOOK)) {
            return Optional.empty();
        }
        return Optional.ofNullable(stack.get(BlueprintContent.BLUEPRINT_BOOK_REFERENCE))
                .map(BlueprintBookReference::bookId);
    }

    public static NonNullList<ItemStack> contents(ItemStack book) {
        NonNullList<ItemStack> slots = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        // A book without a container component reads as nine empty stacks.
        book.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(slots);
        for (int i = 0; i < slots.size(); i++) {
            // 返回独立副本，调用方修改槽位时不会改到书本组件里的物品。
            slots.set(i, slots.get(i).copy());
        }
        return slots;
    }

    /**
     * Replaces the whole container, so callers pass the full list they got from contents after
     * changing it.
     */
    public static void setContents(ItemStack book, NonNullList<ItemStack> slots) {
        book.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(slots));
    }

    /**
     * True if any slot holds a blueprint item with this id; more than one such slot makes no
     * difference.
     */
    public static boolean contains(ItemStack book, UUID blueprintId) {
        return contents(book).stream()
                .anyMatch(stack -> BlueprintItemFactory.blueprintId(stack).filter(blueprintId::equals).isPresent());
    }

    /**
     * Returns the live stack, so a setContents call on the result changes the player's actual
     * item. The hands are searched first, then inventory slots by index, and the first match wins.
     */
    public static Optional<ItemStack> findBook(Player player, UUID bookId) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (bookId(held).filter(bookId::equals).isPresent()) {
                return Optional.of(held);
            }
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack candidate = player.getInventory().getItem(i);
            if (bookId(candidate).filter(bookId::equals).isPresent()) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * Collects every blueprint book in the inventory, with or without an id, as an unmodifiable
     * list of the live stacks.
     */
    public static List<ItemStack> books(Player player) {
        List<ItemStack> books = new ArrayList<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack candidate = player.getInventory().getItem(i);
            if (candidate.is(BlueprintContent.BLUEPRINT_BOOK)) {
                books.add(candidate);
            }
        }
        return List.copyOf(books);
    }

    /**
     * Looks only at the two hands; a matching book elsewhere in the inventory gives false.
     */
    public static boolean heldBookContains(ServerPlayer player, UUID bookId, UUID blueprintId) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (bookId(held).filter(bookId::equals).isPresent() && contains(held, blueprintId)) {
                return true;
            }
        }
        return false;
    }
}
