// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics (older drawing API), written from this mod's callers.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Old-style drawing context; tooltips draw nothing. */
public class GuiGraphics {
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
    }
}
