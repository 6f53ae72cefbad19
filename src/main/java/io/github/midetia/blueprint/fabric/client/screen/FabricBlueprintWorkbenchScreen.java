/*
 * Draws and drives the client side of the blueprint workbench container, with an info tab (a 6×9
 * blueprint list, a 3D preview of the selected blueprint and a paged material list) and a storage
 * tab that switches on the menu's activatable slots. Selection, detail, material and snapshot data
 * are read from the static FabricWorkbenchClientState, and every user action goes to the server as
 * a WorkbenchActionPayload or RenameBlueprintPayload. The screen never applies those actions
 * itself; it redraws from whatever the shared state holds each frame. Renaming adds a temporary
 * EditBox that takes all key input until it is submitted or cancelled.
 */
package io.github.midetia.blueprint.fabric.client.screen;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.entity.BlueprintSnapshotEntity;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.fabric.client.FabricWorkbenchClientState;
import io.github.midetia.blueprint.menu.BlueprintWorkbenchMenu;
import io.github.midetia.blueprint.network.workbench.RenameBlueprintPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchActionPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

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
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FabricBlueprintWorkbenchScreen extends AbstractContainerScreen<BlueprintWorkbenchMenu> {
    /**
     * Panel size plus layout offsets in pixels, relative to leftPos/topPos; the list grid is 6
     * columns by 9 rows of 18-pixel cells, so it covers menu slots 0 to 53.
     */
    private static final int W = 360, H = 300;
    private static final int LIST_LEFT = 10, LIST_TOP = 48, LIST_COLS = 6, LIST_ROWS = 9, CELL = 18;
    private static final int RIGHT_LEFT = 128, RIGHT_W = 222, SNAP_TOP = 32, SNAP_H = 158;
    private static final int MAT_LEFT = 8, MAT_LABEL_TOP = 234, MAT_TOP = 246;
    private static final int MAT_COLS = 5, MAT_W = 68, MAT_H = 23;

    private enum Tab { INFO, STORAGE }
    private Tab tab = Tab.INFO;
    private Button info, storage, add, remove, edit, take, importButton, export;
    /**
     * Index of the first material row shown; only two rows are visible at a time, and the value is
     * clamped on every draw and scroll.
     */
    private int materialScroll;
    /**
     * Client-only entity reused as the preview model; it is created on first preview and dropped
     * in removed().
     */
    private BlueprintSnapshotEntity snapshot;
    /**
     * Last lists passed to the snapshot, compared by reference so the entity is rebuilt only when
     * the state hands out new list instances.
     */
    private List<FabricWorkbenchClientState.SnapshotBlockView> lastBlocks = List.of();
    private List<FabricWorkbenchClientState.SnapshotEntityView> lastEntities = List.of();

    private EditBox renameBox;
    /**
     * Blueprint id captured when the rename starts, so a later selection change does not redirect
     * the rename.
     */
    private UUID renameTarget;

    public FabricBlueprintWorkbenchScreen(BlueprintWorkbenchMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, W, H);
    }

    @Override
    protected void init() {
        // Widgets are rebuilt on every init (also on resize), so applyTab below must run again to
        // restore visibility for the current tab.
        super.init();
        info = addRenderableWidget(Button.builder(Component.translatable("button.mod_blueprint.workbench.tab_info"), b -> setTab(Tab.INFO))
            .bounds(leftPos + 8, topPos + 6, 50, 15).build());
        storage = addRenderableWidget(Button.builder(Component.translatable("button.mod_blueprint.workbench.tab_storage"), b -> setTab(Tab.STORAGE))
            .bounds(leftPos + 62, topPos + 6, 50, 15).build());
        add = addRenderableWidget(Button.builder(Component.literal("+"), b -> action(WorkbenchActionPayload.Action.CREATE, -1))
            .bounds(leftPos + LIST_LEFT, topPos + 30, 22, 14).build());
        remove = addRenderableWidget(Button.builder(Component.literal("-"), b -> action(WorkbenchActionPayload.Action.DELETE, FabricWorkbenchClientState.selectedSlot()))
            .bounds(leftPos + LIST_LEFT + 26, topPos + 30, 22, 14).build());
        importButton = addRenderableWidget(Button.builder(Component.translatable("button.mod_blueprint.workbench.import_file"), b -> minecraft.gui.setScreen(new FabricBlueprintImportScreen(this)))
            .bounds(leftPos + 62, topPos + 30, 34, 14).build());
        export = addRenderableWidget(Button.builder(Component.translatable("button.mod_blueprint.workbench.export_file"), b -> action(WorkbenchActionPayload.Action.EXPORT, FabricWorkbenchClientState.selectedSlot()))
            .bounds(leftPos + RIGHT_LEFT, topPos + 176, RIGHT_W, 16).build());
        edit = addRenderableWidget(Button.builder(Component.translatable("button.mod_blueprint.workbench.enter_edit"), b -> action(WorkbenchActionPayload.Action.EDIT, FabricWorkbenchClientState.selectedSlot()))
            .bounds(leftPos + RIGHT_LEFT, topPos + 196, RIGHT_W, 16).build());
        take = addRenderableWidget(Button.builder(Component.translatable("button.mod_blueprint.workbench.take_blueprint"), b -> action(WorkbenchActionPayload.Action.TAKE, FabricWorkbenchClientState.selectedSlot()))
            .bounds(leftPos + RIGHT_LEFT, topPos + 216, RIGHT_W, 16).build());
        applyTab();
    }

    /**
     * Slot -1 is sent for CREATE because it does not target a listed blueprint; other actions pass
     * the current selection.
     */
    private static void action(WorkbenchActionPayload.Action action, int slot) {
        ClientPlayNetworking.send(new WorkbenchActionPayload(action, slot));
    }

    private void setTab(Tab value) {
        this.tab = value;
        applyTab();
    }

    /**
     * In the storage tab the activatable slots are enabled and the info-tab buttons are hidden;
     * the button of the tab already shown is disabled.
     */
    private void applyTab() {
        boolean isStorage = this.tab == Tab.STORAGE;
        for (Slot slot : this.menu.slots) if (slot instanceof BlueprintWorkbenchMenu.ActivatableSlot active) active.setActive(isStorage);
        for (Button b : List.of(add, remove, edit, take, importButton, export)) b.visible = !isStorage;
        info.active = isStorage;
        storage.active = !isStorage;
    }

    @Override
    public void removed() {
        // Clears the shared selection detail so reopening the screen starts with no selection,
        // then drops the cached preview entity and its list references.
        FabricWorkbenchClientState.clearDetail();
        this.materialScroll = 0;
        this.snapshot = null;
        this.lastBlocks = List.of();
        this.lastEntities = List.of();
        super.removed();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        this.extractTransparentBackground(g);
        g.fill(leftPos, topPos, leftPos + W, topPos + H, 0xEE101A2A);
        g.outline(leftPos, topPos, W, H, 0xFF4277AF);
        if (this.tab == Tab.STORAGE) drawStorage(g); else drawInfo(g, mouseX, mouseY);
    }

    private void drawStorage(GuiGraphicsExtractor g) {
        // Slot backgrounds on the same 18-pixel pitch as the list grid: a 9×6 block, a 9×3 block
        // and a single row of 9.
        grid(g, 99, 24, 9, 6);
        grid(g, 99, 146, 9, 3);
        grid(g, 99, 204, 9, 1);
    }

    private void drawInfo(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Cell index is row-major, e.g. row 2, column 3 gives 2*6+3 = 15, which is also the menu
        // slot index read below.
        for (int row = 0; row < LIST_ROWS; row++) for (int col = 0; col < LIST_COLS; col++) {
            int index = row * LIST_COLS + col;
            int x = leftPos + LIST_LEFT + col * CELL, y = topPos + LIST_TOP + row * CELL;
            g.fill(x, y, x + CELL, y + CELL, 0xFF2A3648);
            g.fill(x + 1, y + 1, x + CELL - 1, y + CELL - 1, index == FabricWorkbenchClientState.selectedSlot() ? 0xFF2C4A6E : 0xFF141C2C);
            ItemStack stack = this.menu.getSlot(index).getItem();
            if (!stack.isEmpty()) item(g, stack, x + 1, y + 1, 1F);
        }
        g.fill(leftPos + RIGHT_LEFT, topPos + SNAP_TOP, leftPos + RIGHT_LEFT + RIGHT_W, topPos + SNAP_TOP + SNAP_H, 0xFF2A3648);
        g.fill(leftPos + RIGHT_LEFT + 1, topPos + SNAP_TOP + 1, leftPos + RIGHT_LEFT + RIGHT_W - 1, topPos + SNAP_TOP + SNAP_H - 1, 0xFF0B1220);
        if (FabricWorkbenchClientState.detailLoaded()) {
            renderSnapshot(g);
            // The truncation warning is drawn over the bottom of the preview box.
            if (FabricWorkbenchClientState.truncated()) g.text(font, Component.translatable("screen.mod_blueprint.workbench.snapshot_truncated"), leftPos + RIGHT_LEFT + 3, topPos + SNAP_TOP + SNAP_H - 12, 0xFFFF5555, false);
        } else {
            g.text(font, Component.translatable("screen.mod_blueprint.workbench.no_selection"), leftPos + RIGHT_LEFT + 20, topPos + SNAP_TOP + 48, 0xFFB8CDE5, false);
        }
        drawMaterials(g, mouseX, mouseY);
    }

    private void drawMaterials(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, Component.translatable("screen.mod_blueprint.workbench.materials"), leftPos + MAT_LEFT, topPos + MAT_LABEL_TOP, 0xFFB8CDE5, false);
        List<FabricWorkbenchClientState.MaterialLine> lines = FabricWorkbenchClientState.materials();
        // Ceiling division: 12 lines give (12+4)/5 = 3 rows. The clamp then limits scroll to
        // rows-2 = 1 and also pulls it back when the list shrinks.
        int rows = (lines.size() + MAT_COLS - 1) / MAT_COLS;
        this.materialScroll = Math.min(this.materialScroll, Math.max(0, rows - 2));
        for (int row = 0; row < 2; row++) for (int col = 0; col < MAT_COLS; col++) {
            int index = (this.materialScroll + row) * MAT_COLS + col;
            // The last visible row may be only partly filled, e.g. with scroll 1 and 12 lines,
            // indices 12 to 14 are skipped.
            if (index >= lines.size()) continue;
            int x = leftPos + MAT_LEFT + col * MAT_W, y = topPos + MAT_TOP + row * MAT_H;
            FabricWorkbenchClientState.MaterialLine line = lines.get(index);
            g.fill(x, y, x + MAT_W - 2, y + MAT_H - 2, 0xFF141C2C);
            item(g, line.icon(), x + 2, y + 1, 1.125F);
            g.text(font, line.available() + "/" + line.required(), x + 24, y + 6, line.available() >= line.required() ? 0xFF55FF55 : 0xFFFFFFFF, false);
            // The hover box matches the filled cell, two pixels smaller than the pitch, so the
            // gaps show no tooltip.
            if (mouseX >= x && mouseX < x + MAT_W - 2 && mouseY >= y && mouseY < y + MAT_H - 2) g.setTooltipForNextFrame(font, line.icon(), mouseX, mouseY);
        }
    }

    private void renderSnapshot(GuiGraphicsExtractor g) {
        if (minecraft == null || minecraft.level == null) return;
        var blocks = FabricWorkbenchClientState.snapshotBlocks();
        var entities = FabricWorkbenchClientState.snapshotEntities();
        // With nothing to show, the call returns before creating or updating the entity, leaving
        // the box empty.
        if (blocks.isEmpty() && entities.isEmpty()) return;
        if (snapshot == null) snapshot = new BlueprintSnapshotEntity(BlueprintContent.BLUEPRINT_SNAPSHOT_ENTITY, minecraft.level);
        // Rebuilds block and item entries only when either list reference changed, avoiding a full
        // conversion every frame.
        if (blocks != lastBlocks || entities != lastEntities) {
            List<BlueprintSnapshotEntity.SnapshotBlockEntry> entries = new ArrayList<>(blocks.size());
            for (var b : blocks) entries.add(new BlueprintSnapshotEntity.SnapshotBlockEntry(new BlockPos(b.x(), b.y(), b.z()), b.state()));
            List<BlueprintSnapshotEntity.SnapshotItemEntry> items = new ArrayList<>(entities.size());
            for (var e : entities) items.add(new BlueprintSnapshotEntity.SnapshotItemEntry(e.x(), e.y(), e.z(), e.icon()));
            snapshot.setSnapshot(List.copyOf(entries), List.copyOf(items), FabricWorkbenchClientState.structureWidth(), FabricWorkbenchClientState.structureHeight(), FabricWorkbenchClientState.structureLength());
            lastBlocks = blocks;
            lastEntities = entities;
        }
        EntityRenderer<? super BlueprintSnapshotEntity, ?> renderer = minecraft.getEntityRenderDispatcher().getRenderer(snapshot);
        EntityRenderState state = renderer.createRenderState(snapshot, 1F);
        // Shadows and outline are stripped so the model draws cleanly inside the GUI box.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        // Scale fits the isometric footprint to the box, capped at 28. For a 10×10×8 structure,
        // size is 16 and extent is 8 + 16*0.56 = 16.96, so scale is min(28, 220/16 = 13.75,
        // 156/16.96 ≈ 9.2) ≈ 9.2.
        double size = (FabricWorkbenchClientState.structureWidth() + FabricWorkbenchClientState.structureLength()) * 0.8;
        double extent = FabricWorkbenchClientState.structureHeight() + size * 0.56;
        float scale = Math.min(28F, (float) Math.min((RIGHT_W - 2) / size, (SNAP_H - 2) / extent));
        // Flips the model upright with a 180° Z turn, tilts it 30° and turns it 135° about Y for a
        // corner-on view.
        var rotation = new Quaternionf().rotateZ((float) Math.PI)
            .mul(new Quaternionf().rotateX((float) Math.toRadians(-30)))
            .mul(new Quaternionf().rotateY((float) Math.toRadians(135)));
        g.entity(state, scale, new Vector3f(), rotation, null, leftPos + RIGHT_LEFT + 1, topPos + SNAP_TOP + 1, leftPos + RIGHT_LEFT + RIGHT_W - 1, topPos + SNAP_TOP + SNAP_H - 1);
    }

    /**
     * Push, translate and scale place the item at any size without touching later drawing; the pop
     * must match the push.
     */
    private static void item(GuiGraphicsExtractor g, ItemStack stack, float x, float y, float scale) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.fakeItem(stack, 0, 0);
        g.pose().popMatrix();
    }

    /**
     * Each cell is a 16-pixel inner square with a 1-pixel border, spaced 18 pixels apart.
     */
    private void grid(GuiGraphicsExtractor g, int left, int top, int cols, int rows) {
        for (int row = 0; row < rows; row++) for (int col = 0; col < cols; col++) {
            int x = leftPos + left + col * 18, y = topPos + top + row * 18;
            g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF2A3648);
            g.fill(x, y, x + 16, y + 16, 0xFF141C2C);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Label coordinates are panel-relative, as container screens draw labels already
        // translated to leftPos/topPos.
        g.text(font, this.title, (W - font.width(this.title)) / 2, 9, 0xFFFFFFFF, false);
        if (this.tab == Tab.INFO) {
            g.text(font, Component.translatable("screen.mod_blueprint.workbench.blueprint_list"), LIST_LEFT, 22, 0xFFB8CDE5, false);
            // The name is hidden while the rename box is open because the box sits over the same
            // spot.
            if (FabricWorkbenchClientState.detailLoaded() && this.renameBox == null) g.text(font, FabricWorkbenchClientState.blueprintName(), RIGHT_LEFT, 22, 0xFFFFFFFF, false);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicking anywhere outside an open rename box discards the edit before the click is
        // handled further.
        if (this.renameBox != null && !this.renameBox.isMouseOver(event.x(), event.y())) cancelRename();
        double x = event.x() - leftPos, y = event.y() - topPos;
        // A double click in the 16-pixel band above the preview starts a rename, but only once
        // detail for the selection has loaded.
        if (this.tab == Tab.INFO && doubleClick && FabricWorkbenchClientState.detailLoaded()
            && x >= RIGHT_LEFT && x < RIGHT_LEFT + RIGHT_W && y >= 16 && y < 32) {
            startRename();
            return true;
        }
        if (this.tab == Tab.INFO && x >= LIST_LEFT && y >= LIST_TOP && x < LIST_LEFT + LIST_COLS * CELL && y < LIST_TOP + LIST_ROWS * CELL) {
            // Panel-relative pixels map to a slot, e.g. x=50, y=70 gives row (70-48)/18 = 1 and
            // column (50-10)/18 = 2, so slot 8.
            int slot = ((int) y - LIST_TOP) / CELL * LIST_COLS + ((int) x - LIST_LEFT) / CELL;
            ItemStack selected = this.menu.getSlot(slot).getItem();
            // An empty cell clears the detail, and a blueprint without an id is selected with a
            // null id; SELECT is still sent so the server sees the same slot.
            if (selected.isEmpty()) FabricWorkbenchClientState.clearDetail(); else FabricWorkbenchClientState.selectSlot(slot, BlueprintItemFactory.blueprintId(selected).orElse(null));
            action(WorkbenchActionPayload.Action.SELECT, slot);
            this.materialScroll = 0;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The scroll area runs from the "materials" label to the end of the second visible row.
        if (this.tab == Tab.INFO && mouseX >= leftPos + MAT_LEFT && mouseX < leftPos + MAT_LEFT + MAT_COLS * MAT_W && mouseY >= topPos + MAT_LABEL_TOP && mouseY < topPos + MAT_TOP + 2 * MAT_H) {
            int rows = (FabricWorkbenchClientState.materials().size() + MAT_COLS - 1) / MAT_COLS;
            // Scrolling up (positive scrollY) moves towards row 0; the result stays within 0 to
            // rows-2.
            this.materialScroll = Math.max(0, Math.min(this.materialScroll - (int) Math.signum(scrollY), Math.max(0, rows - 2)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void startRename() {
        // A negative slot means nothing is selected, and a stack without a blueprint id cannot be
        // renamed.
        if (FabricWorkbenchClientState.selectedSlot() < 0) return;
        Optional<UUID> id = BlueprintItemFactory.blueprintId(this.menu.getSlot(FabricWorkbenchClientState.selectedSlot()).getItem());
        if (id.isEmpty()) return;
        cancelRename();
        this.renameTarget = id.get();
        this.renameBox = new EditBox(font, leftPos + RIGHT_LEFT, topPos + 18, RIGHT_W, 14, Component.translatable("screen.mod_blueprint.rename_hint"));
        this.renameBox.setValue(FabricWorkbenchClientState.blueprintName());
        this.renameBox.setMaxLength(64);
        // The box keeps focus so typed keys are not taken by other widgets while it is open.
        this.renameBox.setCanLoseFocus(false);
        addRenderableWidget(this.renameBox);
        setFocused(this.renameBox);
        this.renameBox.setFocused(true);
    }

    private void cancelRename() {
        if (this.renameBox != null) {
            removeWidget(this.renameBox);
            // Focus is cleared together with the widget so the screen does not keep a reference to
            // the removed box.
            setFocused(null);
            this.renameBox = null;
            this.renameTarget = null;
        }
    }

    private void submitRename() {
        // The trimmed name is sent only when it is not blank; in every case the rename ends.
        if (this.renameBox != null && this.renameTarget != null && !this.renameBox.getValue().trim().isEmpty()) ClientPlayNetworking.send(new RenameBlueprintPayload(this.renameTarget, this.renameBox.getValue().trim()));
        cancelRename();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While renaming, every key is consumed: two key codes submit, one cancels, and the rest
        // go to the box, so keys such as the inventory key cannot close the screen.
        if (this.renameBox != null) {
            if (event.key() == 257 || event.key() == 335) submitRename();
            else if (event.key() == 256) cancelRename();
            else this.renameBox.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Re-evaluated every frame so the buttons follow FabricWorkbenchClientState as it changes;
        // actions that need a target stay disabled until a selection has loaded detail.
        boolean ready = FabricWorkbenchClientState.hasSelection() && FabricWorkbenchClientState.detailLoaded();
        remove.active = ready;
        take.active = ready;
        edit.active = ready;
        export.active = ready;
        importButton.active = true;
    }
}
