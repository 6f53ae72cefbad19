/*
 * Drives the building chest screen: 108 storage slots split into two 54-slot pages, followed by
 * the player's 36 inventory slots. Both pages share the same screen positions, and setStoragePage
 * and setSlotsActive switch on only the current page's slots. On the server, the first
 * broadcastChanges sends a detail payload once, and every tenth call sends a materials payload.
 * The menu reaches its block entity through the ContainerLevelAccess.
 */
package io.github.midetia.blueprint.menu;

import io.github.midetia.blueprint.construction.ConstructionTableService;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.block.entity.BuildingChestBlockEntity;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class ConstructionTableMenu extends AbstractContainerMenu {
    /**
     * Equals STORAGE_PAGES * STORAGE_PAGE_SLOTS. Indexes 0-107 are storage, 108-134 the main
     * inventory and 135-143 the hotbar.
     */
    public static final int TABLE_SLOTS = 108;
    public static final int STORAGE_PAGE_SLOTS = 54;
    public static final int STORAGE_PAGES = 2;
    public static final int TOTAL_SLOTS = TABLE_SLOTS + 36;
    public static final int GRID_LEFT = 99;
    public static final int GRID_TOP = 24;
    public static final int PLAYER_GRID_TOP = 146;
    private static final int MATERIAL_REFRESH_INTERVAL = 10;

    private final ContainerLevelAccess access;
    private final Container tableContainer;
    private final Player owner;
    /**
     * Set on the first server broadcastChanges, so the detail payload goes out once per open menu.
     */
    private boolean detailSent;
    private int materialRefreshTimer;
    /**
     * Always 0 or 1 once it has been set through setStoragePage.
     */
    private int storagePage;

    public ConstructionTableMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(TABLE_SLOTS), ContainerLevelAccess.NULL);
    }

    public ConstructionTableMenu(
            int containerId,
            Inventory playerInventory,
            Container tableContainer,
            ContainerLevelAccess access
    ) {
        super(BlueprintContent.BUILDING_CHEST_MENU.get(), containerId);
        checkContainerSize(tableContainer, TABLE_SLOTS);
        this.tableContainer = tableContainer;
        this.access = access;
        this.owner = playerInventory.player;
        tableContainer.startOpen(playerInventory.player);

        // Twelve rows: row / 6 gives the page, and row % 6 places both pages on the same six
        // screen rows. For example, row 7, column 2 is container slot 65 on page 1, at y = 24 + 18
        // = 42.
        for (int row = 0; row < STORAGE_PAGES * 6; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new ActivatableSlot(
                        tableContainer,
                        column + row * 9,
                        GRID_LEFT + column * 18,
                        GRID_TOP + row % 6 * 18,
                        row / 6
                ));
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new ActivatableSlot(
                        playerInventory,
                        column + row * 9 + 9,
                        GRID_LEFT + column * 18,
                        PLAYER_GRID_TOP + row * 18
                ));
            }
        }

        for (int column = 0; column < 9; column++) {
            addSlot(new ActivatableSlot(
                    playerInventory,
                    column,
                    GRID_LEFT + column * 18,
                    204
            ));
        }
    }

    public Optional<BuildingChestBlockEntity> table() {
        // Empty when the access has no position or the block entity there is not a building chest.
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof BuildingChestBlockEntity table
                ? Optional.of(table)
                : Optional.empty(), Optional.empty());
    }

    public Container tableContainer() {
        return tableContainer;
    }

    public void setSlotsActive(boolean active) {
        for (Slot slot : slots) {
            if (slot instanceof ActivatableSlot activatable) {
                // Player slots (page -1) follow the flag alone; storage slots are active only when
                // the flag is true and they belong to the current page, and a false flag hides
                // every slot.
                activatable.setActive(active && (activatable.storagePage() < 0 || activatable.storagePage() == storagePage));
            }
        }
    }

    public int storagePage() {
        return storagePage;
    }

    public void setStoragePage(int storagePage) {
        // floorMod wraps the page, so -1 becomes 1 and 2 becomes 0. The call also re-enables slots
        // even if setSlotsActive(false) had hidden them.
        this.storagePage = Math.floorMod(storagePage, STORAGE_PAGES);
        setSlotsActive(true);
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (!(owner instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (!detailSent) {
            detailSent = true;
            PacketDistributor.sendToPlayer(serverPlayer, ConstructionTableService.detail(serverPlayer, this));
        }
        // Every tenth call sends a materials payload; counts 1 to 9 only increment the timer.
        if (++materialRefreshTimer >= MATERIAL_REFRESH_INTERVAL) {
            materialRefreshTimer = 0;
            PacketDistributor.sendToPlayer(serverPlayer, ConstructionTableService.materials(serverPlayer, this));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return AbstractContainerMenu.stillValid(access, player, BlueprintContent.BUILDING_CHEST.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();
            if (index < TABLE_SLOTS) {
                // The storage range 0-107 covers both pages, so shift-clicking into storage can
                // fill slots on the page that is not shown.
                if (!moveItemStackTo(stack, TABLE_SLOTS, TOTAL_SLOTS, true)) {
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(stack, 0, TABLE_SLOTS, false)) {
                return ItemStack.EMPTY;
            }
            if (stack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }
        return result;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        tableContainer.stopOpen(player);
    }

    public static class ActivatableSlot extends Slot {
        /**
         * -1 for player slots, which belong to no storage page; otherwise the page index 0 or 1.
         */
        private final int storagePage;
        private boolean active = true;

        public ActivatableSlot(Container container, int slot, int x, int y) {
            this(container, slot, x, y, -1);
        }

        public ActivatableSlot(Container container, int slot, int x, int y, int storagePage) {
            super(container, slot, x, y);
            this.storagePage = storagePage;
        }

        public int storagePage() {
            return storagePage;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public boolean isActive() {
            return active;
        }
    }
}
