/*
 * Client screen for a blueprint workbench container. It draws a left library panel (a paged grid
 * of blueprint slots, or the player inventory in storage mode), a right column of action buttons,
 * a rotatable snapshot preview and a strip of material counts, each placed through tilted panel
 * poses recomputed every frame. init builds the layout and buttons. updateFrame runs from init,
 * from extractBackground each frame and after mode or page changes; it derives the reveal
 * animation from open and close timestamps, repositions widgets and decides which buttons and
 * slots are active. Selection, detail and materials are read from WorkbenchClientState, and user
 * actions go to the server as WorkbenchActionPayload or RenameBlueprintPayload. Closing takes two
 * steps: onClose records a timestamp and containerTick performs the real close 180 ms later.
 */
package io.github.midetia.blueprint.client;

import io.github.midetia.blueprint.client.workbench.FloatingWorkbenchButton;
import io.github.midetia.blueprint.client.workbench.TiltedWorkbenchEditBox;
import io.github.midetia.blueprint.client.workbench.WorkbenchClientState;
import io.github.midetia.blueprint.client.workbench.WorkbenchLayout;
import io.github.midetia.blueprint.client.workbench.WorkbenchMotion;
import io.github.midetia.blueprint.client.workbench.WorkbenchPanelPose;
import io.github.midetia.blueprint.client.workbench.WorkbenchSnapshotPreview;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.menu.BlueprintWorkbenchMenu;
import io.github.midetia.blueprint.network.RenameBlueprintPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchActionPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2f;
import org.lwjgl.glfw.GLFW;

/**
 * The constructor passes an image width of 176 and the layout height. Once a layout exists,
 * getImageWidth reports the left panel width instead.
 */
public final class BlueprintWorkbenchScreen extends AbstractContainerScreen<BlueprintWorkbenchMenu> {
    /**
     * Minimum pixel width of one material cell. For example, a snapshot width of 200 gives 200 /
     * 42 = 4 columns.
     */
    private static final int MATERIAL_CELL = 42;
    /**
     * Largest pointer-driven tilt on the X axis. The Y axis uses half of it, 0.6, so a mouse in a
     * screen corner yields offsets of ±1.2 and ±0.6.
     */
    private static final float MAX_PANEL_TILT = 1.2f;

    /**
     * Holds every button made by button(), so updateFrame can give each one a panel pose. It is
     * cleared in init so that re-initialising, for example on resize, does not accumulate stale
     * entries.
     */
    private final List<FloatingWorkbenchButton> buttons = new ArrayList<>();
    private final WorkbenchSnapshotPreview snapshot = new WorkbenchSnapshotPreview();
    private WorkbenchLayout layout;
    private FloatingWorkbenchButton browseButton;
    private FloatingWorkbenchButton storageButton;
    private FloatingWorkbenchButton addButton;
    private FloatingWorkbenchButton deleteButton;
    private FloatingWorkbenchButton importButton;
    private FloatingWorkbenchButton previousButton;
    private FloatingWorkbenchButton nextButton;
    private FloatingWorkbenchButton editButton;
    private FloatingWorkbenchButton exportButton;
    private FloatingWorkbenchButton renameButton;
    private FloatingWorkbenchButton takeButton;
    private boolean storage;
    /**
     * Mouse button of the active preview gesture: 0 while drag-rotating, 2 after a middle-click
     * reset, and -1 when idle. While it is non-negative, other clicks, drags and releases are
     * swallowed.
     */
    private int previewMouseButton = -1;
    /**
     * Vertical bob of the preview in pixels. It is only recomputed while no gesture is active, so
     * the model holds still while being dragged.
     */
    private int previewBob;
    /**
     * Zero-based page of the blueprint grid. Slot indices on a page are page * pageSize() onward.
     */
    private int page;
    /**
     * Row of the material strip currently shown. Only one row is drawn at a time.
     */
    private int materialScroll;
    /**
     * System.nanoTime() when init last ran. It drives seconds, the opening motion and the preview
     * bob.
     */
    private long openedAt;
    /**
     * nanoTime when closing began, or 0 while the screen is open. interactive() and updateFrame
     * both branch on the 0.
     */
    private long closingAt;
    /**
     * Overall fade and slide factor from 0 to 1, used as button alpha and by tint(color).
     */
    private float reveal;
    /**
     * Value of reveal at the moment closing began, so the exit fade starts from wherever the
     * opening had reached.
     */
    private float closingReveal;
    /**
     * Seconds since opening. It is frozen at the close time, which stops the opening motion during
     * the exit.
     */
    private float seconds;
    /**
     * Seconds since the previous frame, capped at 0.1 so a stall does not make the smoothed values
     * jump.
     */
    private float frameDelta;
    /**
     * Smoothed pointer offsets that tilt both panels. They are updated only while not closing.
     */
    private float pointerX;
    private float pointerY;
    private long lastFrame;
    /**
     * Hover amount per menu slot, indexed by slot index. It covers both blueprint slots and the 36
     * inventory slots that follow them.
     */
    private final float[] slotHover = new float[BlueprintWorkbenchMenu.TOTAL_SLOTS];
    private TiltedWorkbenchEditBox renameBox;
    private WorkbenchPanelPose leftPose;
    private WorkbenchPanelPose rightPose;
    /**
     * Blueprint id being renamed. It is kept across init so an in-progress rename can be rebuilt,
     * and cancelRename clears it.
     */
    private UUID renameTarget;
    /**
     * Selected slot saved before opening the import screen. The next init reselects it and resets
     * this field to -1.
     */
    private int returningSelection = -1;

