/*
 * Lets the player pick a file to upload as a blueprint and lists the server's import results.
 * Browse opens a file picker, and the chosen path drives a status line through the upload
 * callback. Results arrive through the static receive method into a shared queue that lives across
 * screen instances. The screen draws the queue newest first, wrapping each result into lines until
 * the space runs out.
 */
package io.github.midetia.blueprint.fabric.client.screen;

import io.github.midetia.blueprint.fabric.client.FabricBlueprintFileExchange;
import io.github.midetia.blueprint.network.transfer.BlueprintImportResultPayload;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class FabricBlueprintImportScreen extends Screen {
    /**
     * Static, so results that arrive while no import screen is open are still shown next time.
     * Holds at most 8 entries, newest first.
     */
    private static final Deque<Component> RESULTS = new ArrayDeque<>();
    private final Screen parent;
    private Component status = Component.empty();

    public FabricBlueprintImportScreen(Screen parent) {
        super(Component.translatable("screen.mod_blueprint.import.title"));
        this.parent = parent;
    }

    public static void receive(BlueprintImportResultPayload payload) {
        // Args are passed as format arguments only when present, otherwise the key is translated
        // on its own.
        Component text = payload.args().isEmpty() ? Component.translatable(payload.messageKey())
                : Component.translatable(payload.messageKey(), payload.args().toArray());
        RESULTS.addFirst(text.copy().withStyle(payload.success() ? ChatFormatting.GREEN : ChatFormatting.RED));
        while (RESULTS.size() > 8) RESULTS.removeLast();
    }

    @Override
    protected void init() {
        int center = this.width / 2;
        int top = this.height / 2 - 90;
        this.addRenderableWidget(Button.builder(Component.translatable("button.mod_blueprint.import.browse"), button ->
                FabricBlueprintFileExchange.pick(path -> {
                    status = Component.translatable("screen.mod_blueprint.import.uploading",
                            path.getFileName().toString());
                    FabricBlueprintFileExchange.upload(path, uploaded -> status = uploaded
                            ? Component.translatable("screen.mod_blueprint.import.uploading",
                            path.getFileName().toString())
                            : Component.translatable("message.mod_blueprint.transfer.file_too_big")
                            .withStyle(ChatFormatting.RED));
                })).bounds(center - 60, top + 26, 120, 20).build());
        // Placed at top + 170, just below the results area, which ends at top + 164.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
                .bounds(center - 60, top + 170, 120, 18).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int center = this.width / 2;
        int top = this.height / 2 - 90;
        graphics.text(this.font, this.title, center - this.font.width(this.title) / 2, top + 8, 0xFFFFFFFF);
        graphics.text(this.font, this.status, center - this.font.width(this.status) / 2, top + 52, 0xFFFFDD88);
        int y = top + 68;
        for (Component result : RESULTS) {
            for (FormattedCharSequence line : this.font.split(result, 260)) {
                // Lines start at top + 68 with a 10 px step, so at most 10 wrapped lines are drawn
                // and older results are cut off.
                if (y > top + 164) return;
                graphics.text(this.font, line, center - 130, y, 0xFFFFFFFF);
                y += 10;
            }
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of leaving the menus.
        this.minecraft.gui.setScreen(this.parent);
    }
}
