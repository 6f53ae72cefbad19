/*
 * Runs the screen of a master construction table: a left panel lists projections, a right panel
 * holds three region radius boxes and two build buttons, and the middle shows the selected
 * blueprint's preview and one row of materials. A storage tab instead draws the menu's slots on a
 * tilted panel. Every background frame runs updateFrame, which rebuilds the panel poses, places
 * the widgets, sets what is visible and active, and matches the selection to the projection list
 * in MasterTableClientState. Mouse and key input is routed in a fixed order: material picker,
 * rename box, preview, materials, list. Each choice goes to the server as a payload, while
 * containerTick pulls the synced radii back into the boxes.
 */
package io.github.midetia.blueprint.client;

import io.github.midetia.blueprint.client.master.MasterMaterialPicker;
import io.github.midetia.blueprint.client.master.MasterTableLayout;
import io.github.midetia.blueprint.client.workbench.FloatingWorkbenchButton;
import io.github.midetia.blueprint.client.workbench.FloatingWorkbenchScene;
import io.github.midetia.blueprint.client.workbench.TiltedWorkbenchEditBox;
import io.github.midetia.blueprint.client.workbench.WorkbenchClientState;
import io.github.midetia.blueprint.client.workbench.WorkbenchPanelPose;
import io.github.midetia.blueprint.client.workbench.WorkbenchSnapshotPreview;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.menu.MasterConstructionTableMenu;
import io.github.midetia.blueprint.network.RenameBlueprintPayload;
import io.github.midetia.blueprint.network.construction.MasterTableActionPayload;
import io.github.midetia.blueprint.network.construction.MasterTableProjectionsPayload;
import io.github.midetia.blueprint.network.construction.MasterTableRegionPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.lwjgl.glfw.GLFW;

/** Master construction table: projection list, region radius, material overview, preview and storage tab. */
public final class MasterConstructionTableScreen extends AbstractContainerScreen<MasterConstructionTableMenu> {
    /**
     * Drives the open and close animation and makes each panel pose; ready() gates most input and
     * reveal() fades the preview and materials.
     */
    private final FloatingWorkbenchScene scene = new FloatingWorkbenchScene();
    private final WorkbenchSnapshotPreview snapshot = new WorkbenchSnapshotPreview();

    /**
     * Rebuilt from the screen size on every init, so widget positions follow a resize.
     */
    private MasterTableLayout layout;
    /**
     * Recomputed every frame in updateFrame; storagePose is null until the first updateFrame,
     * which is why isHovering checks it.
     */
    private WorkbenchPanelPose leftPose, rightPose, storagePose;
    private FloatingWorkbenchButton buildTab, materialsTab, quickBuild, enterMode, previous, next;
    /**
     * Indexed 0, 1 and 2 for X, Y and Z, the same order applyRegion passes to the region payload.
     */
    private final TiltedWorkbenchEditBox[] radius = new TiltedWorkbenchEditBox[3];
    /**
     * True only while containerTick writes synced values, so the responder does not send those
     * values back as a new region.
     */
    private boolean syncingRadius;
    private TiltedWorkbenchEditBox rename;
    /**
     * renameProjection is the row being renamed and renameTarget is the blueprint id sent on
     * commit. The selection is kept by id rather than row, so it can be found again after the list
     * changes.
     */
    private UUID renameProjection, renameTarget, selectedProjection;
    /**
     * Holds the last list object seen; syncSelection compares by reference, so it reacts only when
     * the client state hands over a new list.
     */
    private List<MasterTableProjectionsPayload.Entry> previousProjections = List.of();
    private MasterMaterialPicker picker;
    private boolean storage;
    /**
     * -1 when no preview gesture is held, otherwise the mouse button (0 rotates, 2 resets) that
     * started it, kept until that button is released.
     */
    private int listScroll, materialScroll, previewButton = -1;

