/*
 * Client-side container screen for a construction table with two tabs. The build tab shows the
 * selected blueprint's name and size, a rotated 3D preview and a scrollable grid of materials, and
 * the storage tab draws slot backgrounds with page buttons. Build-tab data is read on every frame
 * from FabricConstructionTableClientState and is cleared when the screen closes. Clicking a
 * material opens a picker of block items filtered by a search box, and choosing an item sends a
 * REPLACE_MATERIAL action. The fields storageTab and replacementSourceItemId decide which view
 * extractBackground draws and which input handlers react, and updateControls must run after either
 * changes so widget visibility and the menu's slot activity match.
 */
package io.github.midetia.blueprint.fabric.client.screen;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.entity.BlueprintSnapshotEntity;
import io.github.midetia.blueprint.fabric.client.FabricConstructionTableClientState;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableDetailPayload;
import io.github.midetia.blueprint.menu.ConstructionTableMenu;
import io.github.midetia.blueprint.network.construction.ConstructionActionPayload;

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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FabricConstructionTableScreen extends AbstractContainerScreen<ConstructionTableMenu> {
    private static final int WIDTH = 360;
    private static final int HEIGHT = 300;
    /**
     * False means the build tab. It is also passed to menu.setSlotsActive, so slots are only
     * active on the storage tab.
     */
    private boolean storageTab;
    private Button previousPage;
    private Button nextPage;
    private Button quickBuild;
    /**
     * Created lazily on the first preview render and then reused for every later frame.
     */
    private BlueprintSnapshotEntity snapshotEntity;
    /**
     * These hold the payload lists last pushed into snapshotEntity. They are compared by reference
     * so the snapshot is rebuilt only when a new payload arrives.
     */
    private List<FabricMasterTableDetailPayload.SnapshotBlock> renderedBlocks;
    private List<FabricMasterTableDetailPayload.SnapshotEntity> renderedEntities;
    /**
     * -1 means the replacement picker is closed. Any other value is the registry id of the
     * material being replaced.
     */
    private int replacementSourceItemId = -1;
    /**
     * Counts items, not rows, and moves one full row (9 items) per wheel step.
     */
    private int replacementScroll;
    private int materialScroll;
    private EditBox replacementSearch;
    /**
     * The picker grid has 9 by 6 cells on a 38-pixel step. Each cell background is drawn 34 pixels
     * square, leaving a 4-pixel gap.
     */
    private static final int REPLACEMENT_COLUMNS = 9;
    private static final int REPLACEMENT_ROWS = 6;
    private static final int REPLACEMENT_CELL = 38;
    /**
     * The material grid steps 68 by 25 pixels but its cells are 64 by 22, so 4- and 3-pixel gaps
     * stay between cells. The hit tests treat these gaps as misses.
     */
    private static final int MATERIAL_COLUMNS = 5;
    private static final int MATERIAL_VISIBLE_ROWS = 2;
    private static final int MATERIAL_LEFT = 10;
    private static final int MATERIAL_LABEL_TOP = 202;
    private static final int MATERIAL_GRID_TOP = 214;
    private static final int MATERIAL_CELL_WIDTH = 64;
    private static final int MATERIAL_CELL_HEIGHT = 22;
    private static final int MATERIAL_CELL_STEP_X = 68;
    private static final int MATERIAL_CELL_STEP_Y = 25;
    private static final int QUICK_BUILD_LEFT = 128;
    private static final int QUICK_BUILD_TOP = 274;
    private static final int QUICK_BUILD_WIDTH = 222;
    private static final int QUICK_BUILD_HEIGHT = 18;

    public FabricConstructionTableScreen(ConstructionTableMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, WIDTH, HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        // The tab buttons only flip storageTab. updateControls then re-syncs the widgets and the
        // menu slots.
        addRenderableWidget(Button.builder(Component.literal("Build"), button -> {
            storageTab = false;
            updateControls();
        }).bounds(leftPos + 8, topPos + 6, 52, 16).build());
        addRenderableWidget(Button.builder(Component.literal("Storage"), button -> {
            storageTab = true;
            updateControls();
        }).bounds(leftPos + 64, topPos + 6, 62, 16).build());
        // Quick build is not tied to a material, so it sends -1 and NO_TARGET as the material and
        // target.
        quickBuild = addRenderableWidget(Button.builder(
                        Component.translatable("screen.mod_blueprint.construction.quick_build"),
                        button -> ClientPlayNetworking.send(new ConstructionActionPayload(
                                ConstructionActionPayload.Action.QUICK_BUILD,
                                -1,
                                ConstructionActionPayload.NO_TARGET)))
                .bounds(leftPos + QUICK_BUILD_LEFT, topPos + QUICK_BUILD_TOP, QUICK_BUILD_WIDTH, QUICK_BUILD_HEIGHT)
                .build());
        previousPage = addRenderableWidget(Button.builder(Component.literal("<"), button -> changePage(-1))
                .bounds(leftPos + 308, topPos + 6, 18, 16).build());
        nextPage = addRenderableWidget(Button.builder(Component.literal(">"), button -> changePage(1))
                .bounds(leftPos + 330, topPos + 6, 18, 16).build());
        replacementSearch = addRenderableWidget(new EditBox(font, leftPos + 10, topPos + 44, 200, 14,
                Component.translatable("screen.mod_blueprint.replace_search_hint")));
        replacementSearch.setMaxLength(64);
        // Any edit to the search text resets the scroll, so the filtered list always starts at its
        // first row.
        replacementSearch.setResponder(value -> replacementScroll = 0);
        // Applies the current tab and picker state to the widgets that were just created.
        updateControls();
    }

    /**
     * No bounds are checked here. The new page index goes straight to the menu.
     */
    private void changePage(int offset) {
        menu.setStoragePage(menu.storagePage() + offset);
        updateControls();
    }

    /**
     * The search box is visible only while the picker is open. The page buttons appear only on the
     * storage tab. Quick build appears only on the build tab while the picker is closed.
     */
    private void updateControls() {
        menu.setSlotsActive(storageTab);
        if (replacementSearch != null) {
            replacementSearch.visible = replacementSourceItemId >= 0;
        }
        if (previousPage != null) {
            previousPage.visible = storageTab;
            nextPage.visible = storageTab;
            previousPage.active = storageTab;
            nextPage.active = storageTab;
        }
        if (quickBuild != null) {
            quickBuild.visible = !storageTab && replacementSourceItemId < 0;
        }
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF101726);
        // The open picker takes precedence over both tabs and replaces their contents entirely.
        if (replacementSourceItemId >= 0) {
            drawReplacementPicker(graphics);
            return;
        }
        if (!storageTab) {
            drawBuildTab(graphics, mouseX, mouseY);
            return;
        }
        graphics.fill(leftPos + 5, topPos + 23, leftPos + imageWidth - 5, topPos + 136, 0xFF0B1220);
        // These are slot backgrounds only, in grids of 6, 3 and 1 rows. The stacks themselves are
        // drawn by the container screen.
        drawSlotGrid(graphics, 99, 24, 9, 6);
        drawSlotGrid(graphics, 99, 146, 9, 3);
        drawSlotGrid(graphics, 99, 204, 9, 1);
        // The page number is stored 0-based and shown 1-based.
        graphics.text(font, Component.translatable("screen.mod_blueprint.storage_page", menu.storagePage() + 1, ConstructionTableMenu.STORAGE_PAGES),
                leftPos + 146, topPos + 10, 0xFFB8CDE5, false);
    }

    private void drawBuildTab(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.fill(leftPos + 128, topPos + 28, leftPos + 350, topPos + 192, 0xFF0B1220);
        FabricMasterTableDetailPayload detail = FabricConstructionTableClientState.detail().orElse(null);
        // If no detail has arrived yet or nothing is selected, only a placeholder message is
        // drawn.
        if (detail == null || !detail.hasSelection()) {
            graphics.text(font, Component.translatable("screen.mod_blueprint.workbench.no_selection"),
                    leftPos + 145, topPos + 104, 0xFFB8CDE5, false);
            return;
        }
        graphics.text(font, detail.name(), leftPos + 134, topPos + 34, 0xFFFFFFFF, false);
        graphics.text(font, Component.literal(detail.width() + " × " + detail.height() + " × " + detail.length()),
                leftPos + 134, topPos + 50, 0xFFB8CDE5, false);
        renderSnapshot(graphics, detail);
        int y = topPos + MATERIAL_LABEL_TOP;
        graphics.text(font, Component.translatable("screen.mod_blueprint.construction.materials"),
                leftPos + MATERIAL_LEFT, y, 0xFFB8CDE5, false);
        graphics.text(font, Component.translatable("screen.mod_blueprint.construction.replace_hint"),
                leftPos + 155, y, 0xFF6B7C93, false);
        // Ceiling division: 12 materials give (12 + 4) / 5 = 3 rows, so with 2 visible rows the
        // scroll can reach 1.
        int rows = (detail.materials().size() + MATERIAL_COLUMNS - 1) / MATERIAL_COLUMNS;
        // Clamped on every frame because a new payload may hold fewer materials than the current
        // scroll assumes.
        materialScroll = Math.min(materialScroll, Math.max(0, rows - MATERIAL_VISIBLE_ROWS));
        for (int visible = 0; visible < MATERIAL_COLUMNS * MATERIAL_VISIBLE_ROWS; visible++) {
            // Maps a visible slot to a list index. With scroll 1, visible slot 7 (row 1, column 2)
            // gives (1 + 1) * 5 + 2 = 12.
            int index = (materialScroll + visible / MATERIAL_COLUMNS) * MATERIAL_COLUMNS
                    + visible % MATERIAL_COLUMNS;
            if (index >= detail.materials().size()) {
                break;
            }
            FabricMasterTableDetailPayload.MaterialEntry line = detail.materials().get(index);
            int x = leftPos + MATERIAL_LEFT + (visible % MATERIAL_COLUMNS) * MATERIAL_CELL_STEP_X;
            int rowY = topPos + MATERIAL_GRID_TOP + (visible / MATERIAL_COLUMNS) * MATERIAL_CELL_STEP_Y;
            graphics.fill(x, rowY, x + MATERIAL_CELL_WIDTH, rowY + MATERIAL_CELL_HEIGHT, 0xFF141C2C);
            // An unknown item id falls back to air instead of failing.
            Item item = BuiltInRegistries.ITEM.get(line.item()).map(Holder.Reference::value).orElse(Items.AIR);
            graphics.fakeItem(new ItemStack(item), x + 2, rowY + 3);
            // A negative available count means unlimited and is shown as ∞. The text is white only
            // when a finite supply is short of the requirement, and green otherwise.
            graphics.text(font, (line.available() < 0 ? "∞" : line.available()) + "/" + line.required(),
                    x + 22, rowY + 7, line.available() >= 0 && line.available() < line.required()
                            ? 0xFFFFFFFF : 0xFF55FF55, false);
        }
    }

    private void drawReplacementPicker(GuiGraphicsExtractor graphics) {
        graphics.fill(leftPos + 6, topPos + 26, leftPos + imageWidth - 6, topPos + imageHeight - 6, 0xF0111928);
        graphics.text(font, Component.translatable("screen.mod_blueprint.construction.replace_select"),
                leftPos + 12, topPos + 31, 0xFFFFFFFF, false);
        List<Item> items = replacementItems();
        // The largest offset is the list size minus the 54 visible cells. For example, 100 items
        // clamp the offset to at most 46.
        replacementScroll = Math.min(replacementScroll,
                Math.max(0, items.size() - REPLACEMENT_COLUMNS * REPLACEMENT_ROWS));
        for (int row = 0; row < REPLACEMENT_ROWS; row++) {
            for (int column = 0; column < REPLACEMENT_COLUMNS; column++) {
                int index = replacementScroll + row * REPLACEMENT_COLUMNS + column;
                if (index >= items.size()) {
                    // Returning here ends both loops once the list runs out.
                    return;
                }
                int x = leftPos + 10 + column * REPLACEMENT_CELL;
                int y = topPos + 62 + row * REPLACEMENT_CELL;
                graphics.fill(x, y, x + REPLACEMENT_CELL - 4, y + REPLACEMENT_CELL - 4, 0xFF141C2C);
                graphics.fakeItem(new ItemStack(items.get(index)), x + 8, y + 8);
            }
        }
    }

    private List<Item> replacementItems() {
        // The query is matched in lowercase against either the item's description id or its
        // registry key.
        String query = replacementSearch == null ? "" : replacementSearch.getValue().strip().toLowerCase(Locale.ROOT);
        // The whole item registry is filtered and sorted again on each call, which happens per
        // frame, per click and per scroll while the picker is open.
        return BuiltInRegistries.ITEM.stream()
                .filter(item -> item instanceof BlockItem)
                .filter(item -> query.isEmpty()
                        || item.getDescriptionId().toLowerCase(Locale.ROOT).contains(query)
                        || BuiltInRegistries.ITEM.getKey(item).toString().contains(query))
                .sorted(Comparator.comparing(Item::getDescriptionId))
                .toList();
    }

    private void renderSnapshot(GuiGraphicsExtractor graphics, FabricMasterTableDetailPayload detail) {
        // Nothing is drawn without a client level or when the snapshot has neither blocks nor
        // entities.
        if (minecraft == null || minecraft.level == null
                || detail.blocks().isEmpty() && detail.entities().isEmpty()) {
            return;
        }
        if (snapshotEntity == null) {
            snapshotEntity = new BlueprintSnapshotEntity(BlueprintContent.BLUEPRINT_SNAPSHOT_ENTITY, minecraft.level);
        }
        // The snapshot is rebuilt only when either payload list is a different object from the one
        // last rendered.
        if (renderedBlocks != detail.blocks() || renderedEntities != detail.entities()) {
            List<BlueprintSnapshotEntity.SnapshotBlockEntry> blocks = new ArrayList<>(detail.blocks().size());
            for (FabricMasterTableDetailPayload.SnapshotBlock block : detail.blocks()) {
                // 7 bits per axis: x in bits 0-6, z in bits 7-13, y in bits 14-20
                int packed = block.packedPosition();
                blocks.add(new BlueprintSnapshotEntity.SnapshotBlockEntry(
                        new BlockPos(packed & 127, packed >>> 14 & 127, packed >>> 7 & 127),
                        Block.stateById(block.stateId())));
            }
            List<BlueprintSnapshotEntity.SnapshotItemEntry> entities = new ArrayList<>(detail.entities().size());
            for (FabricMasterTableDetailPayload.SnapshotEntity entity : detail.entities()) {
                entities.add(new BlueprintSnapshotEntity.SnapshotItemEntry(entity.x(), entity.y(), entity.z(),
                        new ItemStack(BuiltInRegistries.ITEM.get(entity.item())
                                .map(Holder.Reference::value).orElse(Items.AIR))));
            }
            snapshotEntity.setSnapshot(blocks, entities, detail.width(), detail.height(), detail.length());
            renderedBlocks = detail.blocks();
            renderedEntities = detail.entities();
        }
        EntityRenderer<? super BlueprintSnapshotEntity, ?> renderer =
                minecraft.getEntityRenderDispatcher().getRenderer(snapshotEntity);
        EntityRenderState state = renderer.createRenderState(snapshotEntity, 1.0F);
        // Shadow pieces and outline colour are cleared so the preview is drawn without a shadow or
        // glow outline.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        // The scale is fitted to the preview panel. A 10×5×10 blueprint projects to 16 wide and 5
        // + 9 = 14 high, so the scale is min(210/16, 130/14), about 9.29. The cap of 28 stops tiny
        // blueprints from filling the panel.
        double projectedWidth = (detail.width() + detail.length()) * 0.8;
        double projectedHeight = detail.height() + (detail.width() + detail.length()) * 0.45;
        float fitScale = (float) Math.min(210.0 / projectedWidth, 130.0 / projectedHeight);
        fitScale = Math.min(fitScale, 28.0F);
        // These rotations are applied in order: a 180-degree flip about Z, a 30-degree tilt about
        // X, then a 135-degree turn about Y, which together give an angled overhead view.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
        rotation.mul(new Quaternionf().rotateX((float) Math.toRadians(-30.0)));
        rotation.mul(new Quaternionf().rotateY((float) Math.toRadians(135.0)));
        // The clip rectangle is the panel area below the name and size lines, 220 by 133 pixels.
        graphics.entity(state, fitScale, new Vector3f(), rotation, null,
                leftPos + 129, topPos + 58, leftPos + 349, topPos + 191);
    }

    /**
     * Slots sit on an 18-pixel pitch. Each 16-pixel slot is drawn on a square one pixel larger on
     * every side, which forms its border.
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
        // While the picker is open, every click closes it except a click on the search box. A left
        // click on a filled cell also sends the replacement first.
        if (replacementSourceItemId >= 0) {
            if (replacementSearch.isMouseOver(event.x(), event.y())) {
                return super.mouseClicked(event, doubleClick);
            }
            // Cell coordinates here must match the layout in drawReplacementPicker (origin 10, 62
            // and a 38-pixel step). Points left of or above the grid floor to a negative column or
            // row, so they select nothing.
            int column = (int) Math.floor((event.x() - leftPos - 10.0) / REPLACEMENT_CELL);
            int row = (int) Math.floor((event.y() - topPos - 62.0) / REPLACEMENT_CELL);
            if (event.button() == 0 && column >= 0 && column < REPLACEMENT_COLUMNS
                    && row >= 0 && row < REPLACEMENT_ROWS) {
                List<Item> items = replacementItems();
                int index = replacementScroll + row * REPLACEMENT_COLUMNS + column;
                if (index < items.size()) {
                    ClientPlayNetworking.send(new ConstructionActionPayload(
                            ConstructionActionPayload.Action.REPLACE_MATERIAL, replacementSourceItemId,
                            BuiltInRegistries.ITEM.getKey(items.get(index))));
                }
            }
            // The picker also closes on misses, empty cells and non-left buttons.
            replacementSourceItemId = -1;
            updateControls();
            return true;
        }
        if (!storageTab && event.button() == 0) {
            int column = materialColumnAt(event.x());
            int row = materialRowAt(event.y());
            // The index may be meaningless when the column or row is -1. It is only used after
            // both are checked on the next lines.
            int index = (materialScroll + row) * MATERIAL_COLUMNS + column;
            FabricMasterTableDetailPayload detail = FabricConstructionTableClientState.detail().orElse(null);
            if (column >= 0 && row >= 0 && detail != null && index < detail.materials().size()) {
                Item item = BuiltInRegistries.ITEM.get(detail.materials().get(index).item())
                        .map(Holder.Reference::value).orElse(Items.AIR);
                // The material's numeric registry id is stored. An unknown material resolves to
                // air and still opens the picker.
                replacementSourceItemId = BuiltInRegistries.ITEM.getId(item);
                replacementScroll = 0;
                updateControls();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the search box is focused, keys are routed to it so typed letters do not reach the
        // container screen's own shortcuts. Escape is passed through so it still closes the
        // screen.
        if (replacementSourceItemId >= 0 && replacementSearch.isFocused() && !event.isEscape()
                && (replacementSearch.keyPressed(event) || replacementSearch.canConsumeInput())) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (replacementSourceItemId >= 0) {
            int max = Math.max(0, replacementItems().size() - REPLACEMENT_COLUMNS * REPLACEMENT_ROWS);
            // Positive scrollY (wheel up) lowers the offset by one row of 9 items. The result is
            // clamped to the range 0 to max.
            replacementScroll = Math.max(0, Math.min(max,
                    replacementScroll - (int) Math.signum(scrollY) * REPLACEMENT_COLUMNS));
            return true;
        }
        // The material list scrolls only while the pointer is over a material cell. The gaps
        // between cells are excluded.
        if (!storageTab && materialColumnAt(mouseX) >= 0 && materialRowAt(mouseY) >= 0) {
            int size = FabricConstructionTableClientState.detail()
                    .map(value -> value.materials().size())
                    .orElse(0);
            int rows = (size + MATERIAL_COLUMNS - 1) / MATERIAL_COLUMNS;
            // Scrolls by one row per wheel step, clamped to the range 0 to rows minus 2.
            materialScroll = Math.max(0, Math.min(Math.max(0, rows - MATERIAL_VISIBLE_ROWS),
                    materialScroll - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn over the custom layout.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    }

    /**
     * Returns -1 left of the grid, past the fifth column or inside a gap. For example, an offset
     * of 66 gives column 0 with a remainder of 66, which is at least 64, so the result is -1.
     */
    private int materialColumnAt(double mouseX) {
        double offset = mouseX - leftPos - MATERIAL_LEFT;
        if (offset < 0.0) {
            return -1;
        }
        int column = (int) (offset / MATERIAL_CELL_STEP_X);
        return column >= 0 && column < MATERIAL_COLUMNS
                && offset - column * MATERIAL_CELL_STEP_X < MATERIAL_CELL_WIDTH
                ? column : -1;
    }

    /**
     * Works like materialColumnAt for the two visible rows. For example, an offset of 47 gives row
     * 1 with a remainder of 22, which is not under 22, so the result is -1.
     */
    private int materialRowAt(double mouseY) {
        double offset = mouseY - topPos - MATERIAL_GRID_TOP;
        if (offset < 0.0) {
            return -1;
        }
        int row = (int) (offset / MATERIAL_CELL_STEP_Y);
        return row >= 0 && row < MATERIAL_VISIBLE_ROWS
                && offset - row * MATERIAL_CELL_STEP_Y < MATERIAL_CELL_HEIGHT ? row : -1;
    }

    @Override
    public void removed() {
        // Clears the cached detail so that a later opening does not draw stale blueprint data
        // before a new payload arrives.
        FabricConstructionTableClientState.clear();
        super.removed();
    }
}
