/*
 * Backs the master construction table screen on both server and client. It places 54 blueprint
 * slots, 108 material slots split into two pages of 54, and the player's 36 inventory slots on the
 * same grid area, and setStorageTab switches which group is active. Three data slots carry the
 * table's X, Z and Y radii to the client. On a server player, every tenth broadcastChanges call
 * syncs region projections through MasterTableService, drops a selection that no longer matches a
 * projection, and sends materials for the selected one. quickMoveStack routes shift-clicks between
 * the player slots and the table groups.
 */
package io.github.midetia.blueprint.menu;

import io.github.midetia.blueprint.construction.MasterTableService;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.block.entity.MasterConstructionTableBlockEntity;
import io.github.midetia.blueprint.network.construction.MasterTableProjectionsPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public class MasterConstructionTableMenu extends AbstractContainerMenu {

    public static final int BLUEPRINT_SLOTS = 54;
    public static final int MATERIAL_SLOTS = 108;
    public static final int GRID_LEFT = 99;
    public static final int GRID_TOP = 24;

    /**
     * 24 + 6 * 18 + 14 = 146: the player inventory starts 14 pixels below the six 18-pixel rows of
     * the shared grid.
     */
    public static final int PLAYER_GRID_TOP = GRID_TOP + 6 * 18 + 14;

    public static final int MATERIAL_PAGE_SLOTS = 54;

    /**
     * 108 / 54 = 2 pages, the modulus setStorageTab uses to wrap the page number.
     */
    public static final int MATERIAL_PAGES = MATERIAL_SLOTS / MATERIAL_PAGE_SLOTS;

    /**
     * Group ids read by setStorageTab to decide which slots are active for a tab.
     */
    public static final int GROUP_BLUEPRINTS = 0;
    public static final int GROUP_MATERIALS  = 1;
    public static final int GROUP_PLAYER     = 2;

    private final ContainerLevelAccess  access;
    private final Container             blueprintContainer;
    private final Container             materialContainer;
    private final Player                owner;
    /**
     * Index into regionProjections, not into this menu's slots; -1 means nothing is selected.
     */
    private       int                   selectedSlot = -1;
    /**
     * Counts broadcastChanges calls; reset to 0 only when it reaches 10 for a server player.
     */
    private       int                   materialRefreshTimer;
    private       int                   materialStoragePage;

    /**
     * Written by the data slots on the client, and returned by their get() whenever no table block
     * entity is reachable.
     */
    private int syncedRadiusX = MasterConstructionTableBlockEntity.DEFAULT_RADIUS;
    private int syncedRadiusY = MasterConstructionTableBlockEntity.DEFAULT_VERTICAL_RADIUS;
    private int syncedRadiusZ = MasterConstructionTableBlockEntity.DEFAULT_RADIUS;

    /**
     * Replaced as a whole by setRegionProjections; empty until the first sync.
     */
    private List<MasterTableProjectionsPayload.Entry> regionProjections = List.of();

    /**
     * Client-side constructor: the empty SimpleContainers only satisfy the size checks, and NULL
     * access makes table() empty, so the data slots fall back to the synced fields.
     */
    public MasterConstructionTableMenu(int containerId, Inventory playerInventory) {
        this(
            containerId,
            playerInventory,
            new SimpleContainer(BLUEPRINT_SLOTS),
            new SimpleContainer(MATERIAL_SLOTS),
            ContainerLevelAccess.NULL
        );
    }

    /**
     * Server-side constructor: the block entity itself is the material container, and its
     * blueprintContainer() feeds the blueprint group.
     */
    public MasterConstructionTableMenu(
        int containerId,
        Inventory playerInventory,
        MasterConstructionTableBlockEntity table,
        ContainerLevelAccess access
    ) {
        this(
            containerId,
            playerInventory,
            table.blueprintContainer(),
            table,
            access
        );
    }

    private MasterConstructionTableMenu(
        int containerId,
        Inventory playerInventory,
        Container blueprintContainer,
        Container materialContainer,
        ContainerLevelAccess access
    ) {
        super(BlueprintContent.MASTER_CONSTRUCTION_TABLE_MENU.get(), containerId);
        // checkContainerSize throws when a container has fewer slots than the layout needs.
        checkContainerSize(blueprintContainer, BLUEPRINT_SLOTS);
        checkContainerSize(materialContainer, MATERIAL_SLOTS);
        this.blueprintContainer = blueprintContainer;
        this.materialContainer = materialContainer;
        this.access = access;
        this.owner = playerInventory.player;
        // Paired with the stopOpen calls in removed.
        blueprintContainer.startOpen(playerInventory.player);
        materialContainer.startOpen(playerInventory.player);
        // Menu indices 0..53; quickMoveStack depends on this order of adding slots.
        for (int row = 0; row < 6; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new GroupedBlueprintSlot(
                    blueprintContainer,
                    column + row * 9,
                    GRID_LEFT + column * 18,
                    GRID_TOP + row * 18
                ));
            }
        }
        // Rows 0-5 are page 0 and rows 6-11 page 1; row % 6 puts both pages on the same six rows.
        // Example: row 7, column 2 is container index 65, y = 24 + 1 * 18 = 42, page 1. Menu
        // indices 54..161.
        for (int row = 0; row < 12; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new GroupedSlot(
                    materialContainer,
                    column + row * 9,
                    GRID_LEFT + column * 18,
                    GRID_TOP + (row % 6) * 18,
                    GROUP_MATERIALS,
                    row / 6
                ));
            }
        }
        // Main inventory, container indices 9..35, menu indices 162..188.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new GroupedSlot(
                    playerInventory,
                    column + row * 9 + 9,
                    GRID_LEFT + column * 18,
                    PLAYER_GRID_TOP + row * 18,
                    GROUP_PLAYER
                ));
            }
        }
        // Hotbar, container indices 0..8, menu indices 189..197, at y = 146 + 54 + 4 = 204, with a
        // 4-pixel gap.
        for (int column = 0; column < 9; column++) {
            addSlot(new GroupedSlot(
                playerInventory,
                column,
                GRID_LEFT + column * 18,
                PLAYER_GRID_TOP + 3 * 18 + 4,
                GROUP_PLAYER
            ));
        }
        // Data slots are matched by order of registration, X, Z, then Y; both public constructors
        // go through this one, so client and server register them identically.
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                // On the server this reads the live table; with NULL access it echoes the last
                // synced value.
                return table().map(MasterConstructionTableBlockEntity::radiusX).orElse(syncedRadiusX);
            }

            @Override
            public void set(int value) {
                syncedRadiusX = value;
            }
        });
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return table().map(MasterConstructionTableBlockEntity::radiusZ).orElse(syncedRadiusZ);
            }

            @Override
            public void set(int value) {
                syncedRadiusZ = value;
            }
        });
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return table().map(MasterConstructionTableBlockEntity::radiusY).orElse(syncedRadiusY);
            }

            @Override
            public void set(int value) {
                syncedRadiusY = value;
            }
        });
    }

    public int syncedRadiusX() {
        return syncedRadiusX;
    }

    public int syncedRadiusY() {
        return syncedRadiusY;
    }

    public List<MasterTableProjectionsPayload.Entry> regionProjections() {
        return regionProjections;
    }

    public void setRegionProjections(List<MasterTableProjectionsPayload.Entry> entries) {
        this.regionProjections = entries;
    }

    public Optional<MasterTableProjectionsPayload.Entry> selectedProjection() {
        // Also covers a list that has shrunk below a still-stored index.
        if (selectedSlot < 0 || selectedSlot >= regionProjections.size()) {
            return Optional.empty();
        }
        return Optional.of(regionProjections.get(selectedSlot));
    }

    public int syncedRadiusZ() {
        return syncedRadiusZ;
    }

    /**
     * ContainerLevelAccess.NULL evaluates to the default, so this is empty on the client and also
     * when the block at the position holds another kind of block entity.
     */
    public Optional<MasterConstructionTableBlockEntity> table() {
        return access.evaluate((level, pos) -> {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            return blockEntity instanceof MasterConstructionTableBlockEntity table ? Optional.of(table) : Optional.empty();
        }, Optional.empty());
    }

    public Container blueprintContainer() {
        return blueprintContainer;
    }

    public Container materialContainer() {
        return materialContainer;
    }

    public int selectedSlot() {
        return selectedSlot;
    }

    /**
     * No bounds check here; selectedProjection treats out-of-range values as no selection.
     */
    public void selectSlot(int slot) {
        this.selectedSlot = slot;
    }

    public Optional<UUID> selectedBlueprintId() {
        return selectedProjection().map(MasterTableProjectionsPayload.Entry::blueprintId);
    }

    /**
     * Keeps the current material page.
     */
    public void setStorageTab(int tab) {
        setStorageTab(tab, materialStoragePage);
    }

    /**
     * Tab 0 deactivates every grouped slot, tab 1 shows the chosen material page plus the player
     * inventory, tab 2 shows blueprints plus the player inventory. floorMod wraps the page, so -1
     * becomes 1 and 2 becomes 0.
     */
    public void setStorageTab(int tab, int materialPage) {
        this.materialStoragePage = Math.floorMod(materialPage, MATERIAL_PAGES);
        for (Slot slot : slots) {
            // Every slot in this menu is a GroupedSlot, including the blueprint slots.
            if (!(slot instanceof GroupedSlot grouped)) {
                continue;
            }
            boolean active = switch (grouped.group()) {
                case GROUP_BLUEPRINTS -> tab == 2;
                case GROUP_MATERIALS -> tab == 1 && grouped.storagePage() == materialStoragePage;
                case GROUP_PLAYER -> tab != 0;
                default -> false;
            };
            grouped.setActive(active);
        }
    }

    public int materialStoragePage() {
        return materialStoragePage;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // The counter is incremented before the player check, so it only wraps for a server
        // player.
        if (++materialRefreshTimer >= 10 && owner instanceof ServerPlayer serverPlayer) {
            materialRefreshTimer = 0;
            // Runs before the selection check below, which reads regionProjections.
            MasterTableService.syncProjections(serverPlayer, this);
            // A selection whose index no longer maps to a projection is cleared, and the client
            // gets an empty detail payload.
            if (selectedSlot >= 0 && selectedBlueprintId().isEmpty()) {
                selectSlot(-1);
                PacketDistributor.sendToPlayer(serverPlayer, WorkbenchBlueprintDetailPayload.empty());
            }
            // Materials are sent only while a projection stays selected.
            if (selectedSlot >= 0) {
                PacketDistributor.sendToPlayer(serverPlayer, MasterTableService.materials(serverPlayer, this));
            }
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Fails once the block at the access position is no longer the master table or the player
        // is out of reach.
        return stillValid(access, player, BlueprintContent.MASTER_CONSTRUCTION_TABLE.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        // Ranges: blueprints [0, 54), materials [54, 162), player [162, 198); 36 is 27 main slots
        // plus 9 hotbar slots.
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return result;
        }
        ItemStack stack = slot.getItem();
        result = stack.copy();
        int materialStart = BLUEPRINT_SLOTS;
        int playerStart = materialStart + MATERIAL_SLOTS;
        int playerEnd = playerStart + 36;
        if (index < BLUEPRINT_SLOTS) {
            // Table slots of either group empty into the player inventory, filled from the end, so
            // the hotbar is tried first.
            if (!moveItemStackTo(stack, playerStart, playerEnd, true)) {
                // Returning EMPTY tells the caller nothing moved, which ends its repeat loop.
                return ItemStack.EMPTY;
            }
        } else if (index < playerStart) {
            if (!moveItemStackTo(stack, playerStart, playerEnd, true)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.is(BlueprintContent.BLUEPRINT.get())) {
            if (!moveItemStackTo(stack, 0, BLUEPRINT_SLOTS, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, materialStart, playerStart, false)) {
            return ItemStack.EMPTY;
        }
        // A fully moved stack clears the slot; a partial move only marks it changed.
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    @Override
    public void removed(Player player) {
        // Closes the containers opened in the constructor.
        super.removed(player);
        blueprintContainer.stopOpen(player);
        materialContainer.stopOpen(player);
    }

    /**
     * Slot tagged with a group and a material page, whose active flag decides whether it is shown
     * and usable.
     */
    public static class GroupedSlot extends Slot {

        private final int group;
        private final int storagePage;

        /**
         * While true, the slot is not highlighted on hover.
         */
        private boolean projected;

        public void setProjected(boolean projected) {
            this.projected = projected;
        }

        @Override
        public boolean isHighlightable() {
            return !projected && super.isHighlightable();
        }

        /**
         * Starts true, so every slot is active until setStorageTab runs.
         */
        private boolean active = true;

        public GroupedSlot(Container container, int slot, int x, int y, int group) {
            this(container, slot, x, y, group, 0);
        }

        public GroupedSlot(Container container, int slot, int x, int y, int group, int storagePage) {
            super(container, slot, x, y);
            this.group = group;
            this.storagePage = storagePage;
        }

        public int group() {
            return group;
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

    /**
     * Blueprint slot that only accepts the blueprint item; other items are refused both by hand
     * and by moveItemStackTo.
     */
    public static class GroupedBlueprintSlot extends GroupedSlot {

        public GroupedBlueprintSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y, GROUP_BLUEPRINTS);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(BlueprintContent.BLUEPRINT.get());
        }
    }
}
