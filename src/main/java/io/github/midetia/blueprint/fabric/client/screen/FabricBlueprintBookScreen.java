/*
 * Shows a blueprint book's stored blueprints in a 3×3 grid and lets the player pick one to
 * preview. Opening the screen asks the server for the book's contents by book id, and the reply is
 * read each frame from FabricBlueprintBookClientState. Slots are read from a private copy of the
 * book, and each non-empty one draws its icon and name. When a reply entry exists for that slot,
 * it also draws a rotated 3D snapshot entity, cached per slot and rebuilt only when that slot's
 * entry changes. Clicking a slot that holds a blueprint id starts the client-side projection,
 * sends a preview request and closes the screen, and closing clears the cached reply.
 */
package io.github.midetia.blueprint.fabric.client.screen;

import io.github.midetia.blueprint.book.FabricBlueprintBookService;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.entity.BlueprintSnapshotEntity;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.fabric.client.FabricBlueprintBookClientState;
import io.github.midetia.blueprint.fabric.client.FabricBookProjectionClientState;
import io.github.midetia.blueprint.fabric.network.book.FabricBlueprintBookContentsPayload;
import io.github.midetia.blueprint.fabric.network.book.FabricBookPreviewPayload;
import io.github.midetia.blueprint.fabric.network.book.FabricOpenBlueprintBookPayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableDetailPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FabricBlueprintBookScreen extends Screen {
    private static final int WIDTH = 348;
    private static final int HEIGHT = 286;
    private static final int CELL = 102;
    /**
     * Held as a copy, so the contents and id read each frame come from the book as it was when the
     * screen opened.
     */
    private final ItemStack book;
    private final InteractionHand hand;
    /**
     * One snapshot entity per slot is reused across frames. snapshotEntries keeps the entry each
     * one was last built from, so the snapshot is rebuilt only when the server's data for that
     * slot changes.
     */
    private final Map<Integer, BlueprintSnapshotEntity> snapshots = new HashMap<>();
    private final Map<Integer, FabricBlueprintBookContentsPayload.Entry> snapshotEntries = new HashMap<>();

    public FabricBlueprintBookScreen(ItemStack book, InteractionHand hand) {
        super(book.getHoverName());
        this.book = book.copy();
        this.hand = hand;
    }

    @Override
    protected void init() {
        // Centres the panel, for example a 427-wide window gives left = (427 - 348) / 2 = 39.
        int left = (this.width - WIDTH) / 2;
        int top = (this.height - HEIGHT) / 2;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
                .bounds(left + WIDTH - 62, top + HEIGHT - 24, 54, 16).build());
        // Books without an id send no request, so their slots show only icons and names.
        FabricBlueprintBookService.bookId(this.book)
                .ifPresent(id -> ClientPlayNetworking.send(new FabricOpenBlueprintBookPayload(id)));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractTransparentBackground(graphics);
        int left = (this.width - WIDTH) / 2;
        int top = (this.height - HEIGHT) / 2;
        graphics.fill(left, top, left + WIDTH, top + HEIGHT, 0xEE101A2A);
        graphics.outline(left, top, WIDTH, HEIGHT, 0xFF4277AF);
        // Nine cell frames. The horizontal pitch is CELL = 102 (94 wide plus an 8 px gap) and the
        // vertical pitch is 74 (68 tall plus a 6 px gap), matching the hit test in mouseClicked.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                int x = left + 20 + column * CELL;
                int y = top + 36 + row * 74;
                graphics.fill(x, y, x + 94, y + 68, 0xFF141C2C);
                graphics.outline(x, y, 94, 68, 0xFF2A3648);
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int left = (this.width - WIDTH) / 2;
        int top = (this.height - HEIGHT) / 2;
        graphics.centeredText(this.font, this.title, this.width / 2, top + 13, 0xFFFFFFFF);
        // overview stays null until the server's reply arrives, and until then no sizes or
        // snapshots are drawn.
        NonNullList<ItemStack> contents = FabricBlueprintBookService.contents(this.book);
        FabricBlueprintBookContentsPayload overview = FabricBlueprintBookService.bookId(this.book)
                .flatMap(FabricBlueprintBookClientState::forBook).orElse(null);
        for (int slot = 0; slot < FabricBlueprintBookService.SLOT_COUNT; slot++) {
            ItemStack blueprint = contents.get(slot);
            if (blueprint.isEmpty()) {
                continue;
            }
            // Slots run row-major: slot 5 is column 2, row 1, so x = left + 224 and y = top + 110.
            int x = left + 20 + (slot % 3) * CELL;
            int y = top + 36 + (slot / 3) * 74;
            graphics.fakeItem(blueprint, x + 4, y + 4);
            // Clipped to 62 px so the name fits between the icon and the right edge of the 94 px
            // cell.
            String name = this.font.plainSubstrByWidth(blueprint.getHoverName().getString(), 62);
            graphics.text(this.font, name, x + 23, y + 8, 0xFFDCE9F7, false);
            FabricBlueprintBookContentsPayload.Entry overviewEntry = null;
            if (overview != null) {
                // Entries are matched by their slot field, not by list index, so a reply may omit
                // or reorder slots.
                for (FabricBlueprintBookContentsPayload.Entry entry : overview.entries()) {
                    if (entry.slot() == slot) {
                        overviewEntry = entry;
                        break;
                    }
                }
            }
            if (overviewEntry != null) {
                this.renderSnapshot(graphics, slot, overviewEntry, x + 2, y + 19, x + 92, y + 67);
                graphics.text(this.font, overviewEntry.width() + "×" + overviewEntry.height() + "×" + overviewEntry.length(), x + 23,
                        y + 17, 0xFF91A6BE, false);
                if (overviewEntry.truncated()) {
                    // The ellipsis in the cell's top-right corner marks an entry whose data is
                    // flagged truncated.
                    graphics.text(this.font, "…", x + 84, y + 3, 0xFFB8CDE5, false);
                }
            }
            // The hover area is the whole 94×68 cell, not just the icon.
            if (mouseX >= x && mouseX < x + 94 && mouseY >= y && mouseY < y + 68) {
                graphics.setTooltipForNextFrame(this.font, blueprint, mouseX, mouseY);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            int left = (this.width - WIDTH) / 2;
            int top = (this.height - HEIGHT) / 2;
            // Flooring by the cell pitch maps clicks in the 8-pixel gaps between cells to the
            // neighbouring cell too. Clicks left of or above the grid floor to a negative column or
            // row, which the bounds check rejects.
            int column = (int) Math.floor((event.x() - left - 20) / CELL);
            int row = (int) Math.floor((event.y() - top - 36) / 74);
            if (column >= 0 && column < 3 && row >= 0 && row < 3) {
                // The Done button lies at top + 262, which floors to row 3 and never reaches here.
                // An empty slot or a stack without a blueprint id has no id, and the click falls
                // through to super.
                ItemStack blueprint = FabricBlueprintBookService.contents(this.book).get(row * 3 + column);
                UUID id = BlueprintItemFactory.blueprintId(blueprint).orElse(null);
                if (id != null) {
                    FabricBlueprintBookService.bookId(this.book).ifPresent(bookId -> {
                        // The hand flag is true only for the off hand, and the same value goes
                        // both to the local projection state and to the server.
                        FabricBookProjectionClientState.begin(bookId, id, this.hand == InteractionHand.OFF_HAND);
                        ClientPlayNetworking.send(new FabricBookPreviewPayload(bookId, id,
                                this.hand == InteractionHand.OFF_HAND));
                    });
                    // Returning true consumes the click so no widget also handles it.
                    this.onClose();
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the book is open.
        return false;
    }

    private void renderSnapshot(GuiGraphicsExtractor graphics, int slot,
                                FabricBlueprintBookContentsPayload.Entry entry,
                                int left, int top, int right, int bottom) {
        // A snapshot entity needs a level, and an entry with no blocks and no entities has nothing
        // to render.
        if (this.minecraft == null || this.minecraft.level == null
                || (entry.blocks().isEmpty() && entry.entities().isEmpty())) {
            return;
        }
        // Created lazily on the first frame a slot has data and kept for the screen's lifetime.
        BlueprintSnapshotEntity snapshot = snapshots.computeIfAbsent(slot, ignored ->
                new BlueprintSnapshotEntity(BlueprintContent.BLUEPRINT_SNAPSHOT_ENTITY,
                        this.minecraft.level));
        // The entry is a record compared by value, so an identical reply skips the rebuild.
        if (!entry.equals(snapshotEntries.get(slot))) {
            List<BlueprintSnapshotEntity.SnapshotBlockEntry> blocks = new ArrayList<>();
            for (FabricMasterTableDetailPayload.SnapshotBlock block : entry.blocks()) {
                // 7 bits per axis: x in bits 0-6, z in bits 7-13, y in bits 14-20
                int packed = block.packedPosition();
                // Bits 0-6 give x, bits 14-20 give y and bits 7-13 give z. For example, packed
                // 33411 decodes to BlockPos(3, 2, 5).
                blocks.add(new BlueprintSnapshotEntity.SnapshotBlockEntry(new BlockPos(packed & 0x7f,
                        (packed >>> 14) & 0x7f, (packed >>> 7) & 0x7f), Block.stateById(block.stateId())));
            }
            List<BlueprintSnapshotEntity.SnapshotItemEntry> entities = new ArrayList<>();
            for (FabricMasterTableDetailPayload.SnapshotEntity entity : entry.entities()) {
                // An item id missing from the registry becomes an air stack instead of failing.
                entities.add(new BlueprintSnapshotEntity.SnapshotItemEntry(entity.x(), entity.y(), entity.z(),
                        new ItemStack(BuiltInRegistries.ITEM.get(entity.item()).map(Holder.Reference::value)
                                .orElse(Items.AIR))));
            }
            snapshot.setSnapshot(blocks, entities, entry.width(), entry.height(), entry.length());
            snapshotEntries.put(slot, entry);
        }
        EntityRenderer<? super BlueprintSnapshotEntity, ?> renderer = this.minecraft.getEntityRenderDispatcher()
                .getRenderer(snapshot);
        EntityRenderState state = renderer.createRenderState(snapshot, 1.0F);
        // Clears the shadow and outline so the preview draws flat inside the cell.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        // Fits the isometric footprint into the box. In a 90×48 box, a 10×5×10 entry gives min(90
        // / 16, 48 / 14) = about 3.43.
        float scale = (float) Math.min((right - left) / ((entry.width() + entry.length()) * 0.8),
                (bottom - top) / (entry.height() + (entry.width() + entry.length()) * 0.45));
        // Flips the model upright, tilts it 30° toward the viewer and turns it 135° to show a
        // corner-on view.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI)
                .rotateX((float) Math.toRadians(-30.0))
                .rotateY((float) Math.toRadians(135.0));
        // The cap of 12 keeps tiny blueprints from filling the cell.
        graphics.entity(state, Math.min(scale, 12.0F), new Vector3f(), rotation, null, left, top, right, bottom);
    }

    @Override
    public void removed() {
        // Drops the cached contents, so the next opening waits for a fresh server reply.
        FabricBlueprintBookClientState.clear();
        super.removed();
    }
}
