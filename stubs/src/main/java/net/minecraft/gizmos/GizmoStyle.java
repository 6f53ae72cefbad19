// Stand-in for Minecraft's net.minecraft.gizmos.GizmoStyle, written from this mod's callers.
package net.minecraft.gizmos;

/** How a debug shape is drawn: ARGB stroke colour and width, ARGB fill colour (0 = none). */
public record GizmoStyle(int strokeColor, float strokeWidth, int fillColor) {
    public static GizmoStyle fill(int fillColor) {
        return new GizmoStyle(0, 0.0F, fillColor);
    }

    public static GizmoStyle stroke(int strokeColor) {
        return new GizmoStyle(strokeColor, 1.0F, 0);
    }

    public static GizmoStyle strokeAndFill(int strokeColor, float strokeWidth, int fillColor) {
        return new GizmoStyle(strokeColor, strokeWidth, fillColor);
    }
}