    /**
     * Clears any detail left from an earlier screen and starts the menu on storage tab 0.
     */
    public MasterConstructionTableScreen(MasterConstructionTableMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 360, 300);
        WorkbenchClientState.clearDetail();
        menu.setStorageTab(0);
    }

    @Override
    protected void init() {
        // init also runs on resize, and super.init drops every widget, so the typed radii, rename
        // text and picker search are saved first and restored below.
        var draft = new String[3];
        for (int i = 0; i < 3; i++) draft[i] = radius[i] == null ? null : radius[i].getValue();
        var renameDraft = rename == null ? null : rename.getValue();
        var query = picker == null ? "" : picker.search.getValue();
        var source = picker == null ? -1 : picker.sourceId;
        super.init();
        layout = MasterTableLayout.of(width, height);
        // Offsets the container so a slot at GRID_LEFT, GRID_TOP in menu space lands exactly on
        // the layout's storage corner.
        leftPos = layout.storageX() - MasterConstructionTableMenu.GRID_LEFT;
        topPos = layout.storageY() - MasterConstructionTableMenu.GRID_TOP;
        scene.open();
        snapshot.stopMotion();
        // Any drag in progress is dropped, because its release may never reach the rebuilt screen.
        previewButton = -1;

        buildTab = button("screen.mod_blueprint.master.tab_build", false, () -> switchTab(false));
        materialsTab = button("screen.mod_blueprint.master.tab_materials", false, () -> switchTab(true));
        quickBuild = button("screen.mod_blueprint.construction.quick_build", true,
                () -> action(MasterTableActionPayload.Action.QUICK_BUILD, -1));
        enterMode = button("screen.mod_blueprint.master.enter_build_mode", false,
                () -> action(MasterTableActionPayload.Action.ENTER_BUILD_MODE, -1));
        previous = button("button.mod_blueprint.workbench.previous", false,
                () -> page(-1));
        next = button("button.mod_blueprint.workbench.next", false, () -> page(1));
        // Synced values fill a box only when it had no draft: on first open draft is null and the
        // server radius shows, while after a resize a typed "12" is kept.
        int[] values = {menu.syncedRadiusX(), menu.syncedRadiusY(), menu.syncedRadiusZ()};
        String[] keys = {"radius_x", "radius_y", "radius_z"};
        for (int i = 0; i < 3; i++) {
            radius[i] = addRenderableWidget(new TiltedWorkbenchEditBox(font, 0, 0, 44, 18,
                    Component.translatable("screen.mod_blueprint.master." + keys[i])));
            // Three characters cap a radius at 999.
            radius[i].setMaxLength(3);
            radius[i].setValue(draft[i] == null ? Integer.toString(values[i]) : draft[i]);
        }
        // Typing "1a2" strips to "12", and setValue fires the responder again with clean text,
        // which then sends the region. An empty box passes the check, but applyRegion fails to
        // parse it and sends nothing.
        for (var box : radius) {
            box.setResponder(text -> {
                var digits = text.replaceAll("[^0-9]", "");
                if (!digits.equals(text)) box.setValue(digits);
                else if (!syncingRadius) applyRegion();
            });
        }
        // Both widgets were discarded by super.init and are rebuilt from the drafts;
        // renameProjection and renameTarget are not cleared, so a restored rename still targets
        // the same row.
        rename = null;
        picker = null;
        if (renameDraft != null) createRename(renameDraft);
        if (source >= 0) openPicker(source, query);
        // Uses the screen centre as the mouse position until the first real frame supplies the
        // cursor.
        updateFrame(width / 2, height / 2);
    }

    /**
     * Each button's tooltip repeats its label, and the button is registered so it renders and
     * takes clicks.
     */
    private FloatingWorkbenchButton button(String key, boolean primary, Runnable callback) {
        var button = new FloatingWorkbenchButton(Component.translatable(key), primary,
                ignored -> callback.run());
        button.setTooltip(Tooltip.create(button.getMessage()));
        return addRenderableWidget(button);
    }

    private void place(FloatingWorkbenchButton b, int x, int y, int w, int h, WorkbenchPanelPose pose) {
        b.setX(x);
        b.setY(y);
        b.setWidth(w);
        b.setHeight(h);
        b.setPanelPose(pose);
    }

    /**
     * False while a stack is carried or a quick-craft drag is in progress; tab switches, paging,
     * list clicks and preview gestures all require it.
     */
    private boolean cursorFree() {
        return menu.getCarried().isEmpty() && !isQuickCrafting;
    }

    /**
     * Panels take input only once the scene reports ready and no material picker covers them.
     */
    private boolean ready() {
        return scene.ready() && picker == null;
    }

    private void updateFrame(int mx, int my) {
        scene.update(mx, my, width, height);
        var l = layout.sides();
        // The left and right panels tilt by opposite amounts, while the storage panel has no tilt.
        leftPose = scene.pose(l.leftX() + l.leftWidth() / 2f, height / 2f, 27, l.top(),
                190f);
        rightPose = scene.pose(l.rightX() + l.rightWidth() / 2f, height / 2f, -27, l.top(),
                180f);
        storagePose = scene.pose(width / 2f, layout.storageY() + 98, 0, 4,
                layout.storageY() + 196);
        // On the storage tab both 82-wide tabs sit centred at the top: width/2-84 to width/2-2,
        // then width/2+2 to width/2+84. Otherwise they split the top of the left panel in two with
        // a 4-pixel gap.
        int tabX = storage ? width / 2 - 84 : l.leftX(), tabY = storage ? 4 : l.top() + 8;
        int tabWidth = storage ? 82 : (l.leftWidth() - 4) / 2;
        var tabPose = storage ? storagePose : leftPose;
        place(buildTab, tabX, tabY, tabWidth, 22, tabPose);
        place(materialsTab, tabX + tabWidth + 4, tabY, tabWidth, 22, tabPose);
        place(quickBuild, l.rightX(), l.top() + 118, l.rightWidth(), 26, rightPose);
        place(enterMode, l.rightX(), l.top() + 151, l.rightWidth(), 26, rightPose);
        place(previous, layout.storageX() - 30, layout.storageY() + 54, 24, 20, storagePose);
        place(next, layout.storageX() + 168, layout.storageY() + 54, 24, 20, storagePose);
        boolean usable = ready() && cursorFree();
        buildTab.visible = materialsTab.visible = picker == null;
        // The tab already shown is disabled, so only the other tab can be clicked.
        buildTab.active = usable && storage;
        materialsTab.active = usable && !storage;
        quickBuild.visible = enterMode.visible = !storage && picker == null;
        // Quick build waits until detail for the selection is loaded, which is cleared on each new
        // selection.
        quickBuild.active = usable && WorkbenchClientState.detailLoaded();
        enterMode.active = usable;
        previous.visible = next.visible = storage && picker == null;
        // Storage has two pages, 0 and 1, so previous works only on page 1 and next only on page
        // 0.
        previous.active = usable && menu.materialStoragePage() > 0;
        next.active = usable && menu.materialStoragePage() < 1;
        for (int i = 0; i < 3; i++) {
            var box = radius[i];
            box.setX(l.rightX() + 23);
            box.setY(l.top() + 34 + i * 26);
            box.setWidth(l.rightWidth() - 26);
            box.setPanelPose(rightPose);
            // A box is hidden once its row's panel opacity drops to 0.08 or below.
            box.visible = !storage && picker == null && rightPose.opacity(box.getY()) > 0.08f;
            box.active = usable;
        }
        // Runs every frame; the menu sees tab 1 only while storage is shown and ready, so it falls
        // back to 0 while the picker is open or the scene animates.
        menu.setStorageTab(storage && ready() ? 1 : 0, menu.materialStoragePage());
        for (var slot : menu.slots) {
            if (slot instanceof MasterConstructionTableMenu.GroupedSlot grouped) grouped.setProjected(true);
        }
        syncSelection();
        // With 10 projections and 6 rows the scroll stays within 0..4; with fewer projections than
        // rows it is 0.
        listScroll = Mth.clamp(listScroll, 0,
                Math.max(0, MasterTableClientState.projections().size() - layout.listRows()));
        // The rename box follows its row. If the row scrolls out of view or its projection is gone
        // (index -1, below any scroll), the rename is dropped.
        if (rename != null) {
            int index = projectionIndex(renameProjection);
            if (index < listScroll || index >= listScroll + layout.listRows()) cancelRename();
            else {
                rename.setX(l.leftX() + 3);
                rename.setY(layout.rowY(index - listScroll) + 2);
                rename.setWidth(l.leftWidth() - 25);
                rename.setPanelPose(leftPose);
                rename.visible = !storage && picker == null;
                rename.active = usable;
            }
        }
    }

    /**
     * Linear search by projection id, returning -1 for a null id or an id not in the list.
     */
    private int projectionIndex(UUID id) {
        var entries = MasterTableClientState.projections();
        for (int i = 0; id != null && i < entries.size(); i++) {
            if (entries.get(i).projectionId().equals(id)) return i;
        }
        return -1;
    }

    /**
     * When the list changes, the selection either vanished, which clears the selection, detail,
     * view and picker, or moved. Example: selected at 3 with one earlier entry removed gives index
     * 2, so the menu and server are told SELECT 2.
     */
    private void syncSelection() {
        var entries = MasterTableClientState.projections();
        if (entries == previousProjections) return;
        previousProjections = entries;
        if (selectedProjection == null) return;
        int index = projectionIndex(selectedProjection);
        if (index < 0) {
            selectedProjection = null;
            menu.selectSlot(-1);
            WorkbenchClientState.clearDetail();
            snapshot.resetView();
            if (picker != null) closePicker();
        } else if (index != menu.selectedSlot()) {
            menu.selectSlot(index);
            WorkbenchClientState.clearDetail();
            action(MasterTableActionPayload.Action.SELECT, index);
        }
    }

    /**
     * Sends actions that need only an index, with NO_TARGET as the item.
     */
    private static void action(MasterTableActionPayload.Action action, int index) {
        ClientPacketDistributor.sendToServer(new MasterTableActionPayload(action, index,
                MasterTableActionPayload.NO_TARGET));
    }

    /**
     * Sends all three radii together; if any box is empty the parse throws and nothing is sent.
     */
    private void applyRegion() {
        try {
            ClientPacketDistributor.sendToServer(new MasterTableRegionPayload(
                    Integer.parseInt(radius[0].getValue()), Integer.parseInt(radius[1].getValue()),
                    Integer.parseInt(radius[2].getValue())));
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Refused while the cursor holds a stack. Otherwise it ends rename, focus and preview motion
     * before the frame is relaid for the new tab.
     */
    private void switchTab(boolean value) {
        if (!cursorFree()) return;
        cancelRename();
        setFocused(null);
        snapshot.stopMotion();
        previewButton = -1;
        storage = value;
        updateFrame(width / 2, height / 2);
    }

    /**
     * Keeps the page within 0..1 and leaves the menu on storage tab 1.
     */
    private void page(int delta) {
        if (cursorFree()) menu.setStorageTab(1, Mth.clamp(menu.materialStoragePage() + delta, 0, 1));
    }

    /**
     * The open picker replaces every other panel in the drawing.
     */
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        updateFrame(mx, my);
        if (picker != null) {
            picker.draw(g, mx, my);
            return;
        }
        if (storage) drawStorage(g, mx, my);
        else {
            drawList(g, mx, my);
            drawPreview(g, mx, my);
            drawMaterials(g, mx, my);
            drawRegion(g);
        }
    }

    /**
     * Skips text that is almost invisible and draws the rest inside its element's tilt, faded by
     * the panel opacity at that height.
     */
    private void text(GuiGraphicsExtractor g, WorkbenchPanelPose pose, Component text, int x, int y,
            int color) {
        if (pose.opacity(y) <= 0.005f) return;
        g.pose().pushMatrix();
        g.pose().mul(pose.element(x, y, font.width(text), 9));
        g.text(font, text, x, y, tint(color, pose.opacity(y)), false);
        g.pose().popMatrix();
    }

    /**
     * Scales the alpha byte and keeps at least 1. Example: 0xFFD3EEF5 at 0.5 gives 255*0.5=127.5,
     * rounded to 128, so 0x80D3EEF5; at 0 the alpha becomes 1.
     */
    private static int tint(int color, float alpha) {
        return (color & 0x00FFFFFF) | (Math.max(1, Math.round((color >>> 24) * alpha)) << 24);
    }

    /**
     * Each 18-pixel row maps the mouse into its own untilted space, so hover matches the tilted
     * drawing. The rightmost 18 pixels are the cancel mark, the same zone mouseClicked uses.
     */
    private void drawList(GuiGraphicsExtractor g, int mx, int my) {
        var l = layout.sides();
        var entries = MasterTableClientState.projections();
        text(g, leftPose, Component.translatable("screen.mod_blueprint.master.projections"),
                l.leftX(), l.top() + 36, 0xFFD3EEF5);
        for (int row = 0; row < layout.listRows() && row + listScroll < entries.size(); row++) {
            int index = listScroll + row, x = l.leftX(), y = layout.rowY(row), w = l.leftWidth();
            float alpha = leftPose.opacity(y);
            if (alpha <= 0.005f) continue;
            var matrix = leftPose.element(x, y, w, 18);
            var mouse = WorkbenchPanelPose.local(matrix, mx, my);
            boolean hover = MasterTableLayout.inside(mouse.x, mouse.y, x, y, w, 18);
            var entry = entries.get(index);
            g.pose().pushMatrix();
            g.pose().mul(matrix);
            g.fill(x, y, x + w, y + 18, tint(entry.projectionId().equals(selectedProjection)
                    ? 0xD1284B5D : 0xAC101C29, alpha));
            g.outline(x, y, w, 18, tint(hover ? 0xEEA4ECFA
                    : 0x6086AAC6, alpha));
            // The name is left out on the row being renamed, where the rename box sits instead.
            if (!entry.projectionId().equals(renameProjection)) {
                var label = (entry.working() ? "★ " : "") + entry.name();
                g.text(font, font.plainSubstrByWidth(label, w - 26), x + 3, y + 5,
                        tint(entry.working() ? 0xFF83E1EE : 0xFFF0F7FA, alpha), false);
            }
            g.text(font, "−", x + w - 13, y + 5, tint(hover && mouse.x >= x + w - 18
                    ? 0xFFFF7777 : 0xFFCB8A8A, alpha), false);
            g.pose().popMatrix();
            if (hover && ready()) {
                g.setTooltipForNextFrame(font, mouse.x >= x + w - 18
                        ? Component.translatable("screen.mod_blueprint.master.cancel_projection")
                        : Component.literal(entry.name()), mx, my);
            }
        }
    }

    /**
     * Each axis letter sits 5 pixels below the top of its radius box, which starts at top+34+i*26.
     */
    private void drawRegion(GuiGraphicsExtractor g) {
        var l = layout.sides();
        text(g, rightPose, Component.translatable("screen.mod_blueprint.master.region_title"),
                l.rightX(), l.top() + 17, 0xFFD3EEF5);
        for (int i = 0; i < 3; i++) {
            text(g, rightPose, Component.literal(new String[]{"X", "Y", "Z"}[i]),
                    l.rightX() + 4, l.top() + 39 + i * 26, 0xFFC8DCE7);
        }
    }

    /**
     * The blueprint name is clipped to the snapshot width and centred; when the snapshot is
     * truncated, a "!" in its corner shows a tooltip inside a 12x14 area.
     */
    private void drawPreview(GuiGraphicsExtractor g, int mx, int my) {
        if (!WorkbenchClientState.detailLoaded()) return;
        var l = layout.sides();
        var name = font.plainSubstrByWidth(WorkbenchClientState.blueprintName(), l.snapshotWidth());
        g.text(font, name, l.snapshotX() + (l.snapshotWidth() - font.width(name)) / 2,
                layout.previewY() - 15, tint(0xFFF1F7FB, scene.reveal()), true);
        snapshot.draw(g, l.snapshotX(), layout.previewY(), l.snapshotWidth(), layout.previewHeight(),
                scene.reveal());
        if (WorkbenchClientState.truncated()) {
            int warningX = l.snapshotX() + l.snapshotWidth() - 8;
            int warningY = layout.previewY() + layout.previewHeight() - 12;
            g.text(font, "!", warningX, warningY, 0xFFFFC278, true);
            if (MasterTableLayout.inside(mx, my, warningX - 2, warningY - 2, 12, 14)) {
                g.setTooltipForNextFrame(font, Component.translatable(
                        "screen.mod_blueprint.workbench.snapshot_truncated"), mx, my);
            }
        }
    }

    private void drawMaterials(GuiGraphicsExtractor g, int mx, int my) {
        var materials = WorkbenchClientState.materials();
        if (materials.isEmpty()) return;
        int cols = layout.materialColumns(), cell = layout.materialCell(), y = layout.materialY();
        // materialScroll counts rows of one line each: 7 materials in 3 columns give 3 rows, so
        // scroll 0..2, and row 2 holds only index 6.
        materialScroll = Mth.clamp(materialScroll, 0, Math.max(0, (materials.size() + cols - 1) / cols - 1));
        // A negative available count marks an unlimited supply, shown as ∞ and selecting the
        // creative heading.
        g.text(font, Component.translatable(materials.stream().anyMatch(line -> line.available() < 0)
                ? "screen.mod_blueprint.construction.materials_creative"
                : "screen.mod_blueprint.construction.materials"), layout.sides().leftX(), y - 12,
                tint(0xFFAACAD8, scene.reveal()), false);
        int hover = layout.materialAt(mx, my, materialScroll, materials.size());
        for (int col = 0; col < cols && materialScroll * cols + col < materials.size(); col++) {
            int index = materialScroll * cols + col, x = layout.sides().leftX() + col * cell;
            var line = materials.get(index);
            g.fill(x, y, x + cell - 3, y + 36, tint(index == hover ? 0xC0396074
                    : 0xAC101C29, scene.reveal()));
            if (scene.reveal() > 0.05f) g.fakeItem(line.icon(), x + 3, y + 9);
            var amount = (line.available() < 0 ? "∞" : line.available()) + "/" + line.required();
            // The shortage colour applies only to finite counts below the requirement.
            g.text(font, font.plainSubstrByWidth(amount, cell - 25), x + 22, y + 14,
                    tint(line.available() >= 0 && line.available() < line.required()
                            ? 0xFFE2D7C8 : 0xFF99D7AA, scene.reveal()), false);
        }
        if (hover >= 0 && ready()) {
            var line = materials.get(hover);
            g.setTooltipForNextFrame(font, Component.translatable(
                    "screen.mod_blueprint.master.material_tooltip", line.icon().getHoverName(),
                    line.available() < 0 ? "∞" : Integer.toString(line.available()), line.required()), mx, my);
        }
    }

    /**
     * Draws slot frames for every grouped slot except blueprint slots and material slots of the
     * other page; items are drawn here only while the screen is not ready.
     */
    private void drawStorage(GuiGraphicsExtractor g, int mx, int my) {
        for (var slot : menu.slots) {
            if (!(slot instanceof MasterConstructionTableMenu.GroupedSlot grouped)
                    || grouped.group() == MasterConstructionTableMenu.GROUP_BLUEPRINTS || (grouped.group() == MasterConstructionTableMenu.GROUP_MATERIALS
                    && grouped.storagePage() != menu.materialStoragePage())) continue;
            int x = leftPos + slot.x, y = topPos + slot.y;
            float alpha = storagePose.opacity(y);
            if (alpha <= 0.005f) continue;
            g.pose().pushMatrix();
            g.pose().mul(storagePose.element(x, y, 16, 16));
            g.fill(x - 1, y - 1, x + 17, y + 17, tint(0xA34A6475, alpha));
            g.fill(x, y, x + 16, y + 16, tint(0xAC101C29, alpha));
            if (!ready() && alpha > 0.05f) g.fakeItem(slot.getItem(), x, y);
            g.pose().popMatrix();
        }
        text(g, storagePose, Component.translatable("container.inventory"), layout.storageX(),
                topPos + MasterConstructionTableMenu.PLAYER_GRID_TOP - 11, 0xFFC8DCE7);
        // Evaluates left to right as (page + 1) + "/2", so page 0 shows "1/2".
        text(g, storagePose, Component.literal(menu.materialStoragePage() + 1 + "/2"),
                layout.storageX() + 171, layout.storageY() + 81, 0xFFC8DCE7);
    }

    /**
     * Preview gestures need the build tab, a ready scene, a free cursor, loaded detail with at
     * least one block or entity, and the mouse inside the untilted preview box.
     */
    private boolean inPreview(double x, double y) {
        return !storage && ready() && cursorFree() && WorkbenchClientState.detailLoaded()
                && (!WorkbenchClientState.snapshotBlocks().isEmpty()
                || !WorkbenchClientState.snapshotEntities().isEmpty())
                && MasterTableLayout.inside(x, y, layout.sides().snapshotX(), layout.previewY(),
                layout.sides().snapshotWidth(), layout.previewHeight());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // While the scene animates or a preview gesture is held, every click is swallowed.
        if (!scene.ready() || previewButton >= 0) return true;
        if (picker != null) {
            // Clicks on the search box reach it normally. A left click on an item sends
            // REPLACE_MATERIAL for the picker's source and closes it, a click outside closes it,
            // and any other click inside is swallowed.
            if (picker.search.isMouseOver(e.x(), e.y())) return super.mouseClicked(e, doubleClick);
            var item = picker.itemAt(e.x(), e.y());
            if (e.button() == 0 && item != null) {
                ClientPacketDistributor.sendToServer(new MasterTableActionPayload(
                        MasterTableActionPayload.Action.REPLACE_MATERIAL, picker.sourceId,
                        BuiltInRegistries.ITEM.getKey(item)));
                closePicker();
            } else if (!picker.contains(e.x(), e.y())) closePicker();
            return true;
        }
        if (rename != null && rename.isMouseOver(e.x(), e.y())) return super.mouseClicked(e, doubleClick);
        // Clicking away discards the rename without sending it; only Enter commits it.
        if (rename != null) cancelRename();
        // A left button starts rotating and a middle button resets the view; both hold
        // previewButton until released.
        if (inPreview(e.x(), e.y()) && (e.button() == 0 || e.button() == 2)) {
            previewButton = e.button();
            setFocused(null);
            if (e.button() == 0) snapshot.beginDrag();
            else snapshot.resetView();
            return true;
        }
        // On the storage tab, with a carried stack, or for buttons other than left, the click goes
        // to normal slot handling.
        if (storage || !cursorFree() || e.button() != 0) return super.mouseClicked(e, doubleClick);
        // A material click opens the picker with that item's numeric registry id as its source and
        // an empty query.
        int material = layout.materialAt(e.x(), e.y(), materialScroll, WorkbenchClientState.materials().size());
        if (material >= 0) {
            openPicker(BuiltInRegistries.ITEM.getId(
                    WorkbenchClientState.materials().get(material).icon().getItem()), "");
            return true;
        }
        var l = layout.sides();
        var entries = MasterTableClientState.projections();
        for (int row = 0; row < layout.listRows() && row + listScroll < entries.size(); row++) {
            int index = row + listScroll, x = l.leftX(), y = layout.rowY(row), w = l.leftWidth();
            var mouse = WorkbenchPanelPose.local(leftPose.element(x, y, w, 18), e.x(), e.y());
            if (!MasterTableLayout.inside(mouse.x, mouse.y, x, y, w, 18)) continue;
            var entry = entries.get(index);
            // The first click of a double-click selects the row, so the second, flagged
            // doubleClick, finds it selected and opens rename with the row's name.
            if (mouse.x >= x + w - 18) {
                action(MasterTableActionPayload.Action.CANCEL_PROJECTION, index);
            } else if (doubleClick && entry.projectionId().equals(selectedProjection)) {
                renameProjection = entry.projectionId();
                renameTarget = entry.blueprintId();
                createRename(entry.name());
            } else {
                selectedProjection = entry.projectionId();
                menu.selectSlot(index);
                // Clearing detail here also disables quick build until detail for the new index is
                // loaded.
                WorkbenchClientState.clearDetail();
                snapshot.resetView();
                materialScroll = 0;
                action(MasterTableActionPayload.Action.SELECT, index);
            }
            return true;
        }
        return super.mouseClicked(e, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        // A held middle button swallows drags; only a left drag on a ready screen rotates.
        if (previewButton >= 0) {
            if (ready() && previewButton == 0 && e.button() == 0) snapshot.rotate(dx, dy);
            return true;
        }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // Releasing another button leaves the gesture held and is swallowed.
        if (previewButton >= 0) {
            if (e.button() == previewButton) {
                if (previewButton == 0) snapshot.endDrag();
                previewButton = -1;
            }
            return true;
        }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Scrolling goes first to the picker, then to preview zoom, then to the material strip,
        // and last to the projection list.
        if (!scene.ready()) return true;
        if (picker != null) {
            picker.scroll(dy);
            return true;
        }
        if (inPreview(x, y)) {
            snapshot.zoom(dy);
            return true;
        }
        if (previewButton >= 0) return true;
        if (!storage && cursorFree()) {
            // The strip box starts 12 pixels above the materials, taking in their heading, and
            // spans the screen between the side margins.
            if (MasterTableLayout.inside(x, y, layout.sides().leftX(), layout.materialY() - 12,
                    width - 2 * layout.sides().leftX(), 48)) {
                int rows = (WorkbenchClientState.materials().size() + layout.materialColumns() - 1)
                        / layout.materialColumns();
                // Scrolling up (positive dy) moves back one row, whatever the wheel delta, via
                // signum.
                materialScroll = Mth.clamp(materialScroll - (int) Math.signum(dy), 0, Math.max(0, rows - 1));
                return true;
            }
            var l = layout.sides();
            // The list box is tested in the left panel's tilted space, 20 pixels per listed row.
            if (WorkbenchPanelPose.contains(leftPose.element(l.leftX(), layout.listY(), l.leftWidth(),
                    layout.listRows() * 20), x, y, l.leftX(), layout.listY(), l.leftWidth(),
                    layout.listRows() * 20)) {
                cancelRename();
                listScroll = Mth.clamp(listScroll - (int) Math.signum(dy), 0,
                        Math.max(0, MasterTableClientState.projections().size() - layout.listRows()));
                return true;
            }
        }
        return super.mouseScrolled(x, y, dx, dy);
    }

    /**
     * Stops rename and preview motion, then focuses the picker's search box; layout is null only
     * before the first init, when no frame can be laid out.
     */
    private void openPicker(int source, String query) {
        cancelRename();
        snapshot.stopMotion();
        previewButton = -1;
        picker = new MasterMaterialPicker(font, width, height, source, query);
        addRenderableWidget(picker.search);
        setFocused(picker.search);
        if (layout != null) updateFrame(width / 2, height / 2);
    }

    /**
     * Removes the search widget and clears focus, so keys no longer go to it.
     */
    private void closePicker() {
        if (picker != null) removeWidget(picker.search);
        picker = null;
        setFocused(null);
    }

    /**
     * Focus moves to the new box; its position and size are set by the next updateFrame.
     */
    private void createRename(String value) {
        rename = addRenderableWidget(new TiltedWorkbenchEditBox(font, 0, 0, 90, 14,
                Component.translatable("screen.mod_blueprint.rename_hint")));
        rename.setMaxLength(BlueprintMetadata.MAX_NAME_LENGTH);
        rename.setValue(value);
        setFocused(rename);
    }

    /**
     * Drops the rename with nothing sent and can be called when no rename is open.
     */
    private void cancelRename() {
        if (rename != null) {
            removeWidget(rename);
            setFocused(null);
        }
        rename = null;
        renameProjection = null;
        renameTarget = null;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Keys are ignored once closing starts; with a picker open, Escape closes only the picker.
        if (scene.closing()) return true;
        if (picker != null && e.isEscape()) {
            closePicker();
            return true;
        }
        if (rename != null && (e.isEscape() || e.key() == GLFW.GLFW_KEY_ENTER
                || e.key() == GLFW.GLFW_KEY_KP_ENTER)) {
            // Enter sends the trimmed name, so "  Tower " becomes "Tower", while a blank name or
            // Escape sends nothing; the box closes either way.
            if (!e.isEscape() && !rename.getValue().isBlank() && renameTarget != null) {
                ClientPacketDistributor.sendToServer(new RenameBlueprintPayload(
                        renameTarget, rename.getValue().trim()));
            }
            cancelRename();
            return true;
        }
        // A focused radius or search box takes every key, with Enter and Escape only removing
        // focus, so typing never reaches super.keyPressed and its shortcuts.
        if (getFocused() instanceof EditBox box && box.isFocused()) {
            if (e.isEscape() || e.key() == GLFW.GLFW_KEY_ENTER || e.key() == GLFW.GLFW_KEY_KP_ENTER) {
                setFocused(null);
            } else {
                box.keyPressed(e);
            }
            return true;
        }
        if (picker != null) return true;
        // During the opening animation only Escape gets through.
        if (!scene.ready() && !e.isEscape()) return true;
        return super.keyPressed(e);
    }

    @Override
    protected void extractSlot(GuiGraphicsExtractor g, Slot slot, int mx, int my) {
        g.pose().pushMatrix();
        // Apply the storage panel tilt in screen space, then return to the slot-relative origin
        g.pose().translate(-leftPos, -topPos);
        g.pose().mul(storagePose.element(leftPos + slot.x, topPos + slot.y, 16, 16));
        g.pose().translate(leftPos, topPos);
        super.extractSlot(g, slot, mx, my);
        // The hover tint is drawn inside the same tilt as the slot it covers.
        if (slot == this.hoveredSlot) g.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0x407EDBEE);
        g.pose().popMatrix();
    }

    /**
     * Slot hit tests succeed only on a ready storage tab, tested against the slot's tilted
     * rectangle, so on the build tab no slot is ever hovered.
     */
    protected boolean isHovering(int x, int y, int w, int h, double mx, double my) {
        return storage && ready() && storagePose != null && WorkbenchPanelPose.contains(
                storagePose.element(leftPos + x, topPos + y, w, h), mx, my, leftPos + x, topPos + y, w, h);
    }

    /**
     * A click beyond the image never counts as outside, so it is never handled as throwing the
     * carried stack.
     */
    protected boolean hasClickedOutside(double x, double y, int xo, int yo) { return false; }

    /**
     * The default container labels are left out; drawStorage draws its own inventory label.
     */
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {}

    /**
     * Starts the closing animation only; containerTick closes the screen once the scene reports
     * closed.
     */
    @Override
    public void onClose() {
        snapshot.stopMotion();
        previewButton = -1;
        cancelRename();
        scene.close();
    }

    protected void containerTick() {
        // Closes the screen for real once the closing animation has finished.
        if (scene.closed()) super.onClose();
        // The table's radii reach the menu after the screen opened, so boxes the player is not
        // typing in follow them, without sending them back as a new region.
        int[] values = {menu.syncedRadiusX(), menu.syncedRadiusY(), menu.syncedRadiusZ()};
        syncingRadius = true;
        for (int i = 0; i < 3; i++) {
            if (!radius[i].isFocused()) radius[i].setValue(Integer.toString(values[i]));
        }
        syncingRadius = false;
    }

    @Override
    public void removed() {
        snapshot.stopMotion();
        super.removed();
        // Clears the shared detail and projection state after removal, so the next table opened
        // starts empty.
        WorkbenchClientState.clearDetail();
        MasterTableClientState.clear();
    }
}
