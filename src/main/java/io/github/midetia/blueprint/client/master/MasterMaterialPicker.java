/*
 * A centered popup grid that lists the block items matching a search query, scrolls by whole rows
 * on the mouse wheel, and maps a cursor position back to the item under it. The constructor sizes
 * the panel from the screen, builds the search box and filters once; every later edit of the box
 * refilters through its responder and returns scrolling to the top. draw and itemAt share the same
 * cell geometry: a 28-pixel pitch with 26-pixel tiles, starting 10 pixels right of and 54 pixels
 * below the panel corner.
 */
package io.github.midetia.blueprint.client.master;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class MasterMaterialPicker {
    public final EditBox search;
    public final int sourceId;
    private final Font font;
    private final int x, y, w, h, columns, rows;
    private List<Item> items;
    private int row;

    public MasterMaterialPicker(Font font, int screenWidth, int screenHeight, int sourceId, String query) {
        this.font = font;
        this.sourceId = sourceId;
        // The panel is capped at 352x268 but keeps a 12-pixel margin on each side of small
        // screens; for example, a 300-wide screen gives w = 276, x = 12 and columns = (276 - 20) /
        // 28 = 9.
        this.w = Math.min(352, screenWidth - 24);
        this.h = Math.min(268, screenHeight - 24);
        this.x = (screenWidth - w) / 2;
        this.y = (screenHeight - h) / 2;
        this.columns = (w - 20) / 28;
        // Rows leave 64 pixels for the title and search box; with h = 268 this gives (268 - 64) /
        // 28 = 7 visible rows.
        this.rows = (h - 64) / 28;
        this.search = new EditBox(font, x + 10, y + 28, w - 20, 18, Component.translatable("screen.mod_blueprint.replace_search_hint"));
        search.setMaxLength(64);
        search.setValue(query);
        search.setHint(Component.translatable("screen.mod_blueprint.replace_search_hint"));
        search.setResponder(text -> rebuild());
        rebuild();
    }

    private void rebuild() {
        // Only BlockItem entries are kept, matched on either the lowercased translated name or the
        // registry id, and sorted by description key rather than by the translated name.
        String query = search.getValue().trim().toLowerCase(Locale.ROOT);
        items = BuiltInRegistries.ITEM.stream()
                .filter(item -> item instanceof BlockItem)
                .filter(item -> query.isEmpty()
                        || Component.translatable(item.getDescriptionId()).getString().toLowerCase(Locale.ROOT).contains(query)
                        || BuiltInRegistries.ITEM.getKey(item).toString().contains(query))
                .sorted(Comparator.comparing(Item::getDescriptionId))
                .toList();
        // The scroll offset is reset so that an old offset cannot point past the end of a shorter
        // list.
        row = 0;
    }

    public boolean contains(double mouseX, double mouseY) {
        return MasterTableLayout.inside(mouseX, mouseY, x, y, w, h);
    }

    public Item itemAt(double mouseX, double mouseY) {
        if (!MasterTableLayout.inside(mouseX, mouseY, x + 10, y + 54, columns * 28, rows * 28)) return null;
        int cellX = (int)(mouseX - x - 10), cellY = (int)(mouseY - y - 54);
        // The last 2 pixels of each 28-pixel pitch are the gap between tiles and hit nothing,
        // which matches the 26-pixel fill in draw.
        if (cellX % 28 >= 26 || cellY % 28 >= 26) return null;
        // The scroll offset adds whole rows; for example, with row = 2, columns = 12, cellX = 60
        // and cellY = 30, the index is (2 + 1) * 12 + 2 = 38.
        int index = (row + cellY / 28) * columns + cellX / 28;
        return index < items.size() ? items.get(index) : null;
    }

    public void scroll(double delta) {
        // The highest first visible row is the total number of rows, rounded up, minus the visible
        // rows, and it is never negative; for example, 100 items in 12 columns make 9 rows, so
        // with 7 visible rows maxRows = 2.
        int maxRows = Math.max(0, (items.size() + columns - 1) / columns - rows);
        // Only the sign of delta counts, so one wheel step moves exactly one row, and a positive
        // delta scrolls toward the top.
        row = Mth.clamp(row - (int) Math.signum(delta), 0, maxRows);
    }

    public void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.fill(x, y, x + w, y + h, 0xEE122330);
        graphics.outline(x, y, w, h, 0xC083E1EE);
        graphics.text(font, Component.translatable("screen.mod_blueprint.master.choose_material"), x + 10, y + 10, 0xFFF0F7FA, false);
        Item hovered = itemAt(mouseX, mouseY);
        // The loop stops at a full page or at the end of the list, whichever comes first.
        for (int i = 0; i < columns * rows && row * columns + i < items.size(); i++) {
            Item item = items.get(row * columns + i);
            int cellX = x + 10 + (i % columns) * 28, cellY = y + 54 + (i / columns) * 28;
            graphics.fill(cellX, cellY, cellX + 26, cellY + 26, item == hovered ? 0xC0396074 : 0xAC101C29);
            graphics.fakeItem(new ItemStack(item), cellX + 5, cellY + 5);
        }
        if (hovered != null) graphics.setTooltipForNextFrame(font, new ItemStack(hovered), mouseX, mouseY);
    }
}
