// Stand-in for Minecraft's net.minecraft.client.gui.screens.ChatScreen, written from this mod's callers.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The open chat (the typed line would start as {@code initial}; typing is not modelled). */
public class ChatScreen extends Screen {
    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
    }
}