    public BlueprintWorkbenchScreen(final BlueprintWorkbenchMenu menu, final Inventory inventory, final Component title) { super(menu, inventory, title, 176, WorkbenchLayout.HEIGHT); }

    @Override protected void init() {
        // The draft text is read before renameBox is dropped. A rename in progress can then be
        // recreated with the same text once the widgets are rebuilt.
        final String draft = renameBox == null ? null : renameBox.getValue();
        renameBox = null;
        super.init();
        buttons.clear();
        snapshot.stopMotion();
        previewMouseButton = -1;
        layout = WorkbenchLayout.of(width, height);
        // Keeps the page inside a smaller layout. For example, page 3 becomes page 1 when the new
        // layout has only 2 pages.
        page = Math.min(page, layout.pages() - 1);
        // Moves the menu's slots to match the current column count, so container hit-testing lines
        // up with the drawn grid.
        menu.arrangeClientSlots(layout.columns(), WorkbenchLayout.GRID_Y, WorkbenchLayout.INVENTORY_Y);
        // The clock restarts on every init, so a resize replays the opening animation and blocks
        // input again until OPEN_DURATION has passed.
        openedAt = System.nanoTime();
        lastFrame = openedAt;
        pointerX = pointerY = 0;
        Arrays.fill(slotHover, 0);
        closingAt = 0;
        browseButton = button("tab_info", false, () -> setStorage(false));
        storageButton = button("store_manage", false, () -> setStorage(true));
        addButton = button("create", false, () -> sendAction(WorkbenchActionPayload.Action.CREATE, -1));
        deleteButton = button("delete", false, () -> selectedAction(WorkbenchActionPayload.Action.DELETE));
        // Remembers the selection before switching screens. When this screen is initialised again,
        // the block below reselects it, which sends SELECT again.
        importButton = button("import_file", false, () -> {
            returningSelection = WorkbenchClientState.selectedSlot();
            minecraft.gui.setScreen(new BlueprintImportScreen(this));
        });
        previousButton = button("previous", false, () -> changePage(-1));
        nextButton = button("next", false, () -> changePage(1));
        editButton = button("enter_edit", true, () -> selectedAction(WorkbenchActionPayload.Action.EDIT));
        exportButton = button("export_file", false, () -> selectedAction(WorkbenchActionPayload.Action.EXPORT));
        renameButton = button("rename", false, this::startRename);
        takeButton = button("take_blueprint", false, () -> selectedAction(WorkbenchActionPayload.Action.TAKE));
        if (returningSelection >= 0) {
            select(returningSelection);
            returningSelection = -1;
        }
        // The box is rebuilt only when both a draft and a target survived; cancelRename clears the
        // target.
        if (draft != null && renameTarget != null) createRenameBox(draft);
        // Runs one layout pass immediately, so widgets and poses are valid before the first frame
        // is drawn.
        updateFrame();
    }

    /**
     * Builds a button from the key suffix under button.mod_blueprint.workbench. Its tooltip
     * repeats its label. The button is registered as a renderable widget and tracked in buttons.
     */
    private FloatingWorkbenchButton button(final String key, final boolean primary, final Runnable action) {
        final FloatingWorkbenchButton button = new FloatingWorkbenchButton(Component.translatable("button.mod_blueprint.workbench." + key), primary, pressed -> action.run());
        button.setTooltip(Tooltip.create(button.getMessage()));
        buttons.add(addRenderableWidget(button));
        return button;
    }

    // Input is ignored while closing and until the opening animation has finished.
    private boolean interactive() { return closingAt == 0 && seconds >= WorkbenchMotion.OPEN_DURATION; }

