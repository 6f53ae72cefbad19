// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent, written from this mod's callers.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.network.chat.Component;

/**
 * The chat: messages, newest last. Layout: one line per message, the newest with its top at
 * guiHeight - 49 and older ones 9 px higher each, left edge at x = 4. In BACKGROUND mode (chat not
 * open) only messages younger than 200 GUI ticks are shown.
 */
public class ChatComponent {
    public static final int LEFT = 4;
    public static final int BOTTOM_MARGIN = 40;
    public static final int LINE_HEIGHT = 9;
    private static final int VISIBLE_TICKS = 200;

    public enum DisplayMode {
        FOREGROUND,
        BACKGROUND
    }

    private record Message(Component text, int addedAt) {
    }

    private final List<Message> messages = new ArrayList<>();
    private int guiTicks;

    public void addClientSystemMessage(Component message) {
        messages.add(new Message(message, guiTicks));
    }

    /** Hands every shown line, with its position, to the collector. */
    public void captureClickableText(ActiveTextCollector collector, int guiHeight, int guiTicks, DisplayMode mode) {
        int top = guiHeight - BOTTOM_MARGIN - LINE_HEIGHT;
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);
            if (mode == DisplayMode.BACKGROUND && guiTicks - message.addedAt() >= VISIBLE_TICKS) {
                continue;
            }
            // Each message takes one line however long it is, unlike Minecraft's chat, which wraps
            // messages to the chat width.
            collector.accept(LEFT, top, message.text());
            top -= LINE_HEIGHT;
        }
    }

    /** Host/tests: the messages, oldest first. */
    public List<Component> messages() {
        List<Component> out = new ArrayList<>();
        for (Message message : messages) {
            out.add(message.text());
        }
        return Collections.unmodifiableList(out);
    }

    /** Called by the HUD each tick (message ages are counted in these ticks). */
    public void setGuiTicks(int ticks) {
        guiTicks = ticks;
    }
}
