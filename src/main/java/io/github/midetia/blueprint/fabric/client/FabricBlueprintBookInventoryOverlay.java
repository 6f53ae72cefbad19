/*
 * Draws the player's blueprint books as extra columns to the right of the survival or creative
 * inventory and handles clicks on them. Each time an inventory screen initialises, the overlay
 * clears the collapse state and attaches a background renderer and a click filter to that screen.
 * Render and click both rebuild the column layout from the books currently in the player's
 * inventory, so drawing and hit-testing share the same positions. Clicking a book icon toggles
 * whether its slots are shown. Clicking a shown slot sends the server a slot payload carrying the
 * held blueprint's id.
 */
package io.github.midetia.blueprint.fabric.client;

import io.github.midetia.blueprint.book.FabricBlueprintBookService;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.fabric.mixin.client.ContainerScreenAccess;
import io.github.midetia.blueprint.fabric.network.book.FabricBlueprintBookSlotPayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

final class FabricBlueprintBookInventoryOverlay {
    /**
     * Pixel size of one slot cell, used for both drawing and hit-testing. Slots within a column
     * advance by this value, and columns advance by COLUMN_WIDTH.
     */
    private static final int SLOT_SIZE = 18;
    private static final int COLUMN_WIDTH = 18;
    /**
     * Vertical distance from a book icon to its first content slot, which leaves a gap below the
     * icon.
     */
    private static final int CONTENT_START_Y = 23;
    /**
     * Ids of books whose slot lists are hidden. The set is shared by render and click and is
     * emptied whenever an inventory screen initialises.
     */
    private static final Set<UUID> COLLAPSED = new HashSet<>();
    private static final Identifier INVENTORY_TEXTURE = Identifier.withDefaultNamespace("textures/gui/container/inventory.png");
    private static final Identifier SLOT_HIGHLIGHT_BACK = Identifier.withDefaultNamespace("container/slot_highlight_back");
    private static final Identifier SLOT_HIGHLIGHT_FRONT = Identifier.withDefaultNamespace("container/slot_highlight_front");

    private FabricBlueprintBookInventoryOverlay() {
    }

