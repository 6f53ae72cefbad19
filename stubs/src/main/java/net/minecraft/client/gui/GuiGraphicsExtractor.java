// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor, written from this mod's callers.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Collects one GUI frame. Drawing calls draw nothing; the pose stack works, and the texts drawn and
 * the tooltip asked for are kept so a host/test can look at what a frame showed.
 */
public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    private final List<String> texts = new ArrayList<>();
    private int scissorDepth;
    private Component tooltip;
    private ItemStack tooltipStack;

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        texts.add(text.getString());
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        texts.add(text.text());
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void fakeItem(ItemStack stack, int x, int y) {
    }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
            Quaternionf cameraRotation, int x0, int y0, int x1, int y1) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        // This only counts nesting and ignores the rectangle, so nothing is clipped, unlike
        // Minecraft, which clips later drawing to the scissor area.
        scissorDepth++;
    }

    public void disableScissor() {
        if (scissorDepth == 0) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissorDepth--;
    }

    public void setTooltipForNextFrame(Font font, Component text, int mouseX, int mouseY) {
        tooltip = text;
        tooltipStack = null;
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int mouseX, int mouseY) {
        tooltip = stack.getHoverName();
        tooltipStack = stack;
    }

    /** Host/tests: the strings drawn in this frame, in order. */
    public List<String> drawnTexts() {
        return texts;
    }

    /** Host/tests: the tooltip asked for in this frame (null if none); tooltipStack() if it was an item's. */
    public Component tooltip() {
        return tooltip;
    }

    public ItemStack tooltipStack() {
        return tooltipStack;
    }
}
