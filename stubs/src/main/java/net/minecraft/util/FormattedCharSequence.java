// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence, written from this mod's callers.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** One laid-out line of text (what Font.split returns): its characters and their style. */
public interface FormattedCharSequence {
    /**
     * Minecraft's interface has no text() or style(); it feeds styled characters to a sink.
     */
    String text();

    Style style();

    static FormattedCharSequence of(String text, Style style) {
        return new FormattedCharSequence() {
            @Override
            public String text() {
                return text;
            }

            @Override
            public Style style() {
                return style;
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }
}
