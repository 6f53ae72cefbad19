/*
 * Shows a small centred panel while the player is in the workspace level, with three number boxes
 * for width, length and layer count and two buttons. init seeds the boxes from the size held in
 * WorkspaceClientState, or from WorkspaceSize.DEFAULT when none is known. The resize button reads
 * the boxes when it is clicked and sends ResizeWorkspacePayload; the other button sends
 * LeaveWorkspacePayload and closes the screen. init and both draw methods recompute the same
 * centred panel origin from the screen size, so widgets and text stay aligned. tick closes the
 * screen as soon as the client is no longer in the workspace dimension.
 */
package io.github.midetia.blueprint.client;

import io.github.midetia.blueprint.client.workspace.WorkspaceClientState;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.network.LeaveWorkspacePayload;
import io.github.midetia.blueprint.network.ResizeWorkspacePayload;
import io.github.midetia.blueprint.workspace.BlueprintDimensions;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class BlueprintWorkspaceScreen extends Screen {

    /**
     * Fixed panel size used to centre everything; for a 480-wide screen, left = (480 - 240) / 2 =
     * 120.
     */
    private static final int PANEL_WIDTH = 240;
    private static final int PANEL_HEIGHT = 172;

    /**
     * Kept as fields so the resize button's lambda reads whatever text the boxes hold at click
     * time.
     */
    private EditBox widthInput;
    private EditBox lengthInput;
    private EditBox terrainLayersInput;

    public BlueprintWorkspaceScreen() {
        super(Component.translatable("screen.mod_blueprint.workspace.title"));
    }

    @Override
    protected void init() {
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = (this.height - PANEL_HEIGHT) / 2;
        // Used only to pre-fill the boxes; nothing is sent until a button is pressed.
        WorkspaceSize currentSize = WorkspaceClientState.size().orElse(WorkspaceSize.DEFAULT);

        this.widthInput = sizeInput(left + 18, top + 44, currentSize.width());
        this.lengthInput = sizeInput(left + 94, top + 44, currentSize.length());
        // The third box, labelled as layers, is seeded from the size's height.
        this.terrainLayersInput = sizeInput(left + 170, top + 44, currentSize.height());
        addRenderableWidget(widthInput);
        addRenderableWidget(lengthInput);
        addRenderableWidget(terrainLayersInput);

        // There is no range check here: empty or non-numeric text becomes 0, and typed negatives
        // or zeros are sent as they are.
        addRenderableWidget(Button.builder(
                        Component.translatable("button.mod_blueprint.workspace.resize"),
                        button -> ClientPacketDistributor.sendToServer(new ResizeWorkspacePayload(
                                parseIntOrZero(widthInput),
                                parseIntOrZero(lengthInput),
                                parseIntOrZero(terrainLayersInput))))
                .bounds(left + 18, top + 72, 204, 20)
                .build());
        addRenderableWidget(Button.builder(
                        Component.translatable("button.mod_blueprint.workspace.save_and_leave"),
                        button -> {
                            // The leave request goes out first, then the screen closes locally
                            // without waiting for any reply.
                            ClientPacketDistributor.sendToServer(new LeaveWorkspacePayload());
                            onClose();
                        })
                .bounds(left + 18, top + PANEL_HEIGHT - 30, 204, 20)
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The panel fill uses alpha 0xEE, so the world stays faintly visible behind it.
        extractTransparentBackground(graphics);
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = (this.height - PANEL_HEIGHT) / 2;
        graphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xEE101A2A);
        graphics.outline(left, top, PANEL_WIDTH, PANEL_HEIGHT, 0xFF4277AF);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = (this.height - PANEL_HEIGHT) / 2;
        graphics.centeredText(this.font, this.title, this.width / 2, top + 16, 0xFFFFFFFF);
        graphics.centeredText(this.font, Component.translatable("screen.mod_blueprint.workspace.resize_hint"),
                this.width / 2, top + 28, 0xFFB8CDE5);
        // Labels sit at top + 44 and each box starts 11 pixels lower (see sizeInput), so the text
        // appears just above its box.
        graphics.text(this.font, Component.translatable("screen.mod_blueprint.workspace.width"), left + 18, top + 44, 0xFFB8CDE5, false);
        graphics.text(this.font, Component.translatable("screen.mod_blueprint.workspace.length"), left + 94, top + 44, 0xFFB8CDE5, false);
        graphics.text(this.font, Component.translatable("screen.mod_blueprint.workspace.layers"), left + 170, top + 44, 0xFFB8CDE5, false);
        graphics.centeredText(this.font, Component.translatable("screen.mod_blueprint.workspace.autosave_hint_1"),
                this.width / 2, top + PANEL_HEIGHT - 66, 0xFF9FE89F);
        graphics.centeredText(this.font, Component.translatable("screen.mod_blueprint.workspace.autosave_hint_2"),
                this.width / 2, top + PANEL_HEIGHT - 54, 0xFFB8CDE5);
    }

    @Override
    public void tick() {
        // Covers a missing level as well as a move to any other dimension, so the panel cannot
        // stay open outside the workspace.
        if (this.minecraft.level == null
                || !this.minecraft.level.dimension().equals(BlueprintDimensions.WORKSPACE_LEVEL)) {
            onClose();
        }
    }

    private EditBox sizeInput(int x, int y, int value) {
        // Boxes are 52 by 20 and drawn 11 pixels below the given y, leaving room for the label
        // above.
        EditBox input = new EditBox(this.font, x, y + 11, 52, 20, Component.empty());
        // Three characters allow at most 999, or "-99" for a negative.
        input.setMaxLength(3);
        input.setValue(Integer.toString(value));
        return input;
    }

    /**
     * Returns the box's text as an int, which may be 0 or negative, or 0 if it does not parse.
     */
    private static int parseIntOrZero(EditBox input) {
        try {
            return Integer.parseInt(input.getValue());
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * The game keeps ticking while this panel is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