    /**
     * Does nothing before init has produced a layout.
     */
    private void updateFrame() {
        if (layout == null) return;
        final long frame = System.nanoTime();
        seconds = ((closingAt == 0 ? frame : closingAt) - openedAt) / 1_000_000_000f;
        // exit stays 1 while open and falls from 1 to 0 over 180 ms once closing. For example, 90
        // ms after closing it is 1 - ease(0.5).
        final float exit = closingAt == 0 ? 1 : 1 - WorkbenchLayout.ease((frame - closingAt) / 180_000_000f);
        // While open, reveal eases in over 0.85 s. While closing it is closingReveal * exit:
        // closing at reveal 0.6 with exit 0.5 gives 0.3.
        reveal = closingAt == 0 ? WorkbenchLayout.ease(seconds / .85f) : closingReveal * exit;
        leftPos = layout.leftX();
        topPos = layout.top();
        // half splits the left panel into two buttons with a 4 px gap. A leftWidth of 120 gives
        // half = 58, and the second button starts 62 px in.
        final int right = layout.rightX(), half = (layout.leftWidth() - 4) / 2;
        place(browseButton, leftPos, topPos + 13, half, 16, reveal);
        place(storageButton, leftPos + half + 4, topPos + 13, half, 16, reveal);
        place(previousButton, leftPos + 4, topPos + 90, 24, 16, reveal);
        place(nextButton, leftPos + layout.leftWidth() - 28, topPos + 90, 24, 16, reveal);
        place(addButton, leftPos, topPos + 128, half, 22, reveal);
        place(deleteButton, leftPos + half + 4, topPos + 128, half, 22, reveal);
        place(importButton, leftPos, topPos + 158, layout.leftWidth(), 24, reveal);
        place(editButton, right, layout.actionY(0), layout.rightWidth(), 30, reveal);
        place(exportButton, right + 4, layout.actionY(1), layout.rightWidth() - 4, 26, reveal);
        place(renameButton, right + 8, layout.actionY(2), layout.rightWidth() - 8, 26, reveal);
        place(takeButton, right + 4, layout.actionY(3), layout.rightWidth() - 4, 26, reveal);
        // The left pose pivots on the panel centre at topPos + 119 and is animated over a span of
        // 222 px. It receives the full pointer tilt plus the left bob.
        leftPose = WorkbenchPanelPose.left(leftPos + layout.leftWidth() / 2f, topPos + 119).animated(seconds, topPos, 222, exit,
            pointerX, WorkbenchMotion.bob(seconds, false) + pointerY);
        // The right pose spans from the first to the last action row. It receives 80% of the
        // pointer tilt, so the two panels move slightly differently.
        rightPose = WorkbenchPanelPose.right(right + layout.rightWidth() / 2f, height / 2f).animated(seconds, layout.actionY(0),
            layout.actionY(3) - layout.actionY(0), exit, pointerX * .8f, WorkbenchMotion.bob(seconds, true) + pointerY * .8f);
        // The four right-column buttons follow rightPose and every other button follows leftPose,
        // so their hit areas match the tilted drawing.
        for (final FloatingWorkbenchButton button : buttons) button.setPanelPose(
            button == editButton || button == exportButton || button == renameButton || button == takeButton ? rightPose : leftPose);
        // Actions stay disabled while the cursor carries a stack or a quick-craft drag is in
        // progress.
        final boolean idleCursor = menu.getCarried().isEmpty() && !isQuickCrafting;
        final boolean canAct = interactive() && idleCursor;
        // Selection-dependent buttons need both a selection and loaded detail, the same test
        // selectedAction applies before sending.
        final boolean ready = canAct && WorkbenchClientState.hasSelection() && WorkbenchClientState.detailLoaded();
        // Only the tab for the other mode is clickable.
        browseButton.active = canAct && storage;
        storageButton.active = canAct && !storage;
        previousButton.active = canAct && page > 0;
        nextButton.active = canAct && page < layout.pages() - 1;
        // Create, delete and import are hidden in storage mode. Delete is still enabled by ready,
        // below.
        importButton.visible = deleteButton.visible = addButton.visible = !storage;
        importButton.active = addButton.active = canAct;
        takeButton.active = editButton.active = exportButton.active = deleteButton.active = renameButton.active = ready;
        // The rename button is hidden while the edit box occupies its spot. The box is kept at the
        // button's x and row with a 3 px inset.
        renameButton.visible = renameBox == null;
        if (renameBox != null) {
            renameBox.setX(right + 8);
            renameBox.setY(layout.actionY(2) + 3);
            renameBox.setWidth(layout.rightWidth() - 8);
            renameBox.visible = closingAt == 0;
            renameBox.setPanelPose(rightPose);
        }
        // Every frame, activatable slots are marked projected. They are enabled only in storage
        // mode after the opening animation. Inventory slots (index >= BLUEPRINT_SLOTS) are always
        // enabled then, and blueprint slots only on the current page; with pageSize 12 and page 1,
        // that is indices 12 to 23.
        for (int i = 0; i < menu.slots.size(); i++) {
            if (menu.slots.get(i) instanceof BlueprintWorkbenchMenu.ActivatableSlot slot) {
                slot.setProjected(true);
                slot.setActive(storage && interactive() && (i >= BlueprintWorkbenchMenu.BLUEPRINT_SLOTS || i / layout.pageSize() == page));
            }
        }
    }

