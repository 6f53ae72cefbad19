/*
 * Drives the blueprint workbench screen: a 6x9 grid that accepts only blueprint items, followed by
 * the player's 36 inventory slots. The menu tracks which grid slot is selected. On the server,
 * every tenth broadcastChanges it clears a selection whose slot no longer holds a blueprint, then
 * sends a fresh materials payload for the selection. The client may call arrangeClientSlots to
 * swap every slot for one at a new position. When the menu is opened from a held item, sourceHand
 * records that hand so the item's blueprint id can be read back.
 */
package io.github.midetia.blueprint.menu;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.component.BlueprintReference;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchDetailService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BlueprintWorkbenchMenu extends AbstractContainerMenu {
    public static final int BLUEPRINT_SLOTS = 54;
    /**
     * Slot indexes 0-53 are the blueprint grid, 54-80 the main inventory and 81-89 the hotbar;
     * quickMoveStack and arrangeClientSlots both depend on this order.
     */
    public static final int TOTAL_SLOTS = BLUEPRINT_SLOTS + 36;
    public static final int BLUEPRINT_GRID_LEFT = 99;
    public static final int BLUEPRINT_GRID_TOP = 24;
    public static final int PLAYER_GRID_TOP = 146;
    private static final int MATERIAL_REFRESH_INTERVAL = 10;

    private final ContainerLevelAccess access;
    private final InteractionHand sourceHand;
    private final Container blueprintContainer;
    private final Player owner;
    /**
     * -1 means nothing is selected; selectSlot stores any value without checking it, and
     * selectedBlueprintId treats out-of-grid values as no selection.
     */
    private int selectedSlot = -1;
    /**
     * Counts broadcastChanges calls up to MATERIAL_REFRESH_INTERVAL, then resets.
     */
    private int materialRefreshTimer;

    public BlueprintWorkbenchMenu(int containerId, Inventory playerInventory) {
        // With ContainerLevelAccess.NULL, workbenchPos() returns empty because evaluate falls back
        // to its default.
        this(containerId, playerInventory, new SimpleContainer(BLUEPRINT_SLOTS), ContainerLevelAccess.NULL);
    }

    public BlueprintWorkbenchMenu(
            int containerId,
            Inventory playerInventory,
            Container blueprintContainer,
            ContainerLevelAccess access
    ) {
        this(containerId, playerInventory, blueprintContainer, access, null);
    }

    public BlueprintWorkbenchMenu(
            int containerId,
            Inventory playerInventory,
            Container blueprintContainer,
            ContainerLevelAccess access,
            InteractionHand sourceHand
    ) {
        super(BlueprintContent.BLUEPRINT_WORKBENCH_MENU.get(), containerId);
        checkContainerSize(blueprintContainer, BLUEPRINT_SLOTS);
        this.blueprintContainer = blueprintContainer;
        this.access = access;
        this.sourceHand = sourceHand;
        this.owner = playerInventory.player;
        // Paired with stopOpen in removed, so the container sees each open matched by a close.
        blueprintContainer.startOpen(playerInventory.player);

        addBlueprintGrid(blueprintContainer, BLUEPRINT_GRID_LEFT, BLUEPRINT_GRID_TOP);
        addPlayerSlots(playerInventory);
    }

    private void addBlueprintGrid(Container container, int left, int top) {
        for (int row = 0; row < 6; row++) {
            for (int column = 0; column < 9; column++) {
                // Grid slot index is column + row * 9: for example, row 2, column 3 is index 21,
                // drawn at x = 99 + 54 = 153, y = 24 + 36 = 60.
                addSlot(new BlueprintSlot(
                        container,
                        column + row * 9,
                        left + column * 18,
                        top + row * 18
                ));
            }
        }
    }

    private void addPlayerSlots(Inventory playerInventory) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indexes 9-35 are the main rows, hence the +9; hotbar indexes 0-8 are
                // added next on a row at y = 204.
                addSlot(new ActivatableSlot(
                        playerInventory,
                        column + row * 9 + 9,
                        BLUEPRINT_GRID_LEFT + column * 18,
                        PLAYER_GRID_TOP + row * 18
                ));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new ActivatableSlot(
                    playerInventory,
                    column,
                    BLUEPRINT_GRID_LEFT + column * 18,
                    204
            ));
        }
    }

    /** Client only: replaces the slots with ones laid out for a 6 or 9 column screen. */
    public void arrangeClientSlots(int columns, int gridTop, int inventoryTop) {
        // The server keeps the original layout, and any column count other than 6 or 9 leaves the
        // slots untouched.
        if (!owner.level().isClientSide() || columns != 6 && columns != 9) {
            return;
        }
        for (int i = 0; i < slots.size(); i++) {
            Slot old = slots.get(i);
            // Blueprint slots wrap every columns * 3 slots, so grid pages overlap. With 6 columns,
            // slot 20 gives local 2, so x = 6 + 2 * 18 = 42 on the first row. Player slots are
            // numbered from 0 after the grid and flow into rows of the same width.
            int local = i < BLUEPRINT_SLOTS ? i % (columns * 3) : i - BLUEPRINT_SLOTS;
            int x = 6 + local % columns * 18;
            int y = (i < BLUEPRINT_SLOTS ? gridTop : inventoryTop) + local / columns * 18;
            // With 9 columns the hotbar (index 81 and up) sits 4 pixels below the main inventory
            // rows; with 6 columns no gap is added.
            if (i >= BLUEPRINT_SLOTS + 27 && columns == 9) {
                y += 4;
            }
            Slot replacement = i < BLUEPRINT_SLOTS
                    ? new BlueprintSlot(old.container, old.getContainerSlot(), x, y)
                    : new ActivatableSlot(old.container, old.getContainerSlot(), x, y);
            // The replacement must keep the list position as its index for click handling to find
            // it. New slots start with default active and projected flags, not the old slot's.
            replacement.index = i;
            slots.set(i, replacement);
        }
    }

    /** Server-side: the blueprint id of the item in the hand that opened this menu, if any. */
    public Optional<UUID> heldBlueprintId(ServerPlayer player) {
        // Null when the menu was opened through a constructor without a hand, such as from a
        // block.
        if (sourceHand == null) {
            return Optional.empty();
        }
        ItemStack stack = player.getItemInHand(sourceHand);
        if (!stack.is(BlueprintContent.BLUEPRINT.get())) {
            return Optional.empty();
        }
        BlueprintReference reference = stack.get(BlueprintContent.BLUEPRINT_REFERENCE.get());
        // Empty when the stack carries no blueprint reference component.
        return Optional.ofNullable(reference).map(BlueprintReference::blueprintId);
    }

    public Container blueprintContainer() {
        return blueprintContainer;
    }

    public int selectedSlot() {
        return selectedSlot;
    }

    public void selectSlot(int slot) {
        selectedSlot = slot;
    }

    public Optional<UUID> selectedBlueprintId() {
        if (selectedSlot < 0 || selectedSlot >= BLUEPRINT_SLOTS) {
            return Optional.empty();
        }
        return BlueprintItemFactory.blueprintId(getSlot(selectedSlot).getItem());
    }

    public Optional<BlockPos> workbenchPos() {
        // An immutable copy, so callers may keep the position after this call.
        return access.evaluate((level, pos) -> Optional.of(pos.immutable()), Optional.empty());
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Runs only on every tenth call: counts 1 to 9 return early, and 10 resets the timer. A
        // client-side owner resets the timer too but sends nothing.
        if (++materialRefreshTimer < MATERIAL_REFRESH_INTERVAL) {
            return;
        }
        materialRefreshTimer = 0;
        if (owner instanceof ServerPlayer serverPlayer) {
            // The selected slot no longer holds a blueprint, so the selection is cleared and an
            // empty detail is sent. The check below then skips the materials payload.
            if (selectedSlot >= 0 && selectedBlueprintId().isEmpty()) {
                selectSlot(-1);
                PacketDistributor.sendToPlayer(serverPlayer, WorkbenchBlueprintDetailPayload.empty());
            }
            if (selectedSlot >= 0) {
                PacketDistributor.sendToPlayer(serverPlayer, WorkbenchDetailService.materials(serverPlayer, this));
            }
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return AbstractContainerMenu.stillValid(access, player, BlueprintContent.BLUEPRINT_WORKBENCH.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();
            if (index < BLUEPRINT_SLOTS) {
                // Grid items go to the player slots, filled from the end (hotbar first). Player
                // items go to the grid, where BlueprintSlot.mayPlace rejects anything that is not
                // a blueprint.
                if (!moveItemStackTo(stack, BLUEPRINT_SLOTS, TOTAL_SLOTS, true)) {
                    // Returning EMPTY tells the caller that nothing moved, so it stops repeating
                    // the shift-click.
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(stack, 0, BLUEPRINT_SLOTS, false)) {
                return ItemStack.EMPTY;
            }
            if (stack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }
        return result;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        blueprintContainer.stopOpen(player);
    }

    /**
     * A slot that can be hidden through isActive, and whose hover highlight can be turned off
     * while projected is set.
     */
    public static class ActivatableSlot extends Slot {
        private boolean active = true;
        private boolean projected;

        ActivatableSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        public void setProjected(boolean projected) {
            this.projected = projected;
        }

        @Override
        public boolean isHighlightable() {
            return !projected && super.isHighlightable();
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public boolean isActive() {
            return active;
        }
    }

    /**
     * Grid slot that accepts only blueprint items.
     */
    private static final class BlueprintSlot extends ActivatableSlot {
        BlueprintSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(BlueprintContent.BLUEPRINT.get());
        }
    }
}
