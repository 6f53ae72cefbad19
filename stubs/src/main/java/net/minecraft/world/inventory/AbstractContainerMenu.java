// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu, written from this mod's callers.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * A menu: an ordered list of slots over containers, a few synced ints (data slots) and the stack
 * the player carries on the cursor. broadcastChanges compares every slot, data slot and the
 * carried stack with the copy taken at the last broadcast and reports the differences to the
 * sync listeners.
 */
public abstract class AbstractContainerMenu {
    /** slotId passed to clicked() for a click outside the menu window (drops the carried stack). */
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    /** Largest distance (blocks, from the block centre) at which stillValid keeps a block menu open. */
    private static final double MAX_USE_DISTANCE = 8.0;

    /** Receives what broadcastChanges/broadcastFullState find; the stacks given are copies. */
    public interface SyncListener {
        void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack);

        void dataChanged(AbstractContainerMenu menu, int index, int value);

        default void carriedChanged(AbstractContainerMenu menu, ItemStack stack) {
        }
    }

    public final int containerId;
    private final MenuType<?> menuType;
    public final List<Slot> slots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    private final List<SyncListener> listeners = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack lastCarried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** True while the block at the access position is {@code block} and the player is near it; NULL access is always valid. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block) && closeEnough(player, pos), true);
    }

    private static boolean closeEnough(Player player, BlockPos pos) {
        Vec3 at = player.position();
        double dx = at.x - (pos.getX() + 0.5);
        double dy = at.y - (pos.getY() + 0.5);
        double dz = at.z - (pos.getZ() + 0.5);
        return dx * dx + dy * dy + dz * dz <= MAX_USE_DISTANCE * MAX_USE_DISTANCE;
    }

    protected static void checkContainerSize(Container container, int size) {
        if (container.getContainerSize() < size) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + size);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        lastData.add(null);
        return dataSlot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack == null ? ItemStack.EMPTY : stack;
    }

    /** Writes a synced value into data slot {@code index} (what a client does when an update arrives). */
    public void setData(int index, int value) {
        dataSlots.get(index).set(value);
    }

    public void addSyncListener(SyncListener listener) {
        listeners.add(listener);
    }

    public void removeSyncListener(SyncListener listener) {
        listeners.remove(listener);
    }

    public int dataSlotCount() {
        return dataSlots.size();
    }

    /** Sends what changed since the last broadcast. */
    public void broadcastChanges() {
        sync(false);
    }

    /** Sends every slot, data slot and the carried stack, changed or not. */
    public void broadcastFullState() {
        sync(true);
    }

    private void sync(boolean everything) {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (everything || !sameStack(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                for (SyncListener listener : List.copyOf(listeners)) {
                    listener.slotChanged(this, i, copy.copy());
                }
            }
        }
        if (everything || !sameStack(lastCarried, carried)) {
            lastCarried = carried.copy();
            for (SyncListener listener : List.copyOf(listeners)) {
                listener.carriedChanged(this, lastCarried.copy());
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int now = dataSlots.get(i).get();
            Integer last = lastData.get(i);
            if (everything || last == null || last != now) {
                lastData.set(i, now);
                for (SyncListener listener : List.copyOf(listeners)) {
                    listener.dataChanged(this, i, now);
                }
            }
        }
    }

    private static boolean sameStack(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) {
            return a.isEmpty() && b.isEmpty();
        }
        return a.getCount() == b.getCount() && ItemStack.isSameItemSameComponents(a, b);
    }

    /** The menu closed: the carried stack goes back into the player's inventory. */
    public void removed(Player player) {
        // Here the carried stack always goes back into the inventory, while Minecraft does this
        // only for server players and drops the stack instead when the player has been removed or
        // has disconnected.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** A slot click, as a client sends it: see ClickType for what button means for each kind. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Minecraft also handles drag clicks (QUICK_CRAFT) and creative CLONE clicks here, while
        // this stub ignores every kind not listed.
        switch (clickType) {
            case PICKUP -> clickPickup(slotId, button, player);
            case QUICK_MOVE -> clickQuickMove(slotId, player);
            case SWAP -> clickSwap(slotId, button, player);
            case THROW -> clickThrow(slotId, button, player);
            case PICKUP_ALL -> clickPickupAll(slotId, player);
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
    }

    private Slot usableSlot(int slotId) {
        if (slotId < 0 || slotId >= slots.size()) {
            return null;
        }
        Slot slot = slots.get(slotId);
        return slot.isActive() ? slot : null;
    }

    private void clickPickup(int slotId, int button, Player player) {
        if (button != 0 && button != 1) {
            return;
        }
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                player.drop(split(carried, button == 0 ? carried.getCount() : 1), true);
            }
            return;
        }
        Slot slot = usableSlot(slotId);
        if (slot == null) {
            return;
        }
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                int count = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                if (count > 0) {
                    slot.setByPlayer(split(carried, count));
                }
            }
        } else if (carried.isEmpty()) {
            if (slot.mayPickup(player)) {
                int count = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                carried = slot.remove(count);
                slot.setChanged();
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(carried)) {
            if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int room = slot.getMaxStackSize(carried) - inSlot.getCount();
                int count = Math.min(button == 0 ? carried.getCount() : 1, room);
                if (count > 0) {
                    ItemStack grown = inSlot.copy();
                    grown.grow(count);
                    carried.shrink(count);
                    slot.setByPlayer(grown);
                }
            } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack taken = inSlot.copy();
                slot.setByPlayer(carried);
                carried = taken;
            }
        }
    }

    private void clickQuickMove(int slotId, Player player) {
        Slot slot = usableSlot(slotId);
        if (slot == null || !slot.mayPickup(player)) {
            return;
        }
        // Repeats while something moved and the same kind of item is still left in the slot.
        for (int guard = 0; guard < 256; guard++) {
            ItemStack moved = quickMoveStack(player, slotId);
            ItemStack left = slot.getItem();
            if (moved.isEmpty() || left.isEmpty() || !ItemStack.isSameItemSameComponents(left, moved)) {
                return;
            }
        }
    }

    private void clickSwap(int slotId, int button, Player player) {
        Slot slot = usableSlot(slotId);
        // Only buttons 0-8 swap here, while Minecraft also accepts button 40 to swap the slot with
        // the offhand.
        if (slot == null || button < 0 || button > 8) {
            return;
        }
        Inventory inventory = player.getInventory();
        ItemStack hotbar = inventory.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (hotbar.isEmpty() && inSlot.isEmpty()
                || !inSlot.isEmpty() && !slot.mayPickup(player)
                || !hotbar.isEmpty() && (!slot.mayPlace(hotbar) || hotbar.getCount() > slot.getMaxStackSize(hotbar))) {
            return;
        }
        ItemStack toHotbar = inSlot.copy();
        slot.setByPlayer(hotbar.copy());
        inventory.setItem(button, toHotbar);
        inventory.setChanged();
    }

    private void clickThrow(int slotId, int button, Player player) {
        Slot slot = usableSlot(slotId);
        if (slot == null || !carried.isEmpty() || !slot.hasItem() || !slot.mayPickup(player)) {
            return;
        }
        ItemStack thrown = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
        slot.setChanged();
        if (!thrown.isEmpty()) {
            player.drop(thrown, true);
        }
    }

    private void clickPickupAll(int slotId, Player player) {
        if (usableSlot(slotId) == null || carried.isEmpty()) {
            return;
        }
        // This is one forward pass, while Minecraft makes two passes, taking partial stacks before
        // full ones, and walks the slots backwards for button 1.
        for (Slot slot : slots) {
            int room = carried.getMaxStackSize() - carried.getCount();
            if (room <= 0) {
                return;
            }
            ItemStack there = slot.getItem();
            if (slot.isActive() && !there.isEmpty() && slot.mayPickup(player)
                    && ItemStack.isSameItemSameComponents(there, carried)) {
                ItemStack taken = slot.remove(Math.min(room, there.getCount()));
                carried.grow(taken.getCount());
                slot.setChanged();
            }
        }
    }

    /**
     * Moves {@code stack} (shrinking it) into slots start..end-1, walking backwards when reverse is
     * set: first onto matching stacks, then into empty slots that accept it. True if anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int step = 0; step < end - start && !stack.isEmpty(); step++) {
                Slot slot = slots.get(reverse ? end - 1 - step : start + step);
                ItemStack there = slot.getItem();
                if (!there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
                    int count = Math.min(stack.getCount(), slot.getMaxStackSize(there) - there.getCount());
                    if (count > 0) {
                        there.grow(count);
                        stack.shrink(count);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        // This loop keeps filling empty slots until the stack is used up, while Minecraft stops
        // after placing into the first empty slot it accepts.
        for (int step = 0; step < end - start && !stack.isEmpty(); step++) {
            Slot slot = slots.get(reverse ? end - 1 - step : start + step);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                int count = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                if (count > 0) {
                    slot.setByPlayer(split(stack, count));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Takes {@code count} items off {@code stack} into a new stack. */
    private static ItemStack split(ItemStack stack, int count) {
        ItemStack part = stack.copy();
        part.setCount(count);
        stack.shrink(count);
        return part;
    }
}
