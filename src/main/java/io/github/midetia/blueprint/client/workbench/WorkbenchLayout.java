/*
 * Derives screen positions for the workbench from the screen size. of picks 6 or 9 slot columns, a
 * side margin, the right pane width and the snapshot area between the panes; instance methods then
 * give per-slot and per-widget coordinates. ease is the cubic ease-out shared by the animation
 * classes. For a 600×400 screen: 9 columns, leftWidth 174, rightWidth 120, margin 15, rightX 465,
 * snapshotX 197, snapshotWidth 260, top 81.
 */
package io.github.midetia.blueprint.client.workbench;

import io.github.midetia.blueprint.menu.BlueprintWorkbenchMenu;

public record WorkbenchLayout(int width, int height, int columns, int leftWidth, int rightWidth, int top, int rightX, int snapshotX, int snapshotWidth) {
    public static final int GRID_Y = 32;
    public static final int INVENTORY_Y = 122;
    public static final int HEIGHT = 238;

    public static WorkbenchLayout of(int screenWidth, int screenHeight) {
        // Screens narrower than 560 pixels get 6 columns, giving a left width of 120 instead of
        // 174.
        int columns = screenWidth < 560 ? 6 : 9;
        int leftWidth = columns * 18 + 12;
        // The right pane is a fifth of the screen width, kept within 86..144.
        int rightWidth = Math.max(86, Math.min(144, screenWidth / 5));
        // The side margin is width/40, kept within 6..24, and matches leftX.
        int rightX = screenWidth - Math.max(6, Math.min(24, screenWidth / 40)) - rightWidth;
        int snapshotX = Math.max(6, Math.min(24, screenWidth / 40)) + leftWidth + 8;
        return new WorkbenchLayout(screenWidth, screenHeight, columns, leftWidth, rightWidth,
                Math.max(1, (screenHeight - HEIGHT) / 2), rightX, snapshotX, Math.max(1, rightX - snapshotX - 8));
    }

    public int leftX() {
        return Math.max(6, Math.min(24, width / 40));
    }

    public int pageSize() {
        return columns * 3;
    }

    public int pages() {
        // Integer division, so slots beyond a whole page are not counted.
        return BlueprintWorkbenchMenu.BLUEPRINT_SLOTS / pageSize();
    }

    public int slotX(int index) {
        return 6 + (index % columns) * 18;
    }

    public int blueprintY(int index) {
        // The index wraps per page, so every page reuses the same three rows.
        return GRID_Y + ((index % pageSize()) / columns) * 18;
    }

    public int inventoryY(int index) {
        // With 9 columns, index 27 and beyond (the fourth row on) drops a further 4 pixels.
        return INVENTORY_Y + (index / columns) * 18 + (columns == 9 && index >= 27 ? 4 : 0);
    }

    public int actionY(int index) {
        return height / 2 - 74 + index * 38;
    }

    public int previewTop() {
        return Math.max(40, height / 2 - 126);
    }

    public int previewBottom() {
        return Math.max(previewTop() + 32, height - 82);
    }

    public static float ease(float value) {
        float clamped = Math.max(0F, Math.min(1F, value));
        // Computes 1 - (1 - t)^3 on t clamped to 0..1. For example, t = 0.5 gives 0.875.
        return 1F - (1F - clamped) * (1F - clamped) * (1F - clamped);
    }
}
