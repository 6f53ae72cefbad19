/*
 * A two-tab container screen over ConstructionTableMenu. The snapshot tab draws everything from
 * the static WorkbenchClientState: the blueprint name, a scrollable 5-by-2 grid of material
 * counts, and the structure itself. The structure is drawn by feeding block and entity views into
 * one reused BlueprintSnapshotEntity and rendering it isometrically. Clicking a material opens a
 * full-panel picker of block items; choosing one sends REPLACE_MATERIAL, and the quick-build
 * button sends QUICK_BUILD. The storage tab turns on the menu's slots and pages through storage
 * with two arrow buttons. The fields tab and replacementSourceItemId decide which widgets show,
 * and updateTabVisibility must run after either changes. Snapshot detail is cleared both when the
 * screen is built and when it is removed.
 */
package io.github.midetia.blueprint.client;

import io.github.midetia.blueprint.client.workbench.WorkbenchClientState;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.entity.BlueprintSnapshotEntity;
import io.github.midetia.blueprint.menu.ConstructionTableMenu;
import io.github.midetia.blueprint.network.construction.ConstructionActionPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The construction-table screen: snapshot viewer plus material panel on the first tab, and the
 * workbench storage grid on the second. The snapshot is rendered with the vanilla entity renderer
 * through {@link BlueprintSnapshotEntity}.
 */
public class ConstructionTableScreen extends AbstractContainerScreen<ConstructionTableMenu> {

    /**
     * Passed to the superclass as the image size; leftPos and topPos are the panel's top-left on
     * screen.
     */
    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 300;

    /**
     * Snapshot viewport relative to the panel; a 1-pixel border is drawn inside it, and rendering
     * is clipped to the inner area.
     */
    private static final int SNAP_BOX_LEFT = 8;
    private static final int SNAP_BOX_TOP = 30;
    private static final int SNAP_BOX_WIDTH = 344;
    private static final int SNAP_BOX_HEIGHT = 142;

    /**
     * Material cells are 68 by 23 in 5 columns with 2 rows visible; the cell at row 1, column 2
     * starts at x = 10 + 2 * 68 = 146, y = 194 + 23 = 217 inside the panel.
     */
    private static final int MAT_STRIP_LEFT = 10;
    private static final int MAT_LABEL_TOP = 182;
    private static final int MAT_ROWS_TOP = 194;
    private static final int MAT_COLS = 5;
    private static final int MAT_CELL_WIDTH = 68;
    private static final int MAT_ROW_HEIGHT = 23;
    private static final int MAT_VISIBLE_ROWS = 2;

    private enum Tab { SNAPSHOT, STORAGE }

    /**
     * Only this field and the picker state decide which controls are shown; see
     * updateTabVisibility.
     */
    private Tab tab = Tab.SNAPSHOT;
    /**
     * Counted in grid rows, not entries; it is clamped against the current list each time the tab
     * is drawn.
     */
    private int materialScroll;

    /** Entity used to render the snapshot. */
    private BlueprintSnapshotEntity snapshotEntity;
    /** Views last fed to {@link #snapshotEntity}, so the snapshot is only re-pushed on change. */
    private List<WorkbenchClientState.SnapshotBlockView> fedViews;
    /**
     * Compared by identity with the lists from WorkbenchClientState to detect a new snapshot.
     */
    private List<WorkbenchClientState.SnapshotEntityView> fedEntityViews;

    /**
     * Kept so their visibility and active state can be toggled after init.
     */
    private Button quickBuildButton;
    private Button previousStorageButton;
    private Button nextStorageButton;

