/*
 * Shows a centred, non-pausing panel for setting the workspace's width, length and layer count,
 * prefilled from FabricWorkspaceClientState or WorkspaceSize.DEFAULT when no size is known. The
 * resize button sends the three parsed numbers as a ResizeWorkspacePayload, and the screen leaves
 * checking them to the server. "Save and leave" sends LeaveWorkspacePayload and closes at once,
 * and tick closes the screen whenever the client is no longer in the workspace dimension.
 */
package io.github.midetia.blueprint.fabric.client.screen;

import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.fabric.client.FabricWorkspaceClientState;
import io.github.midetia.blueprint.fabric.workspace.BlueprintWorkspaceDimensions;
import io.github.midetia.blueprint.network.workspace.LeaveWorkspacePayload;
import io.github.midetia.blueprint.network.workspace.ResizeWorkspacePayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class FabricBlueprintWorkspaceScreen extends Screen {
    private static final int W = 240, H = 172;
    private EditBox widthInput, lengthInput, layersInput;

    public FabricBlueprintWorkspaceScreen() {
        super(Component.translatable("screen.mod_blueprint.workspace.title"));
    }

    @Override
    protected void init() {
        // The panel is recentred from the current screen size on every init, and the draw methods
        // below recompute the same offsets.
        int left = (this.width - W) / 2, top = (this.height - H) / 2;
        WorkspaceSize size = FabricWorkspaceClientState.size().orElse(WorkspaceSize.DEFAULT);
        widthInput = input(left + 18, top + 44, size.width());
        lengthInput = input(left + 94, top + 44, size.length());
        layersInput = input(left + 170, top + 44, size.height());
        addRenderableWidget(widthInput);
        addRenderableWidget(lengthInput);
        addRenderableWidget(layersInput);

        // Inputs are read when the button is pressed, not when typed; the payload order is width,
        // length, then layers.
        addRenderableWidget(Button.builder(Component.translatable("button.mod_blueprint.workspace.resize"), b ->
            ClientPlayNetworking.send(new ResizeWorkspacePayload(number(widthInput), number(lengthInput), number(layersInput)))
        ).bounds(left + 18, top + 72, 204, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("button.mod_blueprint.workspace.save_and_leave"), b -> {
            ClientPlayNetworking.send(new LeaveWorkspacePayload());
            onClose();
        }).bounds(left + 18, top + H - 30, 204, 20).build());
    }

    /**
     * The box sits 11 pixels below its label at y, and three characters cap typed values at 999.
     */
    private EditBox input(int x, int y, int value) {
        EditBox box = new EditBox(font, x, y + 11, 52, 20, Component.empty());
        box.setMaxLength(3);
        box.setValue(Integer.toString(value));
        return box;
    }

    /**
     * Empty or non-numeric text, e.g. "" or "ab", becomes 0 instead of throwing, so a resize is
     * always sent.
     */
    private static int number(EditBox input) {
        try { return Integer.parseInt(input.getValue()); } catch (NumberFormatException e) { return 0; }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        this.extractTransparentBackground(g);
        int left = (this.width - W) / 2, top = (this.height - H) / 2;
        g.fill(left, top, left + W, top + H, 0xEE101A2A);
        g.outline(left, top, W, H, 0xFF4277AF);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int left = (this.width - W) / 2, top = (this.height - H) / 2;
        g.centeredText(font, this.title, this.width / 2, top + 16, 0xFFFFFFFF);
        g.centeredText(font, Component.translatable("screen.mod_blueprint.workspace.resize_hint"), this.width / 2, top + 28, 0xFFB8CDE5);
        g.text(font, Component.translatable("screen.mod_blueprint.workspace.width"), left + 18, top + 44, 0xFFB8CDE5, false);
        g.text(font, Component.translatable("screen.mod_blueprint.workspace.length"), left + 94, top + 44, 0xFFB8CDE5, false);
        g.text(font, Component.translatable("screen.mod_blueprint.workspace.layers"), left + 170, top + 44, 0xFFB8CDE5, false);
        g.centeredText(font, Component.translatable("screen.mod_blueprint.workspace.autosave_hint_1"), this.width / 2, top + H - 66, 0xFF9FE89F);
        g.centeredText(font, Component.translatable("screen.mod_blueprint.workspace.autosave_hint_2"), this.width / 2, top + H - 54, 0xFFB8CDE5);
    }

    @Override
    public void tick() {
        // Close once the player is no longer in the workspace dimension
        if (this.minecraft == null || this.minecraft.level == null
            || !this.minecraft.level.dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the panel.
        return false;
    }
}
