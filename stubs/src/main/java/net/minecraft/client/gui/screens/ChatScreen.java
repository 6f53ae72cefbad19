// Stand-in for Minecraft's net.minecraft.client.gui.screens.ChatScreen, written from this mod's callers.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The open chat (what the player is typing starts as {@code initial}). */
public class ChatScreen extends Screen {
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    public String initial() {
        return initial;
    }
}
