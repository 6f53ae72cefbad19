// Stand-in for Minecraft's net.minecraft.ChatFormatting, written from this mod's callers.
package net.minecraft;

/** Chat colours used by the mod, with their RGB values. */
public enum ChatFormatting {
    /**
     * Only three values; the real enum also has the other colours, the formatting codes and RESET.
     */
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