    /**
     * Sets bounds and alpha in one call. updateFrame repeats this for every button each frame.
     */
    private static void place(final FloatingWorkbenchButton button, final int x, final int y, final int w, final int h, final float alpha) {
        button.setX(x); button.setY(y); button.setWidth(w); button.setHeight(h); button.setAlpha(alpha);
    }

    /**
     * Refused while an item is held or a quick-craft drag runs. Returning to browse mode re-sends
     * SELECT for the current slot, which clears and reloads its detail.
     */
    private void setStorage(final boolean value) {
        if (!menu.getCarried().isEmpty() || isQuickCrafting) return;
        cancelRename();
        storage = value;
        if (!value && WorkbenchClientState.hasSelection()) select(WorkbenchClientState.selectedSlot());
        updateFrame();
    }

    /**
     * Clamps the page, so stepping -1 from page 0 leaves it at 0.
     */
    private void changePage(final int direction) {
        if (!menu.getCarried().isEmpty() || isQuickCrafting) return;
        page = Mth.clamp(page + direction, 0, layout.pages() - 1);
        updateFrame();
    }

    /**
     * CREATE passes -1 as the slot because it targets no existing entry.
     */
    private static void sendAction(final WorkbenchActionPayload.Action action, final int slot) {
        ClientPacketDistributor.sendToServer(new WorkbenchActionPayload(action, slot));
    }

    /**
     * Does nothing unless a slot is selected and its detail is loaded.
     */
    private void selectedAction(final WorkbenchActionPayload.Action action) {
        if (WorkbenchClientState.hasSelection() && WorkbenchClientState.detailLoaded()) sendAction(action, WorkbenchClientState.selectedSlot());
    }

    /**
     * Any rename and preview gesture are dropped and the detail is cleared before the new slot is
     * selected and SELECT is sent. Until detail is loaded again, drawPreview skips and the ready
     * buttons stay disabled.
     */
    private void select(final int slot) {
        cancelRename();
        previewMouseButton = -1;
        snapshot.resetView();
        WorkbenchClientState.clearDetail();
        WorkbenchClientState.selectSlot(slot);
        sendAction(WorkbenchActionPayload.Action.SELECT, slot);
        materialScroll = 0;
    }

