// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType, written from this mod's callers.
package net.minecraft.client.renderer;

/** Names a kind of geometry batch; each factory returns one shared instance. */
public final class RenderType {
    private static final RenderType DEBUG_FILLED_BOX = new RenderType("debug_filled_box");
    private static final RenderType LINES = new RenderType("lines");

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType debugFilledBox() {
        return DEBUG_FILLED_BOX;
    }

    public static RenderType lines() {
        return LINES;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
