// Stand-in for the in-game HUD behind Minecraft's gui.hud (net.minecraft.client.gui.Hud), written from this mod's callers.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

/** In-game overlay state: the chat and a tick counter. */
public class Hud {
    private final ChatComponent chat = new ChatComponent();
    private int guiTicks;

    public ChatComponent getChat() {
        return chat;
    }

    public int getGuiTicks() {
        return guiTicks;
    }

    /** Called by Minecraft.tick. */
    public void tick() {
        guiTicks++;
        chat.setGuiTicks(guiTicks);
    }
}