    /**
     * Per-frame entry point. It measures the frame delta, smooths the pointer tilt, runs
     * updateFrame so poses match this frame, then draws the library, preview and materials in that
     * order.
     */
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        final long frame = System.nanoTime();
        frameDelta = Math.min(.1f, (frame - lastFrame) / 1_000_000_000f);
        lastFrame = frame;
        if (closingAt == 0) {
            // Maps the mouse to [-1, 1] across the screen, then scales it by the tilt. The left
            // edge targets -1.2 and the centre targets 0.
            pointerX = WorkbenchMotion.follow(pointerX, Mth.clamp(mouseX / (float) width * 2 - 1, -1f, 1f) * MAX_PANEL_TILT, frameDelta);
            pointerY = WorkbenchMotion.follow(pointerY, Mth.clamp(mouseY / (float) height * 2 - 1, -1f, 1f) * (MAX_PANEL_TILT / 2), frameDelta);
        }
        updateFrame();
        drawLibrary(graphics, mouseX, mouseY);
        drawPreview(graphics, mouseX, mouseY);
        drawMaterials(graphics, mouseX, mouseY);
    }

    private void drawLibrary(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        panelText(graphics, Component.translatable("screen.mod_blueprint.workbench.blueprint_list"), leftPos, topPos, 0xffd3eef5);
        for (int index = 0; index < layout.pageSize(); index++) {
            // slot is the menu index of this grid cell on the current page.
            final int slot = page * layout.pageSize() + index, x = leftPos + layout.slotX(index), y = topPos + layout.blueprintY(index);
            final Matrix3x2f transform = leftPose.element(x, y, 16, 16);
            // Cells almost faded out are skipped entirely, including their hover update.
            if (leftPose.opacity(y) <= .001f) continue;
            updateSlotHover(slot, WorkbenchPanelPose.contains(transform, mouseX, mouseY, x, y, 16, 16));
            graphics.pose().pushMatrix();
            graphics.pose().mul(transform);
            drawSlot(graphics, x, y, slot == WorkbenchClientState.selectedSlot(), slotHover[slot]);
            final ItemStack stack = menu.getSlot(slot).getItem();
            // Items are drawn by hand only in browse mode or during animation. When storage mode
            // is interactive, the enabled slots are drawn through extractSlot instead, and drawing
            // here would double them.
            if ((!storage || !interactive()) && leftPose.opacity(y) > .05f && !stack.isEmpty()) {
                graphics.fakeItem(stack, x, y);
                if (interactive() && WorkbenchPanelPose.contains(transform, mouseX, mouseY, x, y, 16, 16))
                    graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
            }
            graphics.pose().popMatrix();
        }
        // Shown one-based: page 0 of 3 reads "1 / 3".
        final String pageText = page + 1 + " / " + layout.pages();
        panelText(graphics, Component.literal(pageText), leftPos + (layout.leftWidth() - font.width(pageText)) / 2,
            topPos + 94, 0xffc8dce7);
        if (storage) {
            panelText(graphics, Component.translatable("container.inventory"), leftPos + 6, topPos + 111, 0xffc8dce7);
            // The 36 inventory slots follow the blueprint slots in the menu, at BLUEPRINT_SLOTS +
            // i.
            for (int i = 0; i < 36; i++) {
                final int x = leftPos + layout.slotX(i), y = topPos + layout.inventoryY(i);
                if (leftPose.opacity(y) <= .001f) continue;
                updateSlotHover(BlueprintWorkbenchMenu.BLUEPRINT_SLOTS + i,
                    WorkbenchPanelPose.contains(leftPose.element(x, y, 16, 16), mouseX, mouseY, x, y, 16, 16));
                graphics.pose().pushMatrix();
                graphics.pose().mul(leftPose.element(x, y, 16, 16));
                drawSlot(graphics, x, y, false, slotHover[BlueprintWorkbenchMenu.BLUEPRINT_SLOTS + i]);
                // As with blueprint slots, items are drawn here only while not interactive;
                // otherwise the container draws them.
                if (!interactive() && leftPose.opacity(y) > .05f)
                    graphics.fakeItem(menu.getSlot(BlueprintWorkbenchMenu.BLUEPRINT_SLOTS + i).getItem(), x, y);
                graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Text is transformed as a box of its own width and 9 px height. It fades with the left pose's
     * opacity at its row and is skipped when nearly invisible.
     */
    private void panelText(final GuiGraphicsExtractor graphics, final Component text, final int x, final int y, final int color) {
        if (leftPose.opacity(y) <= .001f) return;
        graphics.pose().pushMatrix();
        graphics.pose().mul(leftPose.element(x, y, font.width(text), 9));
        graphics.text(font, text, x, y, tint(color, leftPose.opacity(y)), false);
        graphics.pose().popMatrix();
    }

    /**
     * Eases the hover toward 1 only while interactive and hovered, so hovering during animation
     * shows no highlight.
     */
    private void updateSlotHover(final int index, final boolean hovered) {
        slotHover[index] = WorkbenchMotion.follow(slotHover[index], interactive() && hovered ? 1 : 0, frameDelta);
    }

    /**
     * Draws an 18 px border, then a 16 px face. The hover outline alpha is hover * 240 and the
     * fill alpha is hover * 48, so hover 0.5 gives 120 and 24 before the opacity scaling.
     */
    private void drawSlot(final GuiGraphicsExtractor graphics, final int x, final int y, final boolean selected, final float hover) {
        final float alpha = leftPose.opacity(y);
        graphics.fill(x - 1, y - 1, x + 17, y + 17, tint(selected ? 0xdc69bacb : 0xa34a6475, alpha));
        graphics.fill(x, y, x + 16, y + 16, tint(selected ? 0xd1284b5d : 0xac101c29, alpha));
        if (hover > .01f) {
            graphics.outline(x - 1, y - 1, 18, 18, tint((Math.round(hover * 240) << 24) | 0xa4ecfa, alpha));
            graphics.fill(x, y, x + 16, y + 16, tint((Math.round(hover * 48) << 24) | 0x7edbee, alpha));
        }
    }

    private void drawPreview(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        if (!WorkbenchClientState.detailLoaded()) return;
        final int x = layout.snapshotX(), w = layout.snapshotWidth(), top = layout.previewTop(), bottom = layout.previewBottom();
        final String name = WorkbenchClientState.blueprintName();
        // The name is cut to the snapshot width. Math.max keeps the width argument at least 1 on
        // very narrow layouts.
        final String fitted = font.plainSubstrByWidth(name, Math.max(1, w - 4));
        graphics.text(font, fitted, x + (w - font.width(fitted)) / 2, top - 18, tint(0xfff1f7fb), true);
        // Elliptical ground shadow under the snapshot.
        final int ground = bottom - 4;
        // Eleven rows, from -5 to 5, form the ellipse. Each half-width is sqrt(1 - row² / 36) * w
        // * 0.42: with w = 200, row 0 gives 84 and row 5 gives about 46.
        for (int row = -5; row <= 5; row++) {
            final int radius = (int) (Math.sqrt(1 - row * row / 36.0) * w * .42);
            graphics.fill(x + w / 2 - radius, ground + row, x + w / 2 + radius, ground + row + 1, tint(0x183ed3e6));
        }
        if (WorkbenchClientState.detailLoaded()) {
            // The bob is 1.5 * sin(1.5 * seconds) rounded, giving values from -1 to 2.
            if (previewMouseButton < 0) previewBob = Math.round((float) Math.sin((System.nanoTime() - openedAt) / 1_000_000_000d * 1.5) * 1.5f);
            // The snapshot slides up into place as it reveals: reveal 0.5 puts it 7 px low. Its
            // height matches the area canUsePreview tests.
            snapshot.draw(graphics, x, top + previewBob + Math.round((1 - reveal) * 14), w, bottom - top - 8, reveal);
            // A warning mark is shown, with a tooltip over the preview, when the snapshot detail
            // is truncated.
            if (WorkbenchClientState.truncated()) {
                graphics.text(font, "!", x + w - 7, bottom - 12, tint(0xffffc278), true);
                if (inside(mouseX, mouseY, x, top, w, bottom - top))
                    graphics.setTooltipForNextFrame(font, Component.translatable("screen.mod_blueprint.workbench.snapshot_truncated"), mouseX, mouseY);
            }
        }
    }

    /**
     * Clamped to between 1 and 5 columns. A 240 px snapshot gives 5, and a 30 px one gives 1.
     */
    private int materialColumns() { return Math.max(1, Math.min(5, layout.snapshotWidth() / MATERIAL_CELL)); }

    private void drawMaterials(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        final List<WorkbenchClientState.MaterialLine> materials = WorkbenchClientState.materials();
        if (materials.isEmpty()) return;
        final int columns = materialColumns();
        // Keeps the scroll within the last row. For example, 7 materials in 4 columns make 2 rows,
        // so the maximum scroll is 1.
        materialScroll = Mth.clamp(materialScroll, 0, Math.max(0, (materials.size() + columns - 1) / columns - 1));
        // The strip sits 58 px above the screen bottom. Each cell takes an equal share of the
        // snapshot width.
        final int cell = layout.snapshotWidth() / columns, y = height - 58;
        graphics.text(font, Component.translatable("screen.mod_blueprint.workbench.materials"),
            layout.snapshotX(), y - 12, tint(0xffaacad8), false);
        for (int col = 0; col < columns; col++) {
            final int index = materialScroll * columns + col;
            if (index >= materials.size()) break;
            final WorkbenchClientState.MaterialLine line = materials.get(index);
            final int x = layout.snapshotX() + col * cell;
            graphics.fill(x, y, x + cell - 3, y + 32, tint(0xa20c1a28));
            // Icons wait until reveal passes 0.1, so they do not appear before their cells have
            // faded in.
            if (reveal > .1f) graphics.fakeItem(line.icon(), x + (cell - 16) / 2, y + 1);
            final String count = line.available() + "/" + line.required();
            final String fittedCount = font.plainSubstrByWidth(count, cell - 4);
            // Counts turn green once available reaches required.
            graphics.text(font, fittedCount, x + (cell - font.width(fittedCount)) / 2, y + 21,
                tint(line.available() >= line.required() ? 0xff99d7aa : 0xffe2d7c8), false);
            if (inside(mouseX, mouseY, x, y, cell, 32))
                graphics.setTooltipForNextFrame(font, Component.translatable("screen.mod_blueprint.workbench.material_count",
                    line.icon().getHoverName(), line.available(), line.required()), mouseX, mouseY);
        }
    }

    private int tint(final int color) { return tint(color, reveal); }

    // Scales the alpha byte, keeping it at least 1.
    private static int tint(final int color, final float alpha) {
        // Example: alpha byte 0xa2 (162) at alpha 0.5 becomes 81.
        return (color & 0xffffff) | (Math.max(1, Math.round((color >>> 24) * alpha)) << 24);
    }

    /**
     * The left and top edges are inside; the right and bottom edges are outside.
     */
    private static boolean inside(final double x, final double y, final int left, final int top, final int w, final int h) {
        return x >= left && x < left + w && y >= top && y < top + h;
    }

    /**
     * Does nothing without a selection, or when the selected item yields no blueprint id.
     * Otherwise the box starts with the current name.
     */
    private void startRename() {
        final int slot = WorkbenchClientState.selectedSlot();
        if (slot < 0) return;
        BlueprintItemFactory.blueprintId(menu.getSlot(slot).getItem()).ifPresent(id -> {
            renameTarget = id;
            createRenameBox(WorkbenchClientState.blueprintName());
        });
    }

    /**
     * The box sits where the rename button is. It takes rightPose if one exists; otherwise the
     * next updateFrame sets it. Focus is moved to it so keystrokes reach it.
     */
    private void createRenameBox(final String value) {
        renameBox = new TiltedWorkbenchEditBox(font, layout.rightX() + 8, layout.actionY(2) + 3, layout.rightWidth() - 8, 20,
            Component.translatable("screen.mod_blueprint.rename_hint"));
        if (rightPose != null) renameBox.setPanelPose(rightPose);
        // The typed name is limited to the stored name length. The server receives it trimmed on Enter.
        renameBox.setMaxLength(BlueprintMetadata.MAX_NAME_LENGTH);
        renameBox.setValue(value);
        addRenderableWidget(renameBox);
        setFocused(renameBox);
        renameBox.setFocused(true);
    }

    /**
     * Removes the box and clears focus. The target is cleared even when no box exists, which stops
     * init from recreating one.
     */
    private void cancelRename() {
        if (renameBox != null) {
            removeWidget(renameBox);
            setFocused(null);
            renameBox = null;
        }
        renameTarget = null;
    }

    /**
     * All keys are swallowed while closing. During a rename every key is consumed: Enter sends the
     * trimmed name if it is non-empty and closes the box, Escape closes it, and any other key goes
     * to the box, so the inventory key cannot close the screen.
     */
    @Override public boolean keyPressed(final KeyEvent event) {
        if (closingAt != 0) return true;
        if (renameBox != null) {
            if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                final String name = renameBox.getValue().trim();
                if (!name.isEmpty() && renameTarget != null)
                    ClientPacketDistributor.sendToServer(new RenameBlueprintPayload(renameTarget, name));
                cancelRename();
            } else if (event.isEscape()) cancelRename();
            else renameBox.keyPressed(event);
            return true;
        }
        // During the opening animation only Escape passes through.
        if (!interactive() && !event.isEscape()) return true;
        return super.keyPressed(event);
    }

    @Override public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (!interactive()) return true;
        // Clicks are ignored while a preview gesture is active.
        if (previewMouseButton >= 0) return true;
        // A click outside the edit box cancels the rename and is then handled normally.
        if (renameBox != null && !renameBox.isMouseOver(event.x(), event.y())) cancelRename();
        // Over the preview, left-click starts a rotation drag and middle-click resets the view.
        // Other buttons fall through.
        if (canUsePreview(event.x(), event.y())) {
            if (event.button() == 0) {
                previewMouseButton = event.button();
                snapshot.beginDrag();
                setFocused(null);
                return true;
            }
            if (event.button() == 2) {
                previewMouseButton = event.button();
                snapshot.resetView();
                return true;
            }
        }
        // In browse mode, clicks on a blueprint cell never reach the container. Only a left-click
        // on a non-empty cell selects it, and other clicks on a cell are consumed.
        if (!storage) for (int local = 0; local < layout.pageSize(); local++) {
            final int x = leftPos + layout.slotX(local), y = topPos + layout.blueprintY(local);
            if (WorkbenchPanelPose.contains(leftPose.element(x, y, 16, 16), event.x(), event.y(), x, y, 16, 16)) {
                final int index = page * layout.pageSize() + local;
                if (event.button() == 0 && !menu.getSlot(index).getItem().isEmpty()) select(index);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * The preview takes input only when interactive, with loaded detail that has blocks or
     * entities, with an empty cursor, and with the pointer inside the drawn snapshot area.
     */
    private boolean canUsePreview(final double x, final double y) {
        return interactive() && WorkbenchClientState.detailLoaded()
            && (!WorkbenchClientState.snapshotBlocks().isEmpty() || !WorkbenchClientState.snapshotEntities().isEmpty())
            && menu.getCarried().isEmpty() && !isQuickCrafting
            && inside(x, y, layout.snapshotX(), layout.previewTop(), layout.snapshotWidth(), layout.previewBottom() - layout.previewTop() - 8);
    }

    /**
     * During a gesture every drag is captured, but only left-button drags rotate, and only while
     * interactive with an empty cursor.
     */
    @Override public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        if (previewMouseButton >= 0) {
            if (interactive() && menu.getCarried().isEmpty() && event.button() == 0) snapshot.rotate(dx, dy);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    /**
     * Only releasing the button that started the gesture ends it. A rotate drag is also finished
     * on the snapshot.
     */
    @Override public boolean mouseReleased(final MouseButtonEvent event) {
        if (previewMouseButton >= 0) {
            if (event.button() == previewMouseButton) {
                if (previewMouseButton == 0) snapshot.endDrag();
                previewMouseButton = -1;
            }
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Scroll priority runs: preview zoom, then library paging, then the material strip, then the
     * container.
     */
    @Override public boolean mouseScrolled(final double x, final double y, final double dx, final double dy) {
        if (!interactive()) return true;
        if (canUsePreview(x, y)) {
            snapshot.zoom(dy);
            return true;
        }
        if (previewMouseButton >= 0) return true;
        final Matrix3x2f libraryBounds = leftPose.element(leftPos, topPos + 32, layout.leftWidth(), 76);
        if (WorkbenchPanelPose.contains(libraryBounds, x, y, leftPos, topPos + 32, layout.leftWidth(), 76)) {
            // Scrolling up (dy > 0) goes to the previous page.
            changePage(-(int) Math.signum(dy));
            return true;
        }
        // The band from height - 72 to height - 24 covers the strip at height - 58 plus its label
        // above.
        if (inside(x, y, layout.snapshotX(), height - 72, layout.snapshotWidth(), 48)) {
            final int rows = (WorkbenchClientState.materials().size() + materialColumns() - 1) / materialColumns();
            materialScroll = Mth.clamp(materialScroll - (int) Math.signum(dy), 0, Math.max(0, rows - 1));
            return true;
        }
        return super.mouseScrolled(x, y, dx, dy);
    }

    /**
     * The slot is drawn under the left pose. The pose element takes screen coordinates, while the
     * slot draws at coordinates relative to leftPos and topPos, so the origin is shifted out and
     * back around it. The hover overlay here is not scaled by opacity.
     */
    @Override protected void extractSlot(final GuiGraphicsExtractor graphics, final Slot slot, final int mouseX, final int mouseY) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(-leftPos, -topPos);
        graphics.pose().mul(leftPose.element(leftPos + slot.x, topPos + slot.y, 16, 16));
        graphics.pose().translate(leftPos, topPos);
        super.extractSlot(graphics, slot, mouseX, mouseY);
        final float hover = slotHover[slot.index];
        if (hover > .01f) graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, (Math.round(hover * 48) << 24) | 0x7edbee);
        graphics.pose().popMatrix();
    }

    /**
     * Hover and click hit tests use the same tilted transform as drawing. Before the first pose
     * exists, nothing counts as hovered.
     */
    protected boolean isHovering(final int x, final int y, final int w, final int h, final double mouseX, final double mouseY) {
        if (leftPose == null) return false;
        return WorkbenchPanelPose.contains(leftPose.element(leftPos + x, topPos + y, w, h), mouseX, mouseY, leftPos + x, topPos + y, w, h);
    }

    /**
     * No click is ever treated as outside the container area.
     */
    protected boolean hasClickedOutside(final double x, final double y, final int xo, final int yo) { return false; }

    /**
     * Default container labels are left out; panel titles are drawn by panelText.
     */
    protected void extractLabels(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {}

    @Override public int getImageWidth() { return layout == null ? super.getImageWidth() : layout.leftWidth(); }

    /**
     * Starts the exit animation instead of closing. The guard keeps the first close time and
     * reveal if onClose is called again.
     */
    @Override public void onClose() {
        snapshot.stopMotion();
        previewMouseButton = -1;
        if (closingAt == 0) {
            cancelRename();
            closingReveal = reveal;
            closingAt = System.nanoTime();
        }
    }

    // Actually closes once the closing animation has played.
    protected void containerTick() {
        // 180 ms matches the exit fade length in updateFrame.
        if (closingAt != 0 && System.nanoTime() - closingAt >= 180_000_000L) super.onClose();
    }

    /**
     * Clears the detail and the material scroll on removal, so the next screen starts without
     * stale preview data.
     */
    @Override public void removed() {
        snapshot.stopMotion();
        previewMouseButton = -1;
        super.removed();
        WorkbenchClientState.clearDetail();
        materialScroll = 0;
    }
}
