/*
 * Full-screen view of one book's contents as a grid three cells wide, one cell per slot index
 * below SLOT_COUNT, each showing the stored blueprint's name and a 3D preview. The constructor
 * indexes payload entries by slot; init sizes the panel and builds one snapshot entity per entry
 * from its block states and item ids; extractRenderState draws the cells and previews from those
 * two maps. Clicking a filled cell records the choice in BlueprintBookClientState, asks the server
 * for a projection of that blueprint and closes the screen. Closing any other way returns to the
 * parent screen.
 */
package io.github.midetia.blueprint.client.book;

import io.github.midetia.blueprint.book.BlueprintBookService;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.entity.BlueprintSnapshotEntity;
import io.github.midetia.blueprint.network.book.BlueprintBookContentsPayload;
import io.github.midetia.blueprint.network.book.RequestBookProjectionPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BlueprintBookScreen extends Screen {
    private static final int COLUMNS = 3;
    private static final int ROWS = 3;
    private static final int GAP = 6;

    private final Screen parent;
    private final BlueprintBookContentsPayload payload;
    /**
     * Keyed by slot; if two entries share a slot, the later one overwrites the earlier.
     */
    private final Map<Integer, BlueprintBookContentsPayload.Entry> entries = new HashMap<>();
    /**
     * Preview entities keyed by slot, rebuilt from entries on every init.
     */
    private final Map<Integer, BlueprintSnapshotEntity> snapshots = new HashMap<>();
    private int panelLeft;
    private int panelTop;
    private int cellWidth;
    private int cellHeight;

    public BlueprintBookScreen(Screen parent, BlueprintBookContentsPayload payload) {
        super(Component.translatable("screen.mod_blueprint.book.title"));
        this.parent = parent;
        this.payload = payload;
        for (BlueprintBookContentsPayload.Entry entry : payload.entries()) {
            // Entries whose slot falls outside the book's range are dropped, so render and click
            // never look them up.
            if (entry.slot() >= 0 && entry.slot() < BlueprintBookService.SLOT_COUNT) {
                entries.put(entry.slot(), entry);
            }
        }
    }

    @Override
    protected void init() {
        // The panel is capped at 510 by 330 and otherwise keeps margins; on a 427 by 240 screen it
        // is 403 by 204, giving cells (403-12)/3 = 130 wide and (204-12)/3 = 64 tall.
        int panelWidth = Math.min(510, this.width - 24);
        int panelHeight = Math.min(330, this.height - 36);
        this.panelLeft = (this.width - panelWidth) / 2;
        // The extra 8 pixels push the panel down to leave room for the title drawn 18 pixels above
        // it.
        this.panelTop = (this.height - panelHeight) / 2 + 8;
        this.cellWidth = (panelWidth - GAP * (COLUMNS - 1)) / COLUMNS;
        this.cellHeight = (panelHeight - GAP * (ROWS - 1)) / ROWS;
        // Cleared first so a re-init after a resize does not keep entities built for the old
        // layout.
        this.snapshots.clear();

        // Without a level no snapshots are built; each cell then renders its text with no preview,
        // since renderSnapshot returns on a null entity.
        if (this.minecraft == null || this.minecraft.level == null) {
            return;
        }
        for (BlueprintBookContentsPayload.Entry entry : this.entries.values()) {
            BlueprintSnapshotEntity entity = new BlueprintSnapshotEntity(
                    BlueprintContent.BLUEPRINT_SNAPSHOT_ENTITY.get(), this.minecraft.level);
            List<BlueprintSnapshotEntity.SnapshotBlockEntry> blocks = new ArrayList<>(entry.blocks().size());
            for (WorkbenchBlueprintDetailPayload.SnapshotBlock block : entry.blocks()) {
                BlockState state = Block.stateById(block.stateId());
                // Air states are left out of the preview entity.
                if (!state.isAir()) {
                    blocks.add(new BlueprintSnapshotEntity.SnapshotBlockEntry(
                            new BlockPos(block.x(), block.y(), block.z()), state));
                }
            }
            List<BlueprintSnapshotEntity.SnapshotItemEntry> items = new ArrayList<>(entry.entities().size());
            for (WorkbenchBlueprintDetailPayload.SnapshotEntity snapshotEntity : entry.entities()) {
                Item item = BuiltInRegistries.ITEM.getValue(snapshotEntity.item());
                if (item != null) {
                    items.add(new BlueprintSnapshotEntity.SnapshotItemEntry(
                            snapshotEntity.x(), snapshotEntity.y(), snapshotEntity.z(), new ItemStack(item)));
                }
            }
            // Each dimension is clamped to at least 1 before it reaches the entity.
            entity.setSnapshot(
                    List.copyOf(blocks),
                    List.copyOf(items),
                    Math.max(1, entry.width()),
                    Math.max(1, entry.height()),
                    Math.max(1, entry.length()));
            this.snapshots.put(entry.slot(), entity);
        }
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Dims the whole screen behind the grid.
        graphics.fill(0, 0, this.width, this.height, 0xB0101420);
        graphics.text(this.font, this.title, this.width / 2 - this.font.width(this.title) / 2, this.panelTop - 18, 0xFFFFFFFF);

        for (int slot = 0; slot < BlueprintBookService.SLOT_COUNT; slot++) {
            // The slot maps to column slot % 3 and row slot / 3; with the layout above, slot 5 is
            // at x = 12 + 2*136 = 284 and y = 26 + 70 = 96.
            int x = this.panelLeft + (slot % COLUMNS) * (this.cellWidth + GAP);
            int y = this.panelTop + (slot / COLUMNS) * (this.cellHeight + GAP);
            boolean hovered = mouseX >= x && mouseX < x + this.cellWidth
                    && mouseY >= y && mouseY < y + this.cellHeight;
            graphics.fill(x, y, x + this.cellWidth, y + this.cellHeight, hovered ? 0xFF53627A : 0xFF303A4C);
            graphics.fill(x + 1, y + 1, x + this.cellWidth - 1, y + this.cellHeight - 1, 0xFF151C2A);

            BlueprintBookContentsPayload.Entry entry = this.entries.get(slot);
            // An empty cell shows its slot number counted from 1.
            if (entry == null) {
                Component empty = Component.translatable(
                        "screen.mod_blueprint.book.empty_slot", slot + 1);
                graphics.text(this.font, empty, x + (this.cellWidth - this.font.width(empty)) / 2,
                        y + this.cellHeight / 2 - 4, 0xFF788396);
                continue;
            }

            // The preview is inset 3 pixels at the sides, starts 14 pixels down below the name and
            // leaves 16 pixels at the bottom for the truncation note.
            renderSnapshot(graphics, entry, this.snapshots.get(slot),
                    x + 3, y + 14, this.cellWidth - 6, this.cellHeight - 30);
            // The name is cut to fit the cell width minus 12 pixels of padding.
            String name = this.font.plainSubstrByWidth(entry.name(), this.cellWidth - 12);
            graphics.text(this.font, name, x + 6, y + 4, 0xFFFFFFFF);
            if (entry.truncated()) {
                graphics.text(this.font, Component.translatable(
                                "screen.mod_blueprint.book.preview_truncated"),
                        x + 6, y + this.cellHeight - 12, 0xFFFFC45C);
            }
        }
    }

    private void renderSnapshot(
            GuiGraphicsExtractor graphics,
            BlueprintBookContentsPayload.Entry entry,
            BlueprintSnapshotEntity entity,
            int x,
            int y,
            int renderWidth,
            int renderHeight) {
        // && binds tighter than ||, so the preview is skipped when there is no client, no entity,
        // or a blueprint with neither blocks nor entities.
        if (this.minecraft == null || entity == null || entry.blocks().isEmpty() && entry.entities().isEmpty()) {
            return;
        }
        EntityRenderer<? super BlueprintSnapshotEntity, ?> renderer =
                this.minecraft.getEntityRenderDispatcher().getRenderer(entity);
        EntityRenderState renderState = renderer.createRenderState(entity, 1.0F);
        // Shadow and outline are removed so only the blueprint itself is drawn in the cell.
        renderState.shadowPieces.clear();
        renderState.outlineColor = 0;

        // Estimated size of the angled view; a 5 wide, 4 high, 5 long blueprint gives 8 by 8.5, so
        // a 124 by 34 area yields scale min(15.5, 4.0) = 4.
        double projectedWidth = (entry.width() + entry.length()) * 0.80;
        double projectedHeight = entry.height() + (entry.width() + entry.length()) * 0.45;
        float scale = (float) Math.min(renderWidth / Math.max(1.0, projectedWidth),
                renderHeight / Math.max(1.0, projectedHeight));
        // The cap of 18 keeps very small blueprints from being blown up to fill the cell.
        scale = Math.min(scale, 18.0F);
        // Flips the model upright with a 180 degree turn about Z, tilts it 30 degrees about X,
        // then turns it 135 degrees about Y to view it from a corner.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
        rotation.mul(new Quaternionf().rotateX((float) Math.toRadians(-30.0)));
        rotation.mul(new Quaternionf().rotateY((float) Math.toRadians(135.0)));
        graphics.entity(renderState, scale, new Vector3f(), rotation, null,
                x, y, x + renderWidth, y + renderHeight);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            // Casting truncates toward zero, so a pointer just left of or above the panel still
            // gives 0 and a pointer in a gap maps to the previous cell; the bounds test below
            // rejects both.
            int column = (int) ((event.x() - this.panelLeft) / (this.cellWidth + GAP));
            int row = (int) ((event.y() - this.panelTop) / (this.cellHeight + GAP));
            if (column >= 0 && column < COLUMNS && row >= 0 && row < ROWS) {
                int slot = row * COLUMNS + column;
                BlueprintBookContentsPayload.Entry entry = this.entries.get(slot);
                int x = this.panelLeft + column * (this.cellWidth + GAP);
                int y = this.panelTop + row * (this.cellHeight + GAP);
                if (entry != null && event.x() >= x && event.x() < x + this.cellWidth
                        && event.y() >= y && event.y() < y + this.cellHeight) {
                    // The selection is recorded before the request goes out, so it is already set
                    // when the server's answer arrives.
                    BlueprintBookClientState.select(this.payload.bookId(), entry.blueprintId());
                    ClientPacketDistributor.sendToServer(new RequestBookProjectionPayload(
                            this.payload.bookId(), entry.blueprintId()));
                    // Closes to no screen rather than to the parent, leaving the game view open
                    // for the projection.
                    this.minecraft.gui.setScreen(null);
                    return true;
                }
            }
        }
        // Other buttons, gaps and empty cells fall through to the default Screen handling.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void onClose() {
        // Restores the screen that was open when the book was shown.
        this.minecraft.gui.setScreen(this.parent);
    }
}
