// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory, written from this mod's callers.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import com.mojang.serialization.Codec;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A player's slots: 0-8 hotbar, 9-35 main, 36-39 armour (feet, legs, chest, head), 40 offhand.
 * Empty slots hold ItemStack.EMPTY.
 */
public class Inventory implements Container {
    private static final int MAIN_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final ItemStack[] slots = new ItemStack[41];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        clearContent();
    }

    @Override
    public int getContainerSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < slots.length) {
            slots[slot] = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack;
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.copy();
        taken.setCount(Math.min(amount, stack.getCount()));
        stack.shrink(taken.getCount());
        if (stack.isEmpty()) {
            slots[slot] = ItemStack.EMPTY;
        }
        return taken;
    }

    /** The selected hotbar slot (0-8), the main hand. */
    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot >= 0 && slot < 9) {
            selected = slot;
        }
    }

    public ItemStack getSelectedItem() {
        return slots[selected];
    }

    /** Like placeItemBackInInventory but nothing is dropped: true if all of the stack went in (it is shrunk by what did). */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Minecraft's add first tries the selected and offhand stacks and returns true when any of
        // the stack went in; this stub merges only into slots 0-35 in order and returns true only
        // when all of it fit.
        insert(stack);
        setChanged();
        return stack.isEmpty();
    }

    private void insert(ItemStack stack) {
        for (int i = 0; i < MAIN_SIZE && !stack.isEmpty(); i++) {
            ItemStack there = slots[i];
            if (!there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)) {
                int moved = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                if (moved > 0) {
                    there.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < MAIN_SIZE && !stack.isEmpty(); i++) {
            if (slots[i].isEmpty()) {
                slots[i] = stack.split(Math.min(stack.getCount(), stack.getMaxStackSize()));
            }
        }
    }

    /**
     * Empty in this stub, while Minecraft's inventory counts each change here.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    /** Merges into matching main-inventory stacks, then empty main slots; what is left is dropped. */
    public void placeItemBackInInventory(ItemStack stack) {
        insert(stack);
        if (!stack.isEmpty()) {
            player.drop(stack.copy(), false);
            stack.setCount(0);
        }
        setChanged();
    }

    /** Writes the slots ("Items", see ContainerHelper) and the selected slot. */
    public void save(ValueOutput output) {
        NonNullList<ItemStack> items = NonNullList.withSize(slots.length, ItemStack.EMPTY);
        for (int i = 0; i < slots.length; i++) {
            items.set(i, slots[i]);
        }
        ContainerHelper.saveAllItems(output, items);
        output.store("SelectedItemSlot", Codec.INT, selected);
    }

    public void load(ValueInput input) {
        NonNullList<ItemStack> items = NonNullList.withSize(slots.length, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        for (int i = 0; i < slots.length; i++) {
            slots[i] = items.get(i);
        }
        input.read("SelectedItemSlot", Codec.INT).ifPresent(this::setSelectedSlot);
    }
}
