// Stand-in for Minecraft's net.minecraft.network.chat.Style, written from this mod's callers.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/** Immutable text style: colour, underline and a click event (each may be unset). */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null);

    private final ChatFormatting color;
    private final Boolean underlined;
    private final ClickEvent clickEvent;

    private Style(ChatFormatting color, Boolean underlined, ClickEvent clickEvent) {
        this.color = color;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public ChatFormatting getColor() {
        return color;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public Style withColor(ChatFormatting color) {
        return new Style(color, underlined, clickEvent);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, underlined, clickEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, underlined, clickEvent);
    }

    /** What MutableComponent.withStyle(ChatFormatting) applies. */
    Style applyFormat(ChatFormatting format) {
        // Any format, even BOLD or UNDERLINE, becomes the colour here; Minecraft's applyFormat
        // sets the matching flag for those and returns the empty style for RESET.
        return withColor(format);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style that && color == that.color && Objects.equals(underlined, that.underlined)
                && Objects.equals(clickEvent, that.clickEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, underlined, clickEvent);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", underlined=" + underlined + ", click=" + clickEvent + "}";
    }
}
