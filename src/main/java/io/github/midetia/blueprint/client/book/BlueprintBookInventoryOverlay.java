/*
 * Draws a row of book icons beside the survival or creative inventory, one per book the player
 * holds that has an id, each able to expand into a vertical strip of the book's slots. The render,
 * press and release handlers each rebuild the layout from the player's current books, so positions
 * follow screen size, book count and the recipe book. Expanded state is kept per book id, defaults
 * to expanded and is reset when the inventory screen initialises. A left press on an icon toggles
 * it, a press on a slot sends a slot request, and suppressNextRelease makes the matching release
 * do nothing, so one click never transfers twice.
 */
package io.github.midetia.blueprint.client.book;

import io.github.midetia.blueprint.book.BlueprintBookService;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.network.book.BlueprintBookSlotPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

@EventBusSubscriber(modid = "mod_blueprint", value = Dist.CLIENT)
public final class BlueprintBookInventoryOverlay {
    /**
     * Side of one slot in pixels; it spaces icons horizontally and slots vertically.
     */
    private static final int COLUMN_WIDTH = 18;
    /**
     * Maps a book id to its expanded flag; ids with no entry count as expanded.
     */
    private static final Map<UUID, Boolean> EXPANDED_BOOKS = new HashMap<>();
    /**
     * Set when a press was consumed here, so that the following release over a book slot is
     * swallowed instead of transferring a second time.
     */
    private static boolean suppressNextRelease;

