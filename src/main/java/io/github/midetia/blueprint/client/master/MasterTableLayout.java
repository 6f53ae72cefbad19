/*
 * Holds the pixel geometry for a table screen, derived from the screen size and the workbench side
 * layout: a list of 20-pixel rows, a strip of material cells along the bottom, a centered 162-wide
 * storage area and a preview area. The static inside test uses half-open bounds and is shared with
 * the material picker for its hit checks.
 */
package io.github.midetia.blueprint.client.master;

import io.github.midetia.blueprint.client.workbench.WorkbenchLayout;

public record MasterTableLayout(int width, int height, WorkbenchLayout sides) {
    public static MasterTableLayout of(int width, int height) {
        return new MasterTableLayout(width, height, WorkbenchLayout.of(width, height));
    }

    public int listY() { return sides.top() + 50; }
    /**
     * There is always at least one row, even on very short screens, and 78 pixels stay free below
     * the list.
     */
    public int listRows() { return Math.max(1, (height - 78 - listY()) / 20); }
    public int rowY(int row) { return listY() + row * 20; }

    public int materialY() { return height - 44; }
    /**
     * Gives 1 to 8 columns, each at least 62 pixels wide, between symmetric side margins; for
     * example, a width of 600 with leftX = 40 gives 520 / 62 = 8 columns and a cell of 520 / 8 =
     * 65.
     */
    public int materialColumns() { return Math.max(1, Math.min(8, (width - sides.leftX() * 2) / 62)); }
    public int materialCell() { return (width - sides.leftX() * 2) / materialColumns(); }
    public int materialAt(double x, double y, int row, int count) {
        if (!inside(x, y, sides.leftX(), materialY(), materialCell() * materialColumns(), 36)) return -1;
        int column = (int)((x - sides.leftX()) / materialCell());
        // The last 3 pixels of each cell are a gap and return -1; row is a scroll offset in rows
        // of materialColumns entries, and only one row 36 pixels high is hit-tested.
        if ((x - sides.leftX()) % materialCell() >= materialCell() - 3) return -1;
        int index = row * materialColumns() + column;
        return index < count ? index : -1;
    }

    public int storageX() { return (width - 162) / 2; }
    public int storageY() { return Math.max(32, (height - 196) / 2); }
    public int previewY() { return Math.max(48, sides.previewTop()); }
    public int previewHeight() { return Math.max(24, height - 76 - previewY()); }
    public static boolean inside(double x, double y, int left, int top, int w, int h) {
        return x >= left && x < left + w && y >= top && y < top + h;
    }
}
