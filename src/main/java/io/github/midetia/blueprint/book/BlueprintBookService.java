/*
 * Manages blueprint books. Each book item carries a random UUID component and a nine-slot
 * container component that holds blueprint items. ensureId assigns both lazily. contents and
 * setContents convert between that component and a mutable slot list. The lookup methods scan a
 * player's hands and inventory for a book with a given id, or for the first book of any id.
 * Because the list from contents is detached from the stack, callers edit that list and then write
 * it back with setContents.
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

/**
 * 维护蓝图书身份和背包中的保存位。
 */
public final class BlueprintBookService {
    /**
     * Fixed container size; contents always returns exactly this many slots, padding unused ones
     * with empty stacks.
     */
    public static final int SLOT_COUNT = 9;

    private BlueprintBookService() {
    }

    /**
     * 确保蓝图书包含稳定身份和固定容器。
     */
    public static UUID ensureId(ItemStack stack) {
        // An existing reference wins, so repeated calls return the same id. The container check
        // runs only when a new id is assigned, and a container that is already present is left
        // untouched.
        BlueprintBookReference reference = stack.get(BlueprintContent.BLUEPRINT_BOOK_REFERENCE.get());
        if (reference != null) {
            return reference.bookId();
        }
        UUID id = UUID.randomUUID();
        stack.set(BlueprintContent.BLUEPRINT_BOOK_REFERENCE.get(), new BlueprintBookReference(id));
        if (!stack.has(DataComponents.CONTAINER)) {
            stack.set(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        }
        return id;
    }

    public static Optional<UUID> bookId(ItemStack stack) {
        // Returns empty both for items that are not blueprint books and for books that have never
        // been given an id.
        if (!stack.is(BlueprintContent.BLUEPRINT_BOOK.get())) {
            return Optional.empty();
        }
        return Optional.ofNullable(stack.get(BlueprintContent.BLUEPRINT_BOOK_REFERENCE.get())).map(BlueprintBookReference::bookId);
    }

    public static NonNullList<ItemStack> contents(ItemStack book) {
        // Stored items are copied into a fresh list of SLOT_COUNT slots, then each stack is copied
        // again. Changing the returned stacks therefore does not alter the book until setContents
        // is called.
        NonNullList<ItemStack> slots = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        ItemContainerContents stored = book.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        stored.copyInto(slots);
        for (int i = 0; i < slots.size(); i++) {
            slots.set(i, slots.get(i).copy());
        }
        return slots;
    }

    public static void setContents(ItemStack book, NonNullList<ItemStack> slots) {
        book.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(slots));
    }

    public static boolean contains(ItemStack book, UUID blueprintId) {
        // Builds a full copied slot list on every call and matches by blueprint id in any slot.
        return contents(book).stream()
                .anyMatch(stack -> BlueprintItemFactory.blueprintId(stack).filter(blueprintId::equals).isPresent());
    }

    public static Optional<ItemStack> findBook(Player player, UUID bookId) {
        // Search order is main hand, off hand, then inventory slots by index, and the first match
        // wins. A held book with the id is returned even if another stack with the same id sits
        // elsewhere.
        ItemStack main = player.getMainHandItem();
        if (bookId(main).filter(bookId::equals).isPresent()) {
            return Optional.of(main);
        }
        ItemStack off = player.getOffhandItem();
        if (bookId(off).filter(bookId::equals).isPresent()) {
            return Optional.of(off);
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (bookId(candidate).filter(bookId::equals).isPresent()) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    public static List<ItemStack> books(Player player) {
        List<ItemStack> books = new ArrayList<>();
        // Returns the live inventory stacks, not copies, in slot order. Only the list itself is
        // unmodifiable.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (candidate.is(BlueprintContent.BLUEPRINT_BOOK.get())) {
                books.add(candidate);
            }
        }
        return List.copyOf(books);
    }

    public static Optional<ItemStack> activeBook(Player player) {
        // Unlike findBook, any blueprint book matches regardless of id. A player carrying two
        // books gets the held one, or otherwise the one in the lowest-index inventory slot.
        if (player.getMainHandItem().is(BlueprintContent.BLUEPRINT_BOOK.get())) {
            return Optional.of(player.getMainHandItem());
        }
        if (player.getOffhandItem().is(BlueprintContent.BLUEPRINT_BOOK.get())) {
            return Optional.of(player.getOffhandItem());
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (candidate.is(BlueprintContent.BLUEPRINT_BOOK.get())) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    public static boolean heldBookContains(ServerPlayer player, UUID bookId, UUID blueprintId) {
        // Only the two hands are checked, not the inventory, and the book id and the blueprint
        // must both match on the same stack.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (bookId(stack).filter(bookId::equals).isPresent() && contains(stack, blueprintId)) {
                return true;
            }
        }
        return false;
    }
}