    static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!isPlayerInventory(screen)) {
                return;
            }
            // Clearing here makes every book start expanded again each time the inventory screen
            // is opened or re-initialised.
            COLLAPSED.clear();
            // The listeners attach to this screen instance only, so no other screen gets the
            // overlay.
            ScreenEvents.afterBackground(screen).register(FabricBlueprintBookInventoryOverlay::render);
            ScreenMouseEvents.allowMouseClick(screen).register(FabricBlueprintBookInventoryOverlay::click);
        });
    }

    private static void render(
        Screen screen,
        GuiGraphicsExtractor graphics,
        int mouseX,
        int mouseY,
        float partialTick
    ) {
        for (BookColumn column : columns(screen)) {
            Position position = column.position();
            ItemStack book = column.book();
            // Hover is tested against the 18 by 18 icon cell, the same rectangle that click uses
            // to toggle collapse.
            boolean iconHovered = hovered(mouseX, mouseY, position.x(), position.y(), SLOT_SIZE, SLOT_SIZE);

            // The draw order sets the layering: slot background, then the hover highlight behind,
            // then the item inset by one pixel, then the front highlight over the item.
            drawVanillaSlot(graphics, position.x(), position.y());
            drawHighlightBack(graphics, position.x(), position.y(), iconHovered);
            graphics.fakeItem(book, position.x() + 1, position.y() + 1);
            drawHighlightFront(graphics, position.x(), position.y(), iconHovered);
            if (iconHovered) {
                graphics.setTooltipForNextFrame(Minecraft.getInstance().font, book, mouseX, mouseY);
            }

            // A collapsed book still shows its icon but none of its slots.
            if (isCollapsed(column.bookId())) {
                continue;
            }

            // Relies on contents returning at least SLOT_COUNT entries, because every index below
            // SLOT_COUNT is read.
            List<ItemStack> contents = FabricBlueprintBookService.contents(book);
            for (int slot = 0; slot < FabricBlueprintBookService.SLOT_COUNT; slot++) {
                // Slot n sits at icon y + 23 + 18n. For example, with the icon at y 100, slot 0 is
                // at 123 and slot 2 is at 159.
                int y = position.y() + CONTENT_START_Y + slot * SLOT_SIZE;
                ItemStack blueprint = contents.get(slot);
                boolean slotHovered = hovered(mouseX, mouseY, position.x(), y, SLOT_SIZE, SLOT_SIZE);

                drawVanillaSlot(graphics, position.x(), y);
                drawHighlightBack(graphics, position.x(), y, slotHovered);
                if (!blueprint.isEmpty()) {
                    graphics.fakeItem(blueprint, position.x() + 1, y + 1);
                    // The blueprint tooltip is suppressed while the cursor holds a stack, so it
                    // does not appear over the carried item.
                    if (slotHovered && Minecraft.getInstance().player != null
                        && Minecraft.getInstance().player.containerMenu.getCarried().isEmpty()) {
                        graphics.setTooltipForNextFrame(Minecraft.getInstance().font, blueprint, mouseX, mouseY);
                    }
                }
                drawHighlightFront(graphics, position.x(), y, slotHovered);
            }
        }
    }

    /**
     * Returning false consumes the click so vanilla inventory handling never sees it; returning
     * true lets it through.
     */
    private static boolean click(Screen screen, MouseButtonEvent event) {
        // Only the left button is handled here; every other button passes through untouched.
        if (event.button() != 0) {
            return true;
        }
        for (BookColumn column : columns(screen)) {
            Position position = column.position();
            if (hovered(event.x(), event.y(), position.x(), position.y(), SLOT_SIZE, SLOT_SIZE)) {
                // Set.add returns false when the id is already present, so one click either
                // collapses or expands the book.
                if (!COLLAPSED.add(column.bookId())) {
                    COLLAPSED.remove(column.bookId());
                }
                return false;
            }
            if (isCollapsed(column.bookId())) {
                continue;
            }
            // Collapsed books were skipped just above, so their hidden slots cannot be clicked.
            int slot = hoveredSlot(event.x(), event.y(), position);
            if (slot >= 0) {
                // When there is no player, or the cursor stack is not a blueprint, the payload
                // carries the empty-blueprint id instead.
                UUID carried = Minecraft.getInstance().player == null
                    ? FabricBlueprintBookSlotPayload.EMPTY_BLUEPRINT_ID
                    : BlueprintItemFactory.blueprintId(Minecraft.getInstance().player.containerMenu.getCarried())
                        .orElse(FabricBlueprintBookSlotPayload.EMPTY_BLUEPRINT_ID);
                // Nothing about the book is changed locally; only the book id, slot index and
                // carried blueprint id are sent.
                ClientPlayNetworking.send(new FabricBlueprintBookSlotPayload(column.bookId(), slot, carried));
                return false;
            }
        }
        // A click outside every column falls through to the screen.
        return true;
    }

    /**
     * Lays the books out left to right from firstPosition in inventory order. For example, with a
     * first x of 281, the second book sits at 299.
     */
    private static List<BookColumn> columns(Screen screen) {
        List<ItemStack> books = books();
        if (books.isEmpty()) {
            return List.of();
        }
        Position first = firstPosition(screen);
        List<BookColumn> result = new ArrayList<>(books.size());
        for (ItemStack book : books) {
            // Using result.size() as the column index keeps the columns contiguous, since a column
            // is added only when a book id is present.
            FabricBlueprintBookService.bookId(book)
                .ifPresent(id -> result.add(new BookColumn(book, id, new Position(
                    first.x() + result.size() * COLUMN_WIDTH,
                    first.y()
                ))));
        }
        return List.copyOf(result);
    }

    /**
     * Columns start 5 pixels right of the inventory panel and 14 pixels above its top. For
     * example, left 100, width 176 and top 40 give (281, 26).
     */
    private static Position firstPosition(Screen screen) {
        InventoryBounds bounds = inventoryBounds(screen);
        return new Position(
            bounds.left() + bounds.width() + 5,
            bounds.top() - 14
        );
    }

    /**
     * Creative screens use a fixed 195 by 136 panel centred on the screen. Other container screens
     * report their own left and top through the accessor mixin. Anything else falls back to a
     * centred 176 by 166 panel.
     */
    private static InventoryBounds inventoryBounds(Screen screen) {
        if (screen instanceof CreativeModeInventoryScreen) {
            return new InventoryBounds((screen.width - 195) / 2, (screen.height - 136) / 2, 195);
        }
        if (screen instanceof AbstractContainerScreen<?> && screen instanceof ContainerScreenAccess access) {
            return new InventoryBounds(access.printoria$getLeftPos(), access.printoria$getTopPos(), 176);
        }
        return new InventoryBounds((screen.width - 176) / 2, (screen.height - 166) / 2, 176);
    }

    /**
     * Scans every inventory slot in order and keeps the stacks that carry a book id, so the column
     * order follows the slot order.
     */
    private static List<ItemStack> books() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return List.of();
        }
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (FabricBlueprintBookService.bookId(stack).isPresent()) {
                result.add(stack);
            }
        }
        return result;
    }

    private static boolean isPlayerInventory(Screen screen) {
        return screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen;
    }

    private static boolean isCollapsed(UUID bookId) {
        return COLLAPSED.contains(bookId);
    }

    /**
     * Returns the slot index under the cursor, or -1 when the cursor is outside the column's strip
     * of slots.
     */
    private static int hoveredSlot(double mouseX, double mouseY, Position position) {
        int firstY = position.y() + CONTENT_START_Y;
        if (!hovered(
            mouseX,
            mouseY,
            position.x(),
            firstY,
            SLOT_SIZE,
            SLOT_SIZE * FabricBlueprintBookService.SLOT_COUNT
        )) {
            return -1;
        }
        // Truncation picks the row: with firstY 123 and mouseY 150, (150 - 123) / 18 = 1.5, which
        // becomes slot 1. The exclusive bottom edge in hovered keeps the result below SLOT_COUNT.
        return (int) ((mouseY - firstY) / SLOT_SIZE);
    }

    private static void drawVanillaSlot(GuiGraphicsExtractor graphics, int x, int y) {
        // Copies the 18 by 18 region at (7, 83) of the 256 by 256 inventory texture to reuse the
        // vanilla slot look.
        graphics.blit(RenderPipelines.GUI_TEXTURED, INVENTORY_TEXTURE, x, y, 7.0f, 83.0f, SLOT_SIZE, SLOT_SIZE, 256, 256);
    }

    private static void drawHighlightBack(GuiGraphicsExtractor graphics, int x, int y, boolean hovered) {
        if (hovered) {
            // The 24 by 24 highlight sprite is shifted by 3 pixels so it spreads evenly around the
            // 18-pixel cell.
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_HIGHLIGHT_BACK, x - 3, y - 3, 24, 24);
        }
    }

    private static void drawHighlightFront(GuiGraphicsExtractor graphics, int x, int y, boolean hovered) {
        if (hovered) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_HIGHLIGHT_FRONT, x - 3, y - 3, 24, 24);
        }
    }

    /**
     * Edges are half-open: the left and top borders count as inside, the right and bottom borders
     * do not, so two adjacent cells never both match.
     */
    private static boolean hovered(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private record Position(int x, int y) {
    }

    private record InventoryBounds(int left, int top, int width) {
    }

    private record BookColumn(ItemStack book, UUID bookId, Position position) {
    }
}
