/*
 * Draws a button inside a tilted, animated workbench panel. setPanelPose turns a
 * WorkbenchPanelPose into an affine matrix for the button's current bounds and takes the widget
 * alpha from the pose's row reveal. isMouseOver and drawing both go through that matrix, so clicks
 * land where the button appears. Each frame, hover eases toward 0 or 1, the button rises up to 2
 * pixels when hovered and sinks up to 2 pixels for 240 ms after a click, and every color's alpha
 * is scaled by the widget alpha. Call setPanelPose after the position and size are final, because
 * the matrix is built from them.
 */
package io.github.midetia.blueprint.client.workbench;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

public final class FloatingWorkbenchButton extends Button {
    /**
     * Starts as the identity, so until setPanelPose runs the button is hit-tested and drawn at its
     * plain rectangle.
     */
    private Matrix3x2f transform = new Matrix3x2f();
    /**
     * Eased hover amount from 0 to 1, advanced once per drawn frame.
     */
    private float hover;
    /**
     * System.nanoTime of the last click, read by extractContents to drive the press offset and
     * flash.
     */
    private long pressedAt;
    private long lastFrame = System.nanoTime();
    private final boolean primary;

    public FloatingWorkbenchButton(Component label, boolean primary, OnPress onPress) {
        super(0, 0, 100, 24, label, onPress, DEFAULT_NARRATION);
        this.primary = primary;
    }

    public void setPanelPose(WorkbenchPanelPose pose) {
        this.transform = pose.element(getX(), getY(), getWidth(), getHeight());
        setAlpha(pose.opacity(getY()));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubled) {
        pressedAt = System.nanoTime();
        super.onClick(event, doubled);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return isActive() && WorkbenchPanelPose.contains(transform, mouseX, mouseY, getX(), getY(), getWidth(), getHeight());
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Skip all drawing once the widget is effectively invisible.
        if (alpha <= 0.001F) {
            return;
        }
        // Hover is taken from the tilted hit test so the highlight follows the drawn shape, not
        // the untransformed rectangle.
        isHovered = WorkbenchPanelPose.contains(transform, mouseX, mouseY, getX(), getY(), getWidth(), getHeight());
        graphics.pose().pushMatrix();
        graphics.pose().mul(transform);
        long now = System.nanoTime();
        // The frame delta is capped at 0.1 s. At 60 fps the delta is about 0.0167 s, so the factor
        // 1 - exp(-0.3) is about 0.26 and hover covers about a quarter of the remaining gap each
        // frame.
        float deltaSeconds = Math.min(0.1F, (now - lastFrame) / 1_000_000_000F);
        lastFrame = now;
        float target = active && isHoveredOrFocused() ? 1F : 0F;
        hover += (target - hover) * (1F - (float) Math.exp(-deltaSeconds * 18F));
        int x = getX();
        // Press falls linearly from 1 at the click to 0 after 240 ms. At 120 ms it is 0.5, which
        // moves y down by round(1.0) = 1 pixel.
        float press = Math.max(0F, 1F - (now - pressedAt) / 240_000_000F);
        int y = getY() - Math.round(hover * 2F) + Math.round(press * 2F);
        int width = getWidth();
        int height = getHeight();
        int accent = primary ? 0x83E1EE : 0x86AAC6;
        graphics.fill(x + 2, y + height, x + width - 2, y + height + 2, tint(0x40000000));
        graphics.fill(x, y, x + width, y + height, tint(active ? 0xCB122330 : 0x98141C24));
        // Outline alpha runs from 100 at rest to 230 at full hover.
        graphics.outline(x, y, width, height, tint(((int) (100F + hover * 130F) << 24) | accent));
        graphics.fill(x, y + 3, x + 2, y + height - 3, tint(((active ? 0xDD : 0x55) << 24) | accent));
        if (hover > 0.01F) {
            graphics.fill(x + 2, y + 1, x + width - 1, y + height - 1, tint(((int) (28F * hover) << 24) | accent));
        }
        if (active && hover > 0.01F) {
            Vector2f local = WorkbenchPanelPose.local(transform, mouseX, mouseY);
            // The mouse is mapped into the button's local space and kept inside the border, so the
            // glow follows the pointer along the tilted face.
            int pointer = Mth.clamp(Math.round(local.x), x + 3, x + width - 4);
            // Draws 25 one-pixel columns centered on the pointer. Alpha is 30*hover at the center
            // and falls to 30*hover/13 at offset ±12. Columns on the left 3 or right 2 border
            // pixels are skipped.
            for (int offset = -12; offset <= 12; offset++) {
                int px = pointer + offset;
                if (px <= x + 2 || px >= x + width - 2) {
                    continue;
                }
                int alpha = Math.round(hover * (1F - Math.abs(offset) / 13F) * 30F);
                graphics.fill(px, y + 2, px + 1, y + height - 2, tint((alpha << 24) | accent));
            }
        }
        if (press > 0F) {
            graphics.outline(x + 1, y + 1, width - 2, height - 2, tint((Math.round(press * 180F) << 24) | 0xC9F8FF));
        }
        Font font = Minecraft.getInstance().font;
        // The label is cut to width - 12 for a 6-pixel margin each side, then centered, assuming a
        // text height of 9 pixels.
        String text = font.plainSubstrByWidth(getMessage().getString(), width - 12);
        graphics.text(font, text, x + (width - font.width(text)) / 2, y + (height - 9) / 2, tint(active ? 0xFFF0F7FA : 0xFF738399), false);
        graphics.pose().popMatrix();
    }

    /**
     * Scales the color's alpha byte by the widget alpha, never below 1. For example, 0xCB (203) at
     * alpha 0.5 rounds 101.5 to 102.
     */
    private int tint(int color) {
        return (color & 0x00FFFFFF) | (Math.max(1, Math.round((color >>> 24) * alpha)) << 24);
    }
}
