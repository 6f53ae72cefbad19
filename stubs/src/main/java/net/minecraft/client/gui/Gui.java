// Stand-in for Minecraft's net.minecraft.client.gui.Gui, written from this mod's callers.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The client's GUI: the open screen (null = in game) and the HUD. */
public class Gui {
    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Replaces the open screen: the old one's removed() runs, then the new one is opened at the window's GUI size. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) {
            old.removed();
        }
        screen = next;
        if (next != null) {
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }
}
