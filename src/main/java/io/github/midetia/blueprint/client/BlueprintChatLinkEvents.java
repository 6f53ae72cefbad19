/*
 * Handles left clicks in the open chat screen by hit-testing the chat's foreground text under the
 * mouse for a clickable style. When that style opens a file under the blueprint folder ending in
 * .blueprint, it reveals the file through BlueprintFileExchange and cancels the event.
 */
package io.github.midetia.blueprint.client;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Style;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Intercepts left clicks on file links in the chat screen. Links to {@code .blueprint} files
 * inside the blueprint folder reveal the file in the OS file manager instead of the default
 * handling; all other clicks are left alone.
 */
@EventBusSubscriber(modid = "mod_blueprint", value = Dist.CLIENT)
public final class BlueprintChatLinkEvents {
    private BlueprintChatLinkEvents() {
    }

    @SubscribeEvent
    public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        // Button 0 is the left button; other screens and buttons keep their normal handling.
        if (!(event.getScreen() instanceof ChatScreen) || event.getButton() != 0) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Mouse coordinates are truncated from double to int for the hit test.
        ActiveTextCollector.ClickableStyleFinder finder = new ActiveTextCollector.ClickableStyleFinder(
                minecraft.font,
                (int) event.getMouseX(),
                (int) event.getMouseY()
        );
        minecraft.gui.hud.getChat().captureClickableText(
                finder,
                minecraft.getWindow().getGuiScaledHeight(),
                minecraft.gui.hud.getGuiTicks(),
                ChatComponent.DisplayMode.FOREGROUND
        );
        Style style = finder.result();
        // A null style means nothing clickable is under the cursor; URL and other click events
        // fall through to the default handler.
        if (style == null || !(style.getClickEvent() instanceof ClickEvent.OpenFile open)) {
            return;
        }
        Path path;
        try {
            // Path.of throws for malformed strings, and such links are treated as not belonging to
            // the mod.
            path = Path.of(open.path());
        } catch (Exception error) {
            return;
        }
        // startsWith compares whole path elements, so ".../blueprints2/a.blueprint" does not count
        // as inside ".../blueprints"; the extension check is case-sensitive, so "A.BLUEPRINT" is
        // left alone.
        if (path.startsWith(BlueprintFileExchange.dir()) && path.toString().endsWith(".blueprint")) {
            BlueprintFileExchange.revealFile(path);
            // Cancelling stops the chat screen's own open-file handling from also running.
            event.setCanceled(true);
        }
    }
}