    /** Replace-material picker state (snapshot tab): block item id being replaced, -1 = closed. */
    private int replacementSourceItemId = -1;
    /**
     * Only visible while the picker is open; its text filters replacementItems.
     */
    private EditBox replacementSearch;
    /**
     * Counted in items, not rows, and moved in steps of REPLACEMENT_COLUMNS by the mouse wheel.
     */
    private int replacementScroll;
    /**
     * Picker grid of 9 by 6 cells of 38 pixels, so one page shows 54 items; its origin is leftPos
     * + 10, topPos + 62.
     */
    private static final int REPLACEMENT_COLUMNS = 9;
    private static final int REPLACEMENT_ROWS = 6;
    private static final int REPLACEMENT_CELL = 38;
    private static final int REPLACEMENT_GRID_TOP = 62;

    public ConstructionTableScreen(ConstructionTableMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, PANEL_WIDTH, PANEL_HEIGHT);
        // Start with no snapshot detail.
        WorkbenchClientState.clearDetail();
        // Slots stay disabled until the player opens the storage tab.
        menu.setSlotsActive(false);
    }

    @Override
    protected void init() {
        // super.init computes leftPos and topPos, which every widget position below depends on.
        super.init();
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.mod_blueprint.construction.tab_snapshot"),
                        button -> switchTab(Tab.SNAPSHOT))
                .bounds(leftPos + 8, topPos + 6, 60, 16)
                .build());
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.mod_blueprint.construction.tab_storage"),
                        button -> switchTab(Tab.STORAGE))
                .bounds(leftPos + 72, topPos + 6, 60, 16)
                .build());
        // Quick build carries -1 and NO_TARGET, as it has no source material or replacement.
        quickBuildButton = addRenderableWidget(Button.builder(
                        Component.translatable("screen.mod_blueprint.construction.quick_build"),
                        button -> ClientPacketDistributor.sendToServer(new ConstructionActionPayload(
                                ConstructionActionPayload.Action.QUICK_BUILD, -1,
                                ConstructionActionPayload.NO_TARGET)))
                .bounds(leftPos + 240, topPos + 250, 112, 20)
                .build());
        // Adds -1 or +1 to the menu's current page and hands the result to the menu.
        previousStorageButton = addRenderableWidget(Button.builder(Component.literal("<"),
                        button -> changeStoragePage(-1))
                .bounds(leftPos + 308, topPos + 6, 18, 16)
                .build());
        nextStorageButton = addRenderableWidget(Button.builder(Component.literal(">"),
                        button -> changeStoragePage(1))
                .bounds(leftPos + 330, topPos + 6, 18, 16)
                .build());
        replacementSearch = new EditBox(this.font, leftPos + 10, topPos + 44, 200, 14,
                Component.translatable("screen.mod_blueprint.replace_search_hint"));
        replacementSearch.setMaxLength(64);
        // Any change to the search text jumps back to the top, so a shorter filtered list never
        // starts past its end.
        replacementSearch.setResponder(text -> replacementScroll = 0);
        replacementSearch.visible = false;
        addRenderableWidget(replacementSearch);
        // Applies the initial snapshot-tab layout, which also keeps the slots disabled.
        updateTabVisibility();
    }

    /**
     * The picker is left as it is, so an open picker stays open and drawn over the newly chosen
     * tab.
     */
    private void switchTab(Tab target) {
        tab = target;
        updateTabVisibility();
    }

    private void changeStoragePage(int offset) {
        menu.setStoragePage(menu.storagePage() + offset);
    }

    /**
     * The null checks let this run before init has created the widgets.
     */
    private void updateTabVisibility() {
        boolean storage = tab == Tab.STORAGE;
        boolean pickerOpen = replacementSourceItemId >= 0;
        // Slots follow the tab alone; an open picker does not disable them on the storage tab.
        menu.setSlotsActive(storage);
        if (quickBuildButton != null) {
            quickBuildButton.visible = !storage && !pickerOpen;
            // Quick build can be clicked only once detail has loaded; drawSnapshotTab also
            // refreshes this every frame.
            quickBuildButton.active = WorkbenchClientState.detailLoaded();
        }
        if (previousStorageButton != null) {
            previousStorageButton.visible = storage && !pickerOpen;
            nextStorageButton.visible = storage && !pickerOpen;
        }
        if (replacementSearch != null) {
            replacementSearch.visible = pickerOpen;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Opaque background over the whole panel, drawn first so the tab content lies on top.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF101726);

        if (tab == Tab.STORAGE) {
            // Slot backgrounds use the menu's grid constants, so they line up with the menu's slot
            // positions; the hotbar row is fixed at y 204.
            drawSlotGrid(graphics, ConstructionTableMenu.GRID_LEFT, ConstructionTableMenu.GRID_TOP, 9, 6);   // workbench storage page, 9×6
            drawSlotGrid(graphics, ConstructionTableMenu.GRID_LEFT, ConstructionTableMenu.PLAYER_GRID_TOP, 9, 3);  // player inventory
            drawSlotGrid(graphics, ConstructionTableMenu.GRID_LEFT, 204, 9, 1);  // player hotbar
            // The page is shown 1-based, for example "1" of STORAGE_PAGES for page index 0.
            graphics.text(this.font,
                    Component.translatable("screen.mod_blueprint.storage_page", menu.storagePage() + 1, ConstructionTableMenu.STORAGE_PAGES),
                    leftPos + 220, topPos + 10, 0xFFB8CDE5, false);
        } else {
            drawSnapshotTab(graphics, mouseX, mouseY);
        }
        // Drawn last so the picker covers whichever tab is underneath.
        if (replacementSourceItemId >= 0) {
            drawReplacementPicker(graphics);
        }
    }

    /**
     * Slots repeat every 18 pixels: an 18 by 18 border square with a 16 by 16 inner square, placed
     * relative to the panel.
     */
    private void drawSlotGrid(GuiGraphicsExtractor graphics, int left, int top, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int x = leftPos + left + column * 18;
                int y = topPos + top + row * 18;
                graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF2A3648);
                graphics.fill(x, y, x + 16, y + 16, 0xFF141C2C);
            }
        }
    }

    private void drawSnapshotTab(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Snapshot viewport.
        graphics.fill(leftPos + SNAP_BOX_LEFT, topPos + SNAP_BOX_TOP,
                leftPos + SNAP_BOX_LEFT + SNAP_BOX_WIDTH, topPos + SNAP_BOX_TOP + SNAP_BOX_HEIGHT, 0xFF2A3648);
        graphics.fill(leftPos + SNAP_BOX_LEFT + 1, topPos + SNAP_BOX_TOP + 1,
                leftPos + SNAP_BOX_LEFT + SNAP_BOX_WIDTH - 1, topPos + SNAP_BOX_TOP + SNAP_BOX_HEIGHT - 1, 0xFF0B1220);

        // Before detail arrives only a placeholder message is shown, and nothing is rendered.
        if (WorkbenchClientState.detailLoaded()) {
            renderSnapshot(graphics);
            graphics.text(this.font, WorkbenchClientState.blueprintName(),
                    leftPos + SNAP_BOX_LEFT + 4, topPos + SNAP_BOX_TOP + 4, 0xFFFFFFFF, true);
        } else {
            graphics.text(this.font, Component.translatable("screen.mod_blueprint.construction.unbound"),
                    leftPos + SNAP_BOX_LEFT + 12, topPos + SNAP_BOX_TOP + 60, 0xFFB8CDE5, false);
        }

        // Materials panel.
        List<WorkbenchClientState.MaterialLine> materials = WorkbenchClientState.materials();
        // A negative available count on any line marks the materials as unlimited, which changes
        // the heading.
        boolean unlimitedMaterials = materials.stream().anyMatch(line -> line.available() < 0);
        graphics.text(this.font,
                Component.translatable(unlimitedMaterials
                        ? "screen.mod_blueprint.construction.materials_creative"
                        : "screen.mod_blueprint.construction.materials"),
                leftPos + MAT_STRIP_LEFT, topPos + MAT_LABEL_TOP, 0xFFB8CDE5, false);
        graphics.text(this.font, Component.translatable("screen.mod_blueprint.construction.replace_hint"),
                leftPos + MAT_STRIP_LEFT + 145, topPos + MAT_LABEL_TOP, 0xFF6B7C93, false);

        // Ceiling division: 12 materials give (12 + 4) / 5 = 3 rows, so maxScroll = 3 - 2 = 1.
        int totalRows = (materials.size() + MAT_COLS - 1) / MAT_COLS;
        int maxScroll = Math.max(0, totalRows - MAT_VISIBLE_ROWS);
        // Clamps after the list shrinks; only the upper bound is needed because the scroll handler
        // never goes below 0.
        materialScroll = Math.min(materialScroll, maxScroll);
        for (int row = 0; row < MAT_VISIBLE_ROWS; row++) {
            for (int col = 0; col < MAT_COLS; col++) {
                // With materialScroll 1, row 0 and column 3 shows entry (1 + 0) * 5 + 3 = 8.
                int index = (materialScroll + row) * MAT_COLS + col;
                if (index >= materials.size()) {
                    // Once one index runs past the list, every later cell does too, so the
                    // remaining cells stay empty.
                    break;
                }
                WorkbenchClientState.MaterialLine line = materials.get(index);
                int cellX = leftPos + MAT_STRIP_LEFT + col * MAT_CELL_WIDTH;
                int cellY = topPos + MAT_ROWS_TOP + row * MAT_ROW_HEIGHT;
                graphics.fill(cellX, cellY, cellX + MAT_CELL_WIDTH - 2, cellY + MAT_ROW_HEIGHT - 2, 0xFF141C2C);
                drawScaledItem(graphics, line.icon(), cellX + 2, cellY + 1, 1.125F);
                // White marks a shortfall, such as 3/5; enough stock, such as 5/5, or unlimited
                // stock stays green.
                int color = line.available() >= 0 && line.available() < line.required() ? 0xFFFFFFFF : 0xFF55FF55;
                // Unlimited stock shows as an infinity sign over the required count, for example
                // "∞/5".
                String amount = line.available() < 0
                        ? "\u221e/" + line.required()
                        : line.available() + "/" + line.required();
                graphics.text(this.font, amount, cellX + 24, cellY + 6, color, false);
            }
        }

        // Hovering a material icon reveals its full name as a tooltip.
        if (mouseX >= leftPos + MAT_STRIP_LEFT && mouseX < leftPos + MAT_STRIP_LEFT + MAT_COLS * MAT_CELL_WIDTH
                && mouseY >= topPos + MAT_ROWS_TOP && mouseY < topPos + MAT_ROWS_TOP + MAT_VISIBLE_ROWS * MAT_ROW_HEIGHT) {
            // Uses the same cell arithmetic as the drawing loop, so the 2-pixel gaps between cells
            // still count as the cell to their left or above.
            int col = (mouseX - leftPos - MAT_STRIP_LEFT) / MAT_CELL_WIDTH;
            int row = (mouseY - topPos - MAT_ROWS_TOP) / MAT_ROW_HEIGHT;
            int index = (materialScroll + row) * MAT_COLS + col;
            if (index < materials.size()) {
                graphics.setTooltipForNextFrame(this.font, materials.get(index).icon(), mouseX, mouseY);
            }
        }

        // Refreshed each frame, because detail can arrive while the screen is open.
        quickBuildButton.active = WorkbenchClientState.detailLoaded();
    }

    /**
     * Skips rendering without a level, since the snapshot entity is created in that level.
     */
    private void renderSnapshot(GuiGraphicsExtractor graphics) {
        if (this.minecraft == null || this.minecraft.level == null) {
            return;
        }
        List<WorkbenchClientState.SnapshotBlockView> views = WorkbenchClientState.snapshotBlocks();
        List<WorkbenchClientState.SnapshotEntityView> entityViews = WorkbenchClientState.snapshotEntities();
        // With an empty snapshot the entity is not created at all.
        if (views.isEmpty() && entityViews.isEmpty()) {
            return;
        }

        // Created once per opening of the screen and dropped in removed.
        if (snapshotEntity == null) {
            snapshotEntity = new BlueprintSnapshotEntity(BlueprintContent.BLUEPRINT_SNAPSHOT_ENTITY.get(),
                    this.minecraft.level);
        }
        // Only re-push the snapshot when it actually changed.
        if (views != fedViews || entityViews != fedEntityViews) {
            List<BlueprintSnapshotEntity.SnapshotBlockEntry> entries = new ArrayList<>(views.size());
            for (WorkbenchClientState.SnapshotBlockView view : views) {
                entries.add(new BlueprintSnapshotEntity.SnapshotBlockEntry(
                        new BlockPos(view.x(), view.y(), view.z()), view.state()));
            }
            List<BlueprintSnapshotEntity.SnapshotItemEntry> items = new ArrayList<>(entityViews.size());
            for (WorkbenchClientState.SnapshotEntityView view : entityViews) {
                items.add(new BlueprintSnapshotEntity.SnapshotItemEntry(
                        view.x(), view.y(), view.z(), view.icon()));
            }
            // The entity receives unmodifiable copies, not the temporary lists built here.
            snapshotEntity.setSnapshot(List.copyOf(entries), List.copyOf(items),
                    WorkbenchClientState.structureWidth(),
                    WorkbenchClientState.structureHeight(),
                    WorkbenchClientState.structureLength());
            fedViews = views;
            fedEntityViews = entityViews;
        }

        EntityRenderer<? super BlueprintSnapshotEntity, ?> renderer =
                this.minecraft.getEntityRenderDispatcher().getRenderer(snapshotEntity);
        // Shadows and outline are cleared so only the structure itself is drawn inside the GUI.
        EntityRenderState renderState = renderer.createRenderState(snapshotEntity, 1.0F);
        renderState.shadowPieces.clear();
        renderState.outlineColor = 0;

        // Fit the model's dynamic isometric bounds (~0.8·(w+l) wide, height + 0.45·(w+l) tall).
        int width = WorkbenchClientState.structureWidth();
        int height = WorkbenchClientState.structureHeight();
        int length = WorkbenchClientState.structureLength();
        // For w = 10, l = 10, h = 5: projected width 16 and height 5 + 9 = 14, so scale = min(342
        // / 16, 140 / 14) = 10; a 1-by-1-by-1 structure would reach about 74 and is capped at 28,
        // and all-zero sizes give infinity, also capped to 28.
        double projectedWidth = (width + length) * 0.8D;
        double projectedHeight = height + (width + length) * 0.45D;
        float scale = (float) Math.min((SNAP_BOX_WIDTH - 2D) / projectedWidth,
                (SNAP_BOX_HEIGHT - 2D) / projectedHeight);
        scale = Math.min(scale, 28F);

        // Isometric view: flip upright, tilt 30° and turn 135°.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
        rotation.mul(new Quaternionf().rotateX((float) Math.toRadians(-30.0D)));
        rotation.mul(new Quaternionf().rotateY((float) Math.toRadians(135.0D)));
        // The last four arguments are the inner viewport, so the model is clipped to the box.
        graphics.entity(renderState, scale, new Vector3f(0.0F, 0.0F, 0.0F), rotation, null,
                leftPos + SNAP_BOX_LEFT + 1, topPos + SNAP_BOX_TOP + 1,
                leftPos + SNAP_BOX_LEFT + SNAP_BOX_WIDTH - 1, topPos + SNAP_BOX_TOP + SNAP_BOX_HEIGHT - 1);
    }

    /**
     * Push and pop keep the translate and scale local to this item; scaling is about the item's
     * top-left corner.
     */
    private static void drawScaledItem(GuiGraphicsExtractor graphics, ItemStack stack, float x, float y, float scale) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.fakeItem(stack, 0, 0);
        graphics.pose().popMatrix();
    }

    /** Keyboard input goes only to the search box while it is focused. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // While a box is focused, Escape only drops focus instead of closing the screen, and every
        // other key is consumed so typing cannot trigger container shortcuts.
        if (getFocused() instanceof EditBox editBox && editBox.isFocused()) {
            if (event.isEscape()) {
                this.setFocused(null);
                return true;
            }
            editBox.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One wheel notch moves the picker by a full row of 9; with 100 items the scroll ranges
        // from 0 to 100 - 54 = 46.
        if (replacementSourceItemId >= 0) {
            int maxScroll = Math.max(0, replacementItems().size() - REPLACEMENT_COLUMNS * REPLACEMENT_ROWS);
            replacementScroll = Math.max(0, Math.min(
                    replacementScroll - (int) Math.signum(scrollY) * REPLACEMENT_COLUMNS, maxScroll));
            return true;
        }
        // The scroll area includes the heading line above the rows; each notch moves one row,
        // clamped to 0..maxScroll.
        if (tab == Tab.SNAPSHOT && mouseX >= leftPos + MAT_STRIP_LEFT
                && mouseX <= leftPos + MAT_STRIP_LEFT + MAT_COLS * MAT_CELL_WIDTH
                && mouseY >= topPos + MAT_LABEL_TOP && mouseY <= topPos + MAT_ROWS_TOP + MAT_VISIBLE_ROWS * MAT_ROW_HEIGHT) {
            int totalRows = (WorkbenchClientState.materials().size() + MAT_COLS - 1) / MAT_COLS;
            materialScroll = Math.max(0, Math.min(materialScroll - (int) Math.signum(scrollY),
                    Math.max(0, totalRows - MAT_VISIBLE_ROWS)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While the picker is open it takes every click, so nothing below it can be clicked.
        if (replacementSourceItemId >= 0) {
            // Clicks on the search box go to it as usual.
            if (replacementSearch != null && replacementSearch.isMouseOver(event.x(), event.y())) {
                return super.mouseClicked(event, doubleClick);
            }
            // The grid origin is leftPos+10 and topPos+62. Flooring maps clicks just left of or
            // above the grid to a negative cell, so those clicks close the picker.
            int column = (int) Math.floor((event.x() - leftPos - 10D) / REPLACEMENT_CELL);
            int row = (int) Math.floor((event.y() - topPos - REPLACEMENT_GRID_TOP) / REPLACEMENT_CELL);
            // Only the left button can pick; other buttons fall through to closing the picker.
            if (event.button() == 0 && column >= 0 && column < REPLACEMENT_COLUMNS
                    && row >= 0 && row < REPLACEMENT_ROWS) {
                List<Item> items = replacementItems();
                // Same index arithmetic as drawReplacementPicker, so a click picks the item drawn
                // under it.
                int index = replacementScroll + row * REPLACEMENT_COLUMNS + column;
                if (index < items.size()) {
                    // The request pairs the numeric id of the material being replaced with the
                    // registry key of the chosen block item.
                    ClientPacketDistributor.sendToServer(new ConstructionActionPayload(
                            ConstructionActionPayload.Action.REPLACE_MATERIAL,
                            replacementSourceItemId, BuiltInRegistries.ITEM.getKey(items.get(index))));
                    replacementSourceItemId = -1;
                    updateTabVisibility();
                    return true;
                }
            }
            // Any other click just closes the picker.
            replacementSourceItemId = -1;
            updateTabVisibility();
            return true;
        }

        if (tab == Tab.SNAPSHOT && event.button() == 0) {
            // Clicking a material cell opens the picker for that material instead of passing the
            // click on.
            int index = materialIndexAt(event.x(), event.y());
            if (index >= 0) {
                // The source is the numeric registry id of the material's icon item; the picker
                // starts at its top.
                replacementSourceItemId = BuiltInRegistries.ITEM.getId(
                        WorkbenchClientState.materials().get(index).icon().getItem());
                replacementScroll = 0;
                updateTabVisibility();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Mirrors the drawing geometry and returns -1 both outside the grid and for empty cells past
     * the list.
     */
    private int materialIndexAt(double mouseX, double mouseY) {
        if (mouseX < leftPos + MAT_STRIP_LEFT || mouseX >= leftPos + MAT_STRIP_LEFT + MAT_COLS * MAT_CELL_WIDTH
                || mouseY < topPos + MAT_ROWS_TOP || mouseY >= topPos + MAT_ROWS_TOP + MAT_VISIBLE_ROWS * MAT_ROW_HEIGHT) {
            return -1;
        }
        int column = (int) ((mouseX - leftPos - MAT_STRIP_LEFT) / MAT_CELL_WIDTH);
        int row = (int) ((mouseY - topPos - MAT_ROWS_TOP) / MAT_ROW_HEIGHT);
        int index = (materialScroll + row) * MAT_COLS + column;
        return index < WorkbenchClientState.materials().size() ? index : -1;
    }

    private List<Item> replacementItems() {
        // The query is matched case-insensitively against the translated name, or as a substring
        // of the registry key; results are sorted by description id, not by the displayed name.
        String query = replacementSearch == null ? "" : replacementSearch.getValue().trim().toLowerCase(Locale.ROOT);
        return BuiltInRegistries.ITEM.stream()
                .filter(item -> item instanceof BlockItem)
                .filter(item -> query.isEmpty()
                        || Component.translatable(item.getDescriptionId()).getString().toLowerCase(Locale.ROOT).contains(query)
                        || BuiltInRegistries.ITEM.getKey(item).toString().contains(query))
                .sorted((first, second) -> first.getDescriptionId().compareTo(second.getDescriptionId()))
                .toList();
    }

    private void drawReplacementPicker(GuiGraphicsExtractor graphics) {
        // The picker covers the whole panel below the tab buttons.
        graphics.fill(leftPos + 6, topPos + 26, leftPos + PANEL_WIDTH - 6, topPos + PANEL_HEIGHT - 6, 0xF0111928);
        graphics.text(this.font, Component.translatable("screen.mod_blueprint.construction.replace_select"),
                leftPos + 12, topPos + 31, 0xFFFFFFFF, false);
        List<Item> items = replacementItems();
        int perPage = REPLACEMENT_COLUMNS * REPLACEMENT_ROWS;
        // Same clamp as the scroll handler, applied again in case the filtered list has shrunk.
        replacementScroll = Math.min(replacementScroll, Math.max(0, items.size() - perPage));
        for (int row = 0; row < REPLACEMENT_ROWS; row++) {
            for (int column = 0; column < REPLACEMENT_COLUMNS; column++) {
                int index = replacementScroll + row * REPLACEMENT_COLUMNS + column;
                if (index >= items.size()) {
                    // return rather than break, because every later cell would also be past the
                    // end of the list.
                    return;
                }
                int x = leftPos + 10 + column * REPLACEMENT_CELL;
                int y = topPos + REPLACEMENT_GRID_TOP + row * REPLACEMENT_CELL;
                graphics.fill(x, y, x + REPLACEMENT_CELL - 4, y + REPLACEMENT_CELL - 4, 0xFF141C2C);
                // Each item sits 8 pixels into its 34-pixel square.
                drawScaledItem(graphics, new ItemStack(items.get(index)), x + 8, y + 8, 1.0F);
            }
        }
    }

    @Override
    public void removed() {
        // Clearing the entity and fedViews makes the next opening build a fresh entity and feed it
        // again.
        super.removed();
        WorkbenchClientState.clearDetail();
        materialScroll = 0;
        fedViews = null;
        snapshotEntity = null;
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The title is centred across the panel's width.
        graphics.text(this.font, this.title, (imageWidth - this.font.width(this.title)) / 2, 9, 0xFFFFFFFF, false);
    }
}