    private BlueprintBookInventoryOverlay() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (isPlayerInventory(event.getScreen())) {
            // Clearing on every init returns all books to the default expanded state each time the
            // inventory is opened or re-initialised.
            EXPANDED_BOOKS.clear();
        }
    }

    @SubscribeEvent
    public static void render(ScreenEvent.Render.Foreground event) {
        Screen screen = event.getScreen();
        if (!isPlayerInventory(screen)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        List<BookColumn> columns = bookColumns(minecraft, screen);
        if (columns.isEmpty()) {
            return;
        }
        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        for (BookColumn column : columns) {
            renderColumn(event, minecraft, column, graphics);
        }
    }

    private static void renderColumn(
            ScreenEvent.Render.Foreground event,
            Minecraft minecraft,
            BookColumn column,
            GuiGraphicsExtractor graphics) {
        ItemStack book = column.book();
        Position position = column.position();
        boolean expanded = isExpanded(column.bookId());
        int iconX = position.x();
        int iconY = position.y();
        // Draw order matters for layering: slot frame, back highlight, item, then front highlight
        // on top of the item.
        drawVanillaSlot(graphics, iconX, iconY);
        boolean iconHovered = hovered(event.getMouseX(), event.getMouseY(), iconX, iconY, COLUMN_WIDTH, COLUMN_WIDTH);
        drawHighlightBack(graphics, iconX, iconY, iconHovered);
        graphics.fakeItem(book, iconX + 1, iconY + 1);
        drawHighlightFront(graphics, iconX, iconY, iconHovered);
        if (iconHovered) {
            graphics.setTooltipForNextFrame(
                    minecraft.font, book.getHoverName(), event.getMouseX(), event.getMouseY());
        }
        if (!expanded) {
            return;
        }
        NonNullList<ItemStack> contents = BlueprintBookService.contents(book);
        // Slots start 5 pixels below the icon; for example, an icon at y=40 puts slot 0 at y=63
        // and slot 2 at y=99.
        int rowY = iconY + COLUMN_WIDTH + 5;
        for (int slot = 0; slot < BlueprintBookService.SLOT_COUNT; slot++) {
            int y = rowY + slot * COLUMN_WIDTH;
            drawVanillaSlot(graphics, iconX, y);
            boolean slotHovered = hovered(event.getMouseX(), event.getMouseY(), iconX, y, COLUMN_WIDTH, COLUMN_WIDTH);
            drawHighlightBack(graphics, iconX, y, slotHovered);
            ItemStack stored = contents.get(slot);
            if (!stored.isEmpty()) {
                graphics.fakeItem(stored, iconX + 1, y + 1);
                // The stored item's tooltip is hidden while the cursor carries a stack, so it does
                // not cover the stack being placed.
                if (slotHovered && minecraft.player.containerMenu.getCarried().isEmpty()) {
                    graphics.setTooltipForNextFrame(
                            minecraft.font, stored, event.getMouseX(), event.getMouseY());
                }
            }
            drawHighlightFront(graphics, iconX, y, slotHovered);
        }
    }

    @SubscribeEvent
    public static void click(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only left presses inside the inventory screens are handled; other presses pass through
        // untouched.
        if (event.getButton() != 0 || !isPlayerInventory(event.getScreen())) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        List<BookColumn> columns = bookColumns(minecraft, event.getScreen());
        if (columns.isEmpty()) {
            return;
        }
        // Icons are tested before slots, so a press on an icon only toggles that book.
        for (BookColumn column : columns) {
            Position position = column.position();
            if (hovered(event.getMouseX(), event.getMouseY(), position.x(), position.y(), COLUMN_WIDTH, COLUMN_WIDTH)) {
                // Because an absent entry counts as expanded, the first press on a new book
                // collapses it.
                EXPANDED_BOOKS.put(column.bookId(), !isExpanded(column.bookId()));
                // Cancelling the press keeps the screen beneath from acting on it, and the flag
                // stops the release from repeating the action.
                suppressNextRelease = true;
                event.setCanceled(true);
                return;
            }
        }
        for (BookColumn column : columns) {
            if (!isExpanded(column.bookId())) {
                continue;
            }
            int slot = hoveredSlot(event.getMouseX(), event.getMouseY(), column.position());
            if (slot >= 0) {
                transfer(minecraft, column.book(), slot);
                suppressNextRelease = true;
                event.setCanceled(true);
                return;
            }
        }
        // A press that hit nothing here clears the flag, so dragging from elsewhere and releasing
        // over a slot still transfers.
        suppressNextRelease = false;
    }

    @SubscribeEvent
    public static void release(ScreenEvent.MouseButtonReleased.Pre event) {
        if (event.getButton() != 0 || !isPlayerInventory(event.getScreen())) {
            suppressNextRelease = false;
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            suppressNextRelease = false;
            return;
        }
        BookSlot target = hoveredBookSlot(minecraft, event.getScreen(), event.getMouseX(), event.getMouseY());
        if (target == null) {
            suppressNextRelease = false;
            return;
        }
        // Every release over an expanded slot is cancelled, even when no transfer follows, so the
        // screen beneath never sees it.
        event.setCanceled(true);
        if (suppressNextRelease) {
            suppressNextRelease = false;
            return;
        }
        transfer(minecraft, target.book(), target.slot());
    }

    private static boolean isPlayerInventory(Screen screen) {
        return screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen;
    }

    private static Position position(Screen screen) {
        InventoryBounds bounds = inventoryBounds(screen);
        // The icon sits 5 pixels right of the inventory panel but is clamped to stay 2 pixels
        // inside the screen's right edge; for a 427-wide survival screen, left=125 gives
        // x=min(306, 407)=306.
        int rightSide = bounds.left() + bounds.width() + 5;
        int x = Math.min(rightSide, screen.width - COLUMN_WIDTH - 2);
        // The icon row's top is one icon height above the panel top, plus 4 pixels.
        return new Position(x, bounds.top() + 4 - COLUMN_WIDTH);
    }

    private static List<BookColumn> bookColumns(Minecraft minecraft, Screen screen) {
        if (minecraft.player == null) {
            return List.of();
        }
        Position first = position(screen);
        List<BookColumn> columns = new ArrayList<>();
        for (ItemStack book : BlueprintBookService.books(minecraft.player)) {
            // Books without an id are skipped, and x uses the count already added, so the third
            // book with an id lands at first.x + 36 with no gaps.
            BlueprintBookService.bookId(book).ifPresent(bookId -> columns.add(new BookColumn(
                    book, bookId, new Position(first.x() + columns.size() * COLUMN_WIDTH, first.y()))));
        }
        return List.copyOf(columns);
    }

    private static BookSlot hoveredBookSlot(
            Minecraft minecraft, Screen screen, double mouseX, double mouseY) {
        for (BookColumn column : bookColumns(minecraft, screen)) {
            if (!isExpanded(column.bookId())) {
                continue;
            }
            int slot = hoveredSlot(mouseX, mouseY, column.position());
            if (slot >= 0) {
                return new BookSlot(column.book(), slot);
            }
        }
        // Null means the pointer is not over a slot of any expanded book.
        return null;
    }

    private static boolean isExpanded(UUID bookId) {
        // Defaults to true, so a book shows its slots until the player collapses it.
        return EXPANDED_BOOKS.getOrDefault(bookId, true);
    }

    private static InventoryBounds inventoryBounds(Screen screen) {
        if (screen instanceof CreativeModeInventoryScreen) {
            // Fixed panel sizes for the creative (195 by 136) and survival (176 by 166)
            // inventories, centred on the screen to find the panel's left and top.
            int width = 195;
            int height = 136;
            return new InventoryBounds((screen.width - width) / 2, (screen.height - height) / 2, width);
        }
        int width = 176;
        int height = 166;
        return new InventoryBounds(inventoryLeft(screen, width), (screen.height - height) / 2, width);
    }

    private static int inventoryLeft(Screen screen, int vanillaWidth) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean recipeBookVisible = screen instanceof InventoryScreen inventoryScreen
                && minecraft.player != null
                && minecraft.player.getRecipeBook().isOpen(inventoryScreen.getMenu().getRecipeBookType());
        // With the recipe book open on a screen at least 379 wide, the panel shifts right; at
        // width 427 the left edge becomes 177 + (427-176-200)/2 = 202 instead of 125.
        if (recipeBookVisible && screen.width >= 379) {
            return 177 + (screen.width - vanillaWidth - 200) / 2;
        }
        return (screen.width - vanillaWidth) / 2;
    }

    private static int hoveredSlot(double mouseX, double mouseY, Position position) {
        int slotsY = position.y() + COLUMN_WIDTH + 5;
        // One hit box covers the whole strip of SLOT_COUNT slots, so one check rejects anything
        // outside it.
        if (!hovered(mouseX, mouseY, position.x(), slotsY, COLUMN_WIDTH, COLUMN_WIDTH * BlueprintBookService.SLOT_COUNT)) {
            return -1;
        }
        // The row comes from the offset into the strip; with slots starting at y=63, mouseY=100
        // gives (37)/18 = slot 2.
        return (int) ((mouseY - slotsY) / COLUMN_WIDTH);
    }

    private static void transfer(Minecraft minecraft, ItemStack book, int slot) {
        Optional<UUID> bookId = BlueprintBookService.bookId(book);
        if (bookId.isEmpty() || minecraft.player == null) {
            return;
        }
        ItemStack carried = minecraft.player.containerMenu.getCarried();
        Optional<UUID> blueprintId = BlueprintItemFactory.blueprintId(carried);
        // A carried stack that is not a blueprint blocks the request; an empty cursor sends
        // EMPTY_BLUEPRINT_ID and a carried blueprint sends its own id.
        if (!carried.isEmpty() && blueprintId.isEmpty()) {
            return;
        }
        ClientPacketDistributor.sendToServer(new BlueprintBookSlotPayload(
                bookId.get(),
                slot,
                blueprintId.orElse(BlueprintBookSlotPayload.EMPTY_BLUEPRINT_ID)));
    }

    private static final Identifier INVENTORY_TEXTURE = Identifier.withDefaultNamespace("textures/gui/container/inventory.png");
    private static final Identifier SLOT_HIGHLIGHT_BACK = Identifier.withDefaultNamespace("container/slot_highlight_back");
    private static final Identifier SLOT_HIGHLIGHT_FRONT = Identifier.withDefaultNamespace("container/slot_highlight_front");

    private static void drawVanillaSlot(GuiGraphicsExtractor graphics, int x, int y) {
        // Copies an 18 by 18 slot frame from the inventory texture at u=7, v=83 on a 256 by 256
        // sheet.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                INVENTORY_TEXTURE,
                x,
                y,
                7.0F,
                83.0F,
                18,
                18,
                256,
                256);
    }

    private static void drawHighlightBack(
            GuiGraphicsExtractor graphics, int x, int y, boolean hovered) {
        if (hovered) {
            // The 24-pixel highlight is offset by 3 so it surrounds the 18-pixel slot evenly.
            graphics.blitSprite(
                    RenderPipelines.GUI_TEXTURED, SLOT_HIGHLIGHT_BACK, x - 3, y - 3, 24, 24);
        }
    }

    private static void drawHighlightFront(
            GuiGraphicsExtractor graphics, int x, int y, boolean hovered) {
        if (hovered) {
            graphics.blitSprite(
                    RenderPipelines.GUI_TEXTURED, SLOT_HIGHLIGHT_FRONT, x - 3, y - 3, 24, 24);
        }
    }

    private static boolean hovered(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Ranges are half-open, so a pointer on the shared edge of two slots counts only for the
        // lower one.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private record Position(int x, int y) {}

    private record InventoryBounds(int left, int top, int width) {}

    private record BookColumn(ItemStack book, UUID bookId, Position position) {}

    private record BookSlot(ItemStack book, int slot) {}
}
