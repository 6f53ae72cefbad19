/*
 * Draws and drives the client screen for the master construction table menu, which has a build tab
 * and a materials tab. Projections, the selected snapshot and the material list are read from the
 * shared client state on every frame, so the screen itself keeps only view state: the tab, the
 * scroll offsets, the open replacement picker and the inline rename box. The build tab lists
 * projections, renders the selected snapshot through a preview entity, edits the region radii and
 * shows a material strip. Clicking a material opens a picker overlay that takes over clicks and
 * scrolling until it closes. Each user action is sent to the server as a network payload, and
 * updateVisibility must run after any change to the tab or to the picker so the widgets match.
 */
package io.github.midetia.blueprint.fabric.client.screen;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.entity.BlueprintSnapshotEntity;
import io.github.midetia.blueprint.fabric.client.FabricMasterTableClientState;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableDetailPayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableRenamePayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableStatePayload;
import io.github.midetia.blueprint.menu.MasterConstructionTableMenu;
import io.github.midetia.blueprint.network.construction.MasterTableActionPayload;
import io.github.midetia.blueprint.network.construction.MasterTableRegionPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public final class FabricMasterConstructionTableScreen  extends AbstractContainerScreen<MasterConstructionTableMenu> {

    /**
     * Size of the panel in pixels, passed to the base container screen as the image width and
     * height.
     */
    private static final int WIDTH = 360;
    private static final int HEIGHT = 300;

    // Layout: projection list on the left, snapshot preview on the right,
    // radius fields and buttons below it, and a material strip at the bottom.
    private static final int LIST_LEFT = 10;
    /**
     * Twelve rows of 13 pixels give a list area 156 pixels tall, starting 30 pixels below the
     * panel top.
     */
    private static final int LIST_TOP = 30;
    private static final int LIST_ROW_WIDTH = 112;
    private static final int LIST_ROW_HEIGHT = 13;
    private static final int LIST_VISIBLE_ROWS = 12;

    /**
     * Preview box bounds, relative to the panel; the quick build button reuses SNAP_LEFT and
     * SNAP_WIDTH so it lines up under the box.
     */
    private static final int SNAP_LEFT = 128;
    private static final int SNAP_TOP = 26;
    private static final int SNAP_WIDTH = 222;
    private static final int SNAP_HEIGHT = 140;

    /**
     * Five cells of 68 pixels make a strip 340 pixels wide; two rows of 23 pixels are shown at a
     * time.
     */
    private static final int MATERIAL_LEFT = 10;
    private static final int MATERIAL_TOP = 238;
    private static final int MATERIAL_COLUMNS = 5;
    private static final int MATERIAL_CELL_WIDTH = 68;
    private static final int MATERIAL_ROW_HEIGHT = 23;

    /**
     * 0 selects the build tab and 1 the materials tab; setTab maps any other value to 0.
     */
    private int storageTab;
    /**
     * Index of the projection shown in the top list row, clamped each frame against the current
     * list size.
     */
    private int projectionScroll;
    /**
     * Counted in rows of MATERIAL_COLUMNS entries, not in entries.
     */
    private int materialScroll;
    private Button previousPage;
    private Button nextPage;
    private Button quickBuild;
    private Button enterBuildMode;

    private EditBox radiusX;
    private EditBox radiusY;
    private EditBox radiusZ;

    // Shared preview entity + the last rendered snapshot, so it's rebuilt only
    // when the snapshot data changes.
    private BlueprintSnapshotEntity snapshotEntity;
    private List<FabricMasterTableDetailPayload.SnapshotBlock> renderedBlocks;
    private List<FabricMasterTableDetailPayload.SnapshotEntity> renderedEntities;

    /**
     * Numeric registry id of the material being replaced; -1 means the replacement picker is
     * closed.
     */
    private int replacementSourceItemId = -1;
    /**
     * Counted in items, not rows; the wheel moves it by REPLACEMENT_COLUMNS so one notch scrolls
     * one grid row.
     */
    private int replacementScroll;
    private EditBox replacementSearch;

    // Inline rename: a projection row edits its name in place.
    private EditBox renameBox;
    private int renameRow = -1;

    /**
     * A 9 by 6 grid shows 54 items; each 38-pixel cell holds a 34-pixel tile, so the grid is 342
     * pixels wide.
     */
    private static final int REPLACEMENT_COLUMNS = 9;
    private static final int REPLACEMENT_ROWS = 6;
    private static final int REPLACEMENT_CELL = 38;
    private static final int REPLACEMENT_GRID_TOP = 62;

    public FabricMasterConstructionTableScreen(
            MasterConstructionTableMenu menu,
            Inventory inventory,
            Component title) {
        // The menu is told the starting tab right away, so it matches storageTab before init
        // builds any widgets.
        super(menu, inventory, title, WIDTH, HEIGHT);
        this.storageTab = 0;
        menu.setStorageTab(storageTab);
    }

    @Override
    protected void init() {
        // Widgets are placed relative to leftPos and topPos, which the base init computes, so
        // super.init must run first.
        super.init();
        addRenderableWidget(Button.builder(Component.translatable(
                        "screen.mod_blueprint.master.tab_build"), button -> setTab(0))
                .bounds(leftPos + 8, topPos + 6, 50, 15)
                .build());
        addRenderableWidget(Button.builder(Component.translatable(
                        "screen.mod_blueprint.master.tab_materials"), button -> setTab(1))
                .bounds(leftPos + 62, topPos + 6, 50, 15)
                .build());
        // Kept in a field so drawBuildTab can enable it only while the detail reports a selection.
        quickBuild = addRenderableWidget(Button.builder(Component.translatable(
                        "screen.mod_blueprint.construction.quick_build"), button -> ClientPlayNetworking.send(
                        new MasterTableActionPayload(
                                MasterTableActionPayload.Action.QUICK_BUILD,
                                -1,
                                MasterTableActionPayload.NO_TARGET)))
                .bounds(leftPos + SNAP_LEFT, topPos + 202, SNAP_WIDTH, 16)
                .build());
        enterBuildMode = addRenderableWidget(Button.builder(Component.translatable(
                        "screen.mod_blueprint.master.enter_build_mode"), button -> ClientPlayNetworking.send(
                        new MasterTableActionPayload(
                                MasterTableActionPayload.Action.ENTER_BUILD_MODE,
                                -1,
                                MasterTableActionPayload.NO_TARGET)))
                .bounds(leftPos + 268, topPos + 180, 82, 16)
                .build());
        // The page arrows act only on the materials tab; changeMaterialPage ignores them on the
        // build tab.
        previousPage = addRenderableWidget(Button.builder(Component.literal("<"), button -> changeMaterialPage(-1))
                .bounds(leftPos + 308, topPos + 6, 18, 16)
                .build());
        nextPage = addRenderableWidget(Button.builder(Component.literal(">"), button -> changeMaterialPage(1))
                .bounds(leftPos + 330, topPos + 6, 18, 16)
                .build());
        // Each radius box starts from the value the menu currently syncs, laid out 46 pixels
        // apart.
        radiusX = radiusBox(leftPos + 128, Component.translatable("screen.mod_blueprint.master.radius_x"), menu.syncedRadiusX());
        radiusY = radiusBox(leftPos + 174, Component.translatable("screen.mod_blueprint.master.radius_y"), menu.syncedRadiusY());
        radiusZ = radiusBox(leftPos + 220, Component.translatable("screen.mod_blueprint.master.radius_z"), menu.syncedRadiusZ());
        replacementSearch = new EditBox(font, leftPos + 10, topPos + 44, 200, 14, Component.translatable("screen.mod_blueprint.replace_search_hint"));
        replacementSearch.setMaxLength(64);
        // Any edit to the search text resets the grid to its first row, so a narrower match list
        // is never shown scrolled past its end.
        replacementSearch.setResponder(value -> replacementScroll = 0);
        replacementSearch.visible = false;
        addRenderableWidget(replacementSearch);
        // Sets the initial widget visibility for the current tab, with the picker closed.
        updateVisibility();
    }

    /**
     * Builds one three-character radius field on the region row, 182 pixels below the panel top.
     */
    private EditBox radiusBox(int x, Component message, int value) {
        EditBox box = new EditBox(font, x, topPos + 182, 40, 14, message);
        box.setMaxLength(3);
        // The value is set before the responder is attached, so filling the box sends no region
        // packet; this also matters because radiusY and radiusZ are still null while radiusX is
        // being built.
        box.setValue(String.valueOf(value));
        // Every keystroke calls applyRegion, which sends all three radii together.
        box.setResponder(ignored -> applyRegion());
        return addRenderableWidget(box);
    }

    /**
     * Sends the three radii only when all of them parse as integers; a box holding "12" next to
     * one holding "" sends nothing until the second box is filled.
     */
    private void applyRegion() {
        try {
            ClientPlayNetworking.send(new MasterTableRegionPayload(
                    Integer.parseInt(radiusX.getValue()),
                    Integer.parseInt(radiusY.getValue()),
                    Integer.parseInt(radiusZ.getValue())));
        } catch (NumberFormatException ignored) {
            // Empty or partially typed value — nothing is sent.
        }
    }

    private void setTab(int tab) {
        // Normalises the tab, then tells the menu and updates the widgets.
        storageTab = tab == 1 ? 1 : 0;
        menu.setStorageTab(storageTab);
        updateVisibility();
    }

    private void changeMaterialPage(int offset) {
        if (storageTab == 1) {
            // Moves by the offset from the menu's current page; the result is passed to the menu
            // as is.
            menu.setStorageTab(1, menu.materialStoragePage() + offset);
        }
    }

    /**
     * The build controls show only on tab 0 with the picker closed; the page arrows show whenever
     * those do not, which includes the picker being open on tab 0.
     */
    private void updateVisibility() {
        boolean pickerOpen = replacementSourceItemId >= 0;
        boolean build = storageTab == 0 && !pickerOpen;
        // The null checks cover widgets not yet created.
        if (previousPage != null) {
            previousPage.visible = !build;
            nextPage.visible = !build;
        }
        if (quickBuild != null) {
            quickBuild.visible = build;
        }
        if (enterBuildMode != null) {
            enterBuildMode.visible = build;
        }
        if (radiusX != null) {
            radiusX.visible = build;
            radiusY.visible = build;
            radiusZ.visible = build;
        }
        if (replacementSearch != null) {
            replacementSearch.visible = pickerOpen;
        }
    }

    public void extractBackground(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick) {
        // Fills the whole panel with an opaque dark background before anything else is drawn.
        graphics.fill(
                leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF101726);
        if (storageTab == 1) {
            drawMaterialsTab(graphics);
        } else {
            drawBuildTab(graphics, mouseX, mouseY);
        }
        // Drawn after the tab contents so the picker overlay covers them.
        if (replacementSourceItemId >= 0) {
            drawReplacementPicker(graphics);
        }
    }

    private void drawMaterialsTab(GuiGraphicsExtractor graphics) {
        // Outlines slot grids of 54, 27 and 9 cells, 18 pixels apart, starting 99 pixels from the
        // panel's left edge.
        drawSlotGrid(graphics, 99, 24, 9, 6);
        drawSlotGrid(graphics, 99, 146, 9, 3);
        drawSlotGrid(graphics, 99, 204, 9, 1);
        // The page number is shown 1-based, so stored page 0 reads as page 1 of MATERIAL_PAGES.
        graphics.text(font, Component.translatable("screen.mod_blueprint.storage_page",
                        menu.materialStoragePage() + 1, MasterConstructionTableMenu.MATERIAL_PAGES),
                leftPos + 220, topPos + 10, 0xFFB8CDE5, false);
    }

    private void drawBuildTab(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        List<FabricMasterTableStatePayload.Entry> projections = FabricMasterTableClientState.state()
                .map(FabricMasterTableStatePayload::projections)
                .orElse(List.of());
        // Clamps the scroll when the list shrinks; with 15 projections and 12 visible rows the
        // largest scroll is 3, and with 12 or fewer it is 0.
        int maxScroll = Math.max(0, projections.size() - LIST_VISIBLE_ROWS);
        projectionScroll = Math.min(projectionScroll, maxScroll);
        if (projections.isEmpty()) {
            graphics.text(font, Component.translatable(
                    "screen.mod_blueprint.master.no_projections"),
                    leftPos + LIST_LEFT + 2, topPos + LIST_TOP + 40, 0xFF6B7C93, false);
        }
        // Read a second time as the whole state so the selected projection id can be compared with
        // each row.
        FabricMasterTableStatePayload state = FabricMasterTableClientState.state().orElse(null);
        // Stops at 12 rows or at the end of the list, whichever comes first.
        for (int row = 0; row < LIST_VISIBLE_ROWS && projectionScroll + row < projections.size(); row++) {
            FabricMasterTableStatePayload.Entry entry = projections.get(projectionScroll + row);
            int x = leftPos + LIST_LEFT;
            int y = topPos + LIST_TOP + row * LIST_ROW_HEIGHT;
            boolean selected = state != null && state.hasSelection()
                    && state.selectedProjection().equals(entry.projectionId());
            graphics.fill(x, y, x + LIST_ROW_WIDTH, y + LIST_ROW_HEIGHT - 1,
                    selected ? 0xFF3E5C8A : 0xFF141C2C);
            // Truncated 18 pixels short of the row width to leave room for the star and the cancel
            // strip.
            String name = font.plainSubstrByWidth(entry.name(), LIST_ROW_WIDTH - 18);
            // Projections flagged as working are drawn in cyan and marked with a star.
            graphics.text(font, name, x + 3, y + 3, entry.working() ? 0xFF55D6FF : 0xFFFFFFFF, false);
            if (entry.working()) {
                graphics.text(font, "★", x + LIST_ROW_WIDTH - 24, y + 3, 0xFF55D6FF, false);
            }
            // Per-row cancel button.
            boolean hoverCancel = mouseX >= x + LIST_ROW_WIDTH - 12 && mouseX < x + LIST_ROW_WIDTH
                    && mouseY >= y && mouseY < y + LIST_ROW_HEIGHT - 1;
            // The cancel strip is the rightmost 12 pixels of the row, the same area mouseClicked
            // tests.
            graphics.fill(x + LIST_ROW_WIDTH - 12, y, x + LIST_ROW_WIDTH, y + LIST_ROW_HEIGHT - 1,
                    hoverCancel ? 0xFF7A2626 : 0xFF3A1A1A);
            graphics.text(font, "-", x + LIST_ROW_WIDTH - 8, y + 3, 0xFFFF5555, false);
        }
        drawSnapshotPanel(graphics);
        graphics.text(font, Component.translatable("screen.mod_blueprint.master.region_label"),
                leftPos + SNAP_LEFT, topPos + 170, 0xFFB8CDE5, false);
        drawMaterialStrip(graphics, mouseX, mouseY);
        // Refreshed every frame, so the button is enabled only while the detail reports a
        // selection.
        quickBuild.active = FabricMasterTableClientState.detail()
                .map(FabricMasterTableDetailPayload::hasSelection).orElse(false);
    }

    private void drawSnapshotPanel(GuiGraphicsExtractor graphics) {
        // An outer fill with a 1-pixel inset inner fill draws the box's border.
        graphics.fill(leftPos + SNAP_LEFT, topPos + SNAP_TOP,
                leftPos + SNAP_LEFT + SNAP_WIDTH, topPos + SNAP_TOP + SNAP_HEIGHT, 0xFF2A3648);
        graphics.fill(leftPos + SNAP_LEFT + 1, topPos + SNAP_TOP + 1,
                leftPos + SNAP_LEFT + SNAP_WIDTH - 1, topPos + SNAP_TOP + SNAP_HEIGHT - 1, 0xFF0B1220);
        FabricMasterTableDetailPayload detail = FabricMasterTableClientState.detail().orElse(null);
        // Without a detail or a selection only a placeholder line is drawn.
        if (detail == null || !detail.hasSelection()) {
            graphics.text(font, Component.translatable(
                            "screen.mod_blueprint.workbench.no_selection"),
                    leftPos + SNAP_LEFT + 12, topPos + SNAP_TOP + 60, 0xFFB8CDE5, false);
            return;
        }
        graphics.text(font, detail.name(), leftPos + SNAP_LEFT + 4, topPos + SNAP_TOP + 4, 0xFFFFFFFF, true);
        renderSnapshot(graphics, detail);
        // A truncated snapshot is marked with an ellipsis in the top-right corner.
        if (detail.truncated()) {
            graphics.text(font, Component.literal("…"), leftPos + SNAP_LEFT + SNAP_WIDTH - 10,
                    topPos + SNAP_TOP + 4, 0xFFB8CDE5, false);
        }
    }

    /**
     * Renders the detail's blocks and item entities through one reused preview entity, scaled to
     * fit inside the preview box.
     */
    private void renderSnapshot(GuiGraphicsExtractor graphics, FabricMasterTableDetailPayload detail) {
        // Nothing is drawn without a client level or when the snapshot has neither blocks nor
        // entities.
        if (minecraft == null || minecraft.level == null
                || (detail.blocks().isEmpty() && detail.entities().isEmpty())) {
            return;
        }
        // The preview entity is created lazily on the first snapshot and reused afterwards.
        if (snapshotEntity == null) {
            snapshotEntity = new BlueprintSnapshotEntity(BlueprintContent.BLUEPRINT_SNAPSHOT_ENTITY, minecraft.level);
        }
        // Compares the lists by reference, so the entity is rebuilt only when the detail carries
        // new list objects, not on every frame.
        if (renderedBlocks != detail.blocks() || renderedEntities != detail.entities()) {
            List<BlueprintSnapshotEntity.SnapshotBlockEntry> blocks = new ArrayList<>(detail.blocks().size());
            for (FabricMasterTableDetailPayload.SnapshotBlock block : detail.blocks()) {
                // Seven bits per axis: x is bits 0-6, z bits 7-13 and y bits 14-20, so each
                // coordinate is 0-127. For example packed 33411 = 2<<14 + 5<<7 + 3 decodes to x 3,
                // y 2, z 5.
                int packed = block.packedPosition();
                blocks.add(new BlueprintSnapshotEntity.SnapshotBlockEntry(
                        new BlockPos(packed & 0x7f, packed >>> 14 & 0x7f, packed >>> 7 & 0x7f),
                        Block.stateById(block.stateId())));
            }
            List<BlueprintSnapshotEntity.SnapshotItemEntry> items = new ArrayList<>(detail.entities().size());
            for (FabricMasterTableDetailPayload.SnapshotEntity entity : detail.entities()) {
                items.add(new BlueprintSnapshotEntity.SnapshotItemEntry(
                        entity.x(), entity.y(), entity.z(), itemStack(entity.item())));
            }
            snapshotEntity.setSnapshot(blocks, items, detail.width(), detail.height(), detail.length());
            // Remembering the exact list objects is what makes the reference check above skip
            // later rebuilds.
            renderedBlocks = detail.blocks();
            renderedEntities = detail.entities();
        }
        EntityRenderer<? super BlueprintSnapshotEntity, ?> renderer =
                minecraft.getEntityRenderDispatcher().getRenderer(snapshotEntity);
        // The render state is built at a partial tick of 1.0; its shadows and outline are then
        // cleared so neither appears in the preview.
        EntityRenderState state = renderer.createRenderState(snapshotEntity, 1.0F);
        state.shadowPieces.clear();
        state.outlineColor = 0;
        // Estimates the on-screen extent of the rotated box. For 10 by 5 by 10 blocks the width is
        // 20 * 0.8 = 16 and the height is 5 + 20 * 0.45 = 14, giving a scale of min(220 / 16, 138
        // / 14), about 9.86.
        double projectedWidth = (detail.width() + detail.length()) * 0.8;
        double projectedHeight = detail.height() + (detail.width() + detail.length()) * 0.45;
        float scale = (float) Math.min((SNAP_WIDTH - 2.0) / projectedWidth, (SNAP_HEIGHT - 2.0) / projectedHeight);
        // Small snapshots are capped at 28 pixels per block; a single block would otherwise get
        // about 72.
        scale = Math.min(scale, 28.0F);
        // The half turn about Z flips the model for GUI space, where y grows downward; the -30
        // degree X tilt and 135 degree Y turn then give a view from above and to the side.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
        rotation.mul(new Quaternionf().rotateX((float) Math.toRadians(-30.0)));
        rotation.mul(new Quaternionf().rotateY((float) Math.toRadians(135.0)));
        // Passes the inside of the preview border as the drawing bounds.
        graphics.entity(state, scale, new Vector3f(), rotation, null,
                leftPos + SNAP_LEFT + 1, topPos + SNAP_TOP + 1,
                leftPos + SNAP_LEFT + SNAP_WIDTH - 1, topPos + SNAP_TOP + SNAP_HEIGHT - 1);
    }

    private void drawMaterialStrip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        List<FabricMasterTableDetailPayload.MaterialEntry> materials = FabricMasterTableClientState.detail()
                .map(FabricMasterTableDetailPayload::materials).orElse(List.of());
        // A negative available count marks an unlimited supply; if any entry has one, the creative
        // heading is used.
        boolean unlimited = materials.stream().anyMatch(entry -> entry.available() < 0);
        graphics.text(font, Component.translatable(unlimited
                        ? "screen.mod_blueprint.construction.materials_creative"
                        : "screen.mod_blueprint.construction.materials"),
                leftPos + MATERIAL_LEFT, topPos + MATERIAL_TOP - 12, 0xFFB8CDE5, false);
        // Rounds the row count up; 12 materials make 3 rows, so the strip can scroll by at most 1
        // row.
        int rows = (materials.size() + MATERIAL_COLUMNS - 1) / MATERIAL_COLUMNS;
        materialScroll = Math.min(materialScroll, Math.max(0, rows - 2));
        for (int row = 0; row < 2; row++) {
            for (int column = 0; column < MATERIAL_COLUMNS; column++) {
                int index = (materialScroll + row) * MATERIAL_COLUMNS + column;
                if (index >= materials.size()) {
                    // Only ends this row, but every later index is larger, so later rows draw
                    // nothing either.
                    break;
                }
                FabricMasterTableDetailPayload.MaterialEntry line = materials.get(index);
                int x = leftPos + MATERIAL_LEFT + column * MATERIAL_CELL_WIDTH;
                int y = topPos + MATERIAL_TOP + row * MATERIAL_ROW_HEIGHT;
                graphics.fill(x, y, x + MATERIAL_CELL_WIDTH - 2, y + MATERIAL_ROW_HEIGHT - 2, 0xFF141C2C);
                ItemStack icon = itemStack(line.item());
                graphics.fakeItem(icon, x + 2, y + 2);
                // Counts are white when a known supply falls short of the need and green
                // otherwise, which includes unlimited supply.
                int color = line.available() >= 0 && line.available() < line.required() ? 0xFFFFFFFF : 0xFF55FF55;
                String count = line.available() < 0 ? "∞/" + line.required() : line.available() + "/" + line.required();
                graphics.text(font, count, x + 23, y + 6, color, false);
                // The hover test leaves out the 2-pixel gap at each cell's edge, matching the
                // filled tile.
                if (mouseX >= x && mouseX < x + MATERIAL_CELL_WIDTH - 2
                        && mouseY >= y && mouseY < y + MATERIAL_ROW_HEIGHT - 2) {
                    graphics.setTooltipForNextFrame(font, icon, mouseX, mouseY);
                }
            }
        }
    }

    private void drawReplacementPicker(GuiGraphicsExtractor graphics) {
        // Covers the panel below the tab buttons with a nearly opaque overlay.
        graphics.fill(leftPos + 6, topPos + 26, leftPos + imageWidth - 6, topPos + imageHeight - 6, 0xF0111928);
        graphics.text(font, Component.translatable("screen.mod_blueprint.construction.replace_select"),
                leftPos + 12, topPos + 31, 0xFFFFFFFF, false);
        List<Item> items = replacementItems();
        // Scroll is clamped in items, so with 100 matches it can reach 46 and with 54 or fewer it
        // stays at 0.
        int maxScroll = Math.max(0, items.size() - REPLACEMENT_COLUMNS * REPLACEMENT_ROWS);
        replacementScroll = Math.min(replacementScroll, maxScroll);
        for (int row = 0; row < REPLACEMENT_ROWS; row++) {
            for (int column = 0; column < REPLACEMENT_COLUMNS; column++) {
                int index = replacementScroll + row * REPLACEMENT_COLUMNS + column;
                if (index >= items.size()) {
                    // Once the matches run out, the rest of the grid is left empty.
                    return;
                }
                int x = leftPos + 10 + column * REPLACEMENT_CELL;
                int y = topPos + REPLACEMENT_GRID_TOP + row * REPLACEMENT_CELL;
                graphics.fill(x, y, x + 34, y + 34, 0xFF141C2C);
                graphics.fakeItem(new ItemStack(items.get(index)), x + 8, y + 8);
            }
        }
    }

    /**
     * Rebuilt from the item registry on each call, so each frame, scroll and click sees the
     * current search text.
     */
    private List<Item> replacementItems() {
        String query = replacementSearch == null ? "" : replacementSearch.getValue().strip().toLowerCase(Locale.ROOT);
        // Only block items are offered; an empty query keeps them all, otherwise the lower-cased
        // query must appear in the translated name or the registry id.
        return BuiltInRegistries.ITEM.stream()
                .filter(item -> item instanceof BlockItem)
                .filter(item -> query.isEmpty()
                        || Component.translatable(item.getDescriptionId()).getString().toLowerCase(Locale.ROOT).contains(query)
                        || BuiltInRegistries.ITEM.getKey(item).toString().contains(query))
                .sorted(Comparator.comparing(Item::getDescriptionId))
                .toList();
    }

    private static ItemStack itemStack(Identifier id) {
        // An id missing from the registry gives an air stack instead of failing.
        Item item = BuiltInRegistries.ITEM.get(id).map(Holder.Reference::value).orElse(Items.AIR);
        return new ItemStack(item);
    }

    /**
     * Draws a grid of 16-pixel slot backgrounds 18 pixels apart, each inside a 1-pixel border.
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

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicking away from the inline rename field discards the edit.
        if (renameBox != null && !renameBox.isMouseOver(event.x(), event.y())) {
            cancelRename();
        }
        // While the picker is open it takes every click: a click on the search box goes to the
        // widgets, and any other click closes the picker.
        if (replacementSourceItemId >= 0) {
            if (replacementSearch.isMouseOver(event.x(), event.y())) {
                return super.mouseClicked(event, doubleClick);
            }
            // Flooring keeps clicks just left of or above the grid out of column and row 0. The
            // 34-pixel tiles in 38-pixel cells also accept clicks in the
            // gaps.
            int column = (int) Math.floor((event.x() - leftPos - 10) / REPLACEMENT_CELL);
            int row = (int) Math.floor((event.y() - topPos - REPLACEMENT_GRID_TOP) / REPLACEMENT_CELL);
            // Only a left click on a filled cell sends a replacement; the picker still closes on
            // any other click. For example an x offset of 80 gives column 2, because 80 / 38 is
            // 2.1.
            if (event.button() == 0 && column >= 0 && column < REPLACEMENT_COLUMNS
                    && row >= 0 && row < REPLACEMENT_ROWS) {
                List<Item> items = replacementItems();
                int index = replacementScroll + row * REPLACEMENT_COLUMNS + column;
                if (index < items.size()) {
                    ClientPlayNetworking.send(new MasterTableActionPayload(
                            MasterTableActionPayload.Action.REPLACE_MATERIAL,
                            replacementSourceItemId,
                            BuiltInRegistries.ITEM.getKey(items.get(index))));
                }
            }
            // Resetting to -1 closes the picker before the visibility update.
            replacementSourceItemId = -1;
            updateVisibility();
            return true;
        }
        if (storageTab == 0) {
            List<FabricMasterTableStatePayload.Entry> projections = FabricMasterTableClientState.state()
                    .map(FabricMasterTableStatePayload::projections)
                    .orElse(List.of());
            // The row is computed before the bounds check. Negative offsets floor to a negative
            // row, which the row check below rejects.
            int row = (int) Math.floor((event.y() - topPos - LIST_TOP) / LIST_ROW_HEIGHT);
            // The strip lies below the projection list, so a click here never also hits a list
            // row.
            int material = materialIndexAt(event.x(), event.y());
            if (event.button() == 0 && material >= 0) {
                // Stores the numeric registry id of the clicked material's item. orElseThrow
                // cannot fail here, because materialIndexAt returns an index only when the detail
                // is present and holds that many materials.
                replacementSourceItemId = BuiltInRegistries.ITEM.getId(itemStack(FabricMasterTableClientState.detail()
                        .orElseThrow().materials().get(material).item()).getItem());
                replacementScroll = 0;
                updateVisibility();
                return true;
            }
            if (event.x() >= leftPos + LIST_LEFT && event.x() < leftPos + LIST_LEFT + LIST_ROW_WIDTH
                    && row >= 0 && row < LIST_VISIBLE_ROWS && projectionScroll + row < projections.size()) {
                // The cancel strip reacts to the left button only; other buttons there fall
                // through to rename or select.
                if (event.button() == 0 && event.x() >= leftPos + LIST_LEFT + LIST_ROW_WIDTH - 12) {
                    // Per-row cancel: remove this one projection.
                    ClientPlayNetworking.send(new MasterTableActionPayload(
                            MasterTableActionPayload.Action.CANCEL_PROJECTION, projectionScroll + row,
                            MasterTableActionPayload.NO_TARGET));
                } else if (doubleClick) {
                    // A double click opens the rename box over the row instead of sending a
                    // select.
                    startRename(row, projections.get(projectionScroll + row));
                } else {
                    ClientPlayNetworking.send(new MasterTableActionPayload(
                            MasterTableActionPayload.Action.SELECT, projectionScroll + row,
                            MasterTableActionPayload.NO_TARGET));
                }
                // Any click on a filled row is consumed, so it never reaches the slot handling in
                // the base screen.
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // With the picker open, the wheel scrolls only the picker, one grid row per notch.
        if (replacementSourceItemId >= 0) {
            int maxScroll = Math.max(0, replacementItems().size() - REPLACEMENT_COLUMNS * REPLACEMENT_ROWS);
            // signum treats any wheel delta as one step, and scrolling up (positive) lowers the
            // scroll.
            replacementScroll = Math.max(0, Math.min(maxScroll, replacementScroll - (int) Math.signum(scrollY) * REPLACEMENT_COLUMNS));
            return true;
        }
        if (storageTab == 0) {
            // Over the list the wheel moves one projection per notch, clamped so the last row
            // stays filled.
            if (mouseX >= leftPos + LIST_LEFT && mouseX < leftPos + LIST_LEFT + LIST_ROW_WIDTH
                    && mouseY >= topPos + LIST_TOP && mouseY < topPos + LIST_TOP + LIST_VISIBLE_ROWS * LIST_ROW_HEIGHT) {
                int size = FabricMasterTableClientState.state()
                        .map(state -> state.projections().size()).orElse(0);
                projectionScroll = Math.max(0, Math.min(
                        Math.max(0, size - LIST_VISIBLE_ROWS), projectionScroll - (int) Math.signum(scrollY)));
                return true;
            }
            // Only the vertical band is checked, so scrolling at any x within the strip's two rows
            // moves it.
            if (mouseY >= topPos + MATERIAL_TOP && mouseY < topPos + MATERIAL_TOP + 2 * MATERIAL_ROW_HEIGHT) {
                int size = FabricMasterTableClientState.detail()
                        .map(detail -> detail.materials().size()).orElse(0);
                int rows = (size + MATERIAL_COLUMNS - 1) / MATERIAL_COLUMNS;
                materialScroll = Math.max(0, Math.min(Math.max(0, rows - 2),
                        materialScroll - (int) Math.signum(scrollY)));
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void removed() {
        // Asks the shared client state to clear itself when the screen closes; the draw and click
        // methods read the projections and detail from that state.
        FabricMasterTableClientState.clear();
        super.removed();
    }

    /**
     * Maps a point to a material index, or -1 when it is outside the strip or past the end of the
     * list.
     */
    private int materialIndexAt(double mouseX, double mouseY) {
        if (mouseX < leftPos + MATERIAL_LEFT || mouseX >= leftPos + MATERIAL_LEFT + MATERIAL_COLUMNS * MATERIAL_CELL_WIDTH
                || mouseY < topPos + MATERIAL_TOP || mouseY >= topPos + MATERIAL_TOP + 2 * MATERIAL_ROW_HEIGHT) {
            return -1;
        }
        // Truncation matches flooring here, because the bounds check has already made both offsets
        // non-negative. An offset of (150, 30) gives column 2 and row 1, so index 7 at scroll 0;
        // the 2-pixel gaps count as part of the cell.
        int column = (int) ((mouseX - leftPos - MATERIAL_LEFT) / MATERIAL_CELL_WIDTH);
        int row = (int) ((mouseY - topPos - MATERIAL_TOP) / MATERIAL_ROW_HEIGHT);
        int index = (materialScroll + row) * MATERIAL_COLUMNS + column;
        int size = FabricMasterTableClientState.detail()
                .map(detail -> detail.materials().size()).orElse(0);
        return index < size ? index : -1;
    }

    /**
     * Replaces any open rename box with a new one laid over the given visible row.
     */
    private void startRename(int visibleRow, FabricMasterTableStatePayload.Entry entry) {
        cancelRename();
        renameRow = visibleRow;
        renameBox = new EditBox(font, leftPos + LIST_LEFT + 2, topPos + LIST_TOP + visibleRow * LIST_ROW_HEIGHT,
                LIST_ROW_WIDTH - 18, LIST_ROW_HEIGHT - 2, Component.translatable("screen.mod_blueprint.rename_hint"));
        renameBox.setMaxLength(64);
        renameBox.setValue(entry.name());
        // The box cannot lose focus on its own; only submitRename or cancelRename removes it.
        renameBox.setCanLoseFocus(false);
        addRenderableWidget(renameBox);
        // The screen and the box are both marked focused, so keyPressed and typed characters reach
        // it.
        setFocused(renameBox);
        renameBox.setFocused(true);
    }

    private void submitRename() {
        // Blank names are dropped; the payload carries only the trimmed name.
        if (renameBox != null && !renameBox.getValue().strip().isEmpty()) {
            ClientPlayNetworking.send(new FabricMasterTableRenamePayload(renameBox.getValue().strip()));
        }
        cancelRename();
    }

    private void cancelRename() {
        if (renameBox != null) {
            // Removes the widget and clears the screen focus so later keys go to normal handling
            // again.
            removeWidget(renameBox);
            setFocused(null);
            renameBox = null;
            renameRow = -1;
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While renaming every key is consumed, so none reaches the container screen's default
        // handling, such as closing on the inventory key.
        if (renameBox != null) {
            // Both the main Enter key and the keypad Enter submit the name.
            if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                submitRename();
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                cancelRename();
                return true;
            }
            renameBox.keyPressed(event);
            return true;
        }
        // For the radius and search boxes, Escape only unfocuses the box instead of closing the
        // screen.
        if (getFocused() instanceof EditBox box && box.isFocused()) {
            if (event.isEscape()) {
                setFocused(null);
                return true;
            }
            box.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * The empty override means the base screen's title and inventory labels are not drawn.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    }
}
