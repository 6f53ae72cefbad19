/*
 * Shows an import screen with a browse button that opens the native picker and uploads the chosen
 * file, a status line for the last attempt, and recent import results from the server. Results
 * arrive through the static receiveResult, so they outlive any one screen instance and appear
 * newest first. Closing returns to the screen that opened this one.
 */
package io.github.midetia.blueprint.client;

import io.github.midetia.blueprint.network.transfer.BlueprintImportResultPayload;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class BlueprintImportScreen extends Screen {
    /**
     * Static, so results are kept while the screen is closed; the newest result is at the head.
     */
    private static final Deque<Component> RECENT_RESULTS = new ArrayDeque<>();
    private static final int MAX_RESULTS = 8;
    private final Screen parent;
    private Component status = Component.empty();

    public BlueprintImportScreen(Screen parent) {
        super(Component.translatable("screen.mod_blueprint.import.title"));
        this.parent = parent;
    }

    /** Records an import result for display, keeping only the newest ones. */
    public static void receiveResult(BlueprintImportResultPayload payload) {
        // Arguments are passed only when present; otherwise the key is translated on its own.
        Component message = payload.args().isEmpty()
                ? Component.translatable(payload.messageKey())
                : Component.translatable(payload.messageKey(), payload.args().toArray());
        // Successful results show in green and failures in red.
        RECENT_RESULTS.addFirst(message.copy().withStyle(
                payload.success() ? ChatFormatting.GREEN : ChatFormatting.RED));
        // Trimming from the tail drops the oldest results beyond eight.
        while (RECENT_RESULTS.size() > MAX_RESULTS) {
            RECENT_RESULTS.removeLast();
        }
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        // All widgets and text are laid out relative to a top edge 90 pixels above the vertical
        // center.
        int top = this.height / 2 - 90;

        this.addRenderableWidget(Button.builder(
                Component.translatable("button.mod_blueprint.import.browse"),
                button -> BlueprintFileExchange.pickFile(this::uploadFile)
        ).bounds(centerX - 60, top + 26, 120, 20).build());

        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
                .bounds(centerX - 60, top + 170, 120, 18)
                .build());
    }

    private void uploadFile(Path file) {
        if (BlueprintFileExchange.upload(file)) {
            this.status = Component.translatable("screen.mod_blueprint.import.uploading", file.getFileName().toString());
        } else {
            // Every upload failure, including unsupported names, read errors and empty files,
            // shows this same too-big message.
            this.status = Component.translatable("message.mod_blueprint.transfer.file_too_big")
                    .copy().withStyle(ChatFormatting.RED);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        int top = this.height / 2 - 90;
        this.centeredText(graphics, this.title, centerX, top + 8, 0xFFFFFFFF);
        this.centeredText(graphics, this.status, centerX, top + 52, 0xFFFFDD88);

        int textLeft = centerX - 130;
        // Results wrap at 260 pixels in a column starting 130 pixels left of center. Each line
        // takes 10 pixels, with 4 extra between results.
        int lineY = top + 68;
        for (Component message : RECENT_RESULTS) {
            for (FormattedCharSequence line : this.font.split(message, 260)) {
                // Drawing stops once a line would start below top + 164, keeping text above the
                // done button at top + 170.
                if (lineY > top + 164) {
                    return;
                }
                graphics.text(this.font, line, textLeft, lineY, 0xFFFFFFFF);
                lineY += 10;
            }
            lineY += 4;
        }
    }

    private void centeredText(GuiGraphicsExtractor graphics, Component text, int centerX, int y, int color) {
        graphics.text(this.font, text, centerX - this.font.width(text) / 2, y, color);
    }

    @Override
    public void onClose() {
        // Closing restores the screen that opened this one instead of returning to the game.
        this.minecraft.gui.setScreen(this.parent);
    }
}
