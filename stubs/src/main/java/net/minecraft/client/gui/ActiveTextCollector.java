// Stand-in for Minecraft's net.minecraft.client.gui.ActiveTextCollector, written from this mod's callers.
package net.minecraft.client.gui;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Receives laid-out lines of text (left/top in GUI px) from something that shows text, e.g. the chat. */
public interface ActiveTextCollector {
    void accept(int left, int top, Component line);

    /** Finds the style of the character under a point (with the click event inherited from parents). */
    final class ClickableStyleFinder implements ActiveTextCollector {
        private final Font font;
        private final int x;
        private final int y;
        private Style result;

        public ClickableStyleFinder(Font font, int x, int y) {
            this.font = font;
            this.x = x;
            this.y = y;
        }

        @Override
        public void accept(int left, int top, Component line) {
            if (result != null || y < top || y >= top + font.lineHeight || x < left || x >= left + font.width(line)) {
                return;
            }
            int[] index = {(x - left) / Font.CHAR_WIDTH};
            result = find(line, null, index);
        }

        private static Style find(Component component, ClickEvent inherited, int[] index) {
            Style style = component.getStyle();
            ClickEvent click = style.getClickEvent() != null ? style.getClickEvent() : inherited;
            String all = component.getString();
            int siblingsLength = 0;
            if (component instanceof MutableComponent mutable) {
                for (Component sibling : mutable.getSiblings()) {
                    siblingsLength += sibling.getString().length();
                }
            }
            int own = all.length() - siblingsLength;
            if (index[0] < own) {
                return click == style.getClickEvent() ? style : style.withClickEvent(click);
            }
            index[0] -= own;
            if (component instanceof MutableComponent mutable) {
                for (Component sibling : mutable.getSiblings()) {
                    Style found = find(sibling, click, index);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /** The style under the point, or null when no text is there. */
        public Style result() {
            return result;
        }
    }
}
