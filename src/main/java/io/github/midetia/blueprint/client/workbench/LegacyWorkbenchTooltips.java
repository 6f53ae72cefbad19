/*
 * Collects tooltip draws as callbacks and runs them later in a single draw call, so a screen can
 * request tooltips while rendering and draw them afterwards.
 */
package io.github.midetia.blueprint.client.workbench;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class LegacyWorkbenchTooltips {
    private final List<Consumer<GuiGraphics>> requests = new ArrayList<>();

    public void clear() {
        this.requests.clear();
    }

    public void add(final Font font, final Component text, final int mouseX, final int mouseY) {
        // The font, the content and the mouse position are captured when the request is added, not
        // when it is drawn.
        this.requests.add(graphics -> graphics.renderTooltip(font, text, mouseX, mouseY));
    }

    public void add(final Font font, final ItemStack stack, final int mouseX, final int mouseY) {
        this.requests.add(graphics -> graphics.renderTooltip(font, stack, mouseX, mouseY));
    }

    public void draw(final GuiGraphics graphics) {
        for (final Consumer<GuiGraphics> request : this.requests) {
            request.accept(graphics);
        }
        // Emptying the queue after drawing means each request renders exactly once, even if clear
        // is never called.
        this.requests.clear();
    }
}
