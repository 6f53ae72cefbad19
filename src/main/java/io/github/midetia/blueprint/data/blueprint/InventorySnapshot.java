/*
 * Records a player's inventory as slot-index and stack pairs for its non-empty slots, serializes
 * that list through a codec, and writes it back onto an inventory. capture and restoreTo each copy
 * every stack, so neither side later changes the other's ItemStack objects.
 */
package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * A copy of a player's inventory: every non-empty slot with its index.
 */
public record InventorySnapshot(List<Entry> entries) {
    public static final Codec<InventorySnapshot> CODEC = Entry.CODEC.listOf()
        .xmap(InventorySnapshot::new, InventorySnapshot::entries);

    public InventorySnapshot {
        // List.copyOf makes the list unmodifiable and detached from the caller's list, and it
        // rejects null elements.
        entries = List.copyOf(entries);
    }

    public static InventorySnapshot capture(Inventory inventory) {
        List<Entry> entries = new ArrayList<>();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                entries.add(new Entry(slot, stack.copy()));
            }
        }
        return new InventorySnapshot(entries);
    }

    /**
     * Replaces the whole inventory with copies of the saved stacks.
     */
    public void restoreTo(Inventory inventory) {
        // Clearing first means slots absent from the snapshot end up empty instead of keeping
        // their current items.
        inventory.clearContent();
        for (Entry entry : entries) {
            // Entries whose slot lies past this inventory's size are dropped silently, for example
            // slot 40 against a 36-slot inventory.
            if (entry.slot() < inventory.getContainerSize()) {
                inventory.setItem(entry.slot(), entry.stack().copy());
            }
        }
    }

    public record Entry(int slot, ItemStack stack) {
        /**
         * The codec rejects negative slot indices; the upper bound is checked only when restoring.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("slot").forGetter(Entry::slot),
            ItemStack.CODEC.fieldOf("stack").forGetter(Entry::stack)
        ).apply(instance, Entry::new));
    }
}
