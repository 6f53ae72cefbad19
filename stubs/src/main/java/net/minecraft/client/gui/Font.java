// Stand-in for Minecraft's net.minecraft.client.gui.Font, written from this mod's callers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-pitch font: every character is 6 px wide and a line is 9 px tall. Nothing is drawn. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        // Every code point counts as 6 px here, while Minecraft's Font measures each glyph at its
        // own width, so narrow and wide characters differ there.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return text == null ? 0 : width(text.text());
    }

    /** The longest prefix of {@code text} that is at most {@code maxWidth} px wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return count <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Word-wraps the text into lines at most {@code maxWidth} px wide (words longer than a line are cut). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > perLine) {
                    if (line.length() > 0) {
                        lines.add(FormattedCharSequence.of(line.toString(), text.getStyle()));
                        line.setLength(0);
                    }
                    lines.add(FormattedCharSequence.of(word.substring(0, perLine), text.getStyle()));
                    word = word.substring(perLine);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    lines.add(FormattedCharSequence.of(line.toString(), text.getStyle()));
                    line.setLength(0);
                } else if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(FormattedCharSequence.of(line.toString(), text.getStyle()));
        }
        return lines;
    }
}
