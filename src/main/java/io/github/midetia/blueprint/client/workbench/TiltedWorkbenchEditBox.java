/*
 * An edit box drawn and hit-tested through a workbench panel matrix. setPanelPose builds the
 * matrix from the box's current bounds. Rendering applies it and passes the base class the mouse
 * position mapped back into the box's own space. Clicks and drags are converted the same way
 * before EditBox handles them, so cursor placement and text selection line up with the tilted
 * drawing.
 */
package io.github.midetia.blueprint.client.workbench;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

public final class TiltedWorkbenchEditBox extends EditBox {
    private Matrix3x2f transform = new Matrix3x2f();

    public TiltedWorkbenchEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }

    public void setPanelPose(WorkbenchPanelPose pose) {
        this.transform = pose.element(getX(), getY(), getWidth(), getHeight());
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return isActive() && WorkbenchPanelPose.contains(transform, mouseX, mouseY, getX(), getY(), getWidth(), getHeight());
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // The inverse-mapped mouse position lets the base rendering see coordinates in the
        // untilted rectangle.
        Vector2f local = WorkbenchPanelPose.local(transform, mouseX, mouseY);
        // Hover uses the tilted test, which also needs the box to be active.
        isHovered = isMouseOver(mouseX, mouseY);
        graphics.pose().pushMatrix();
        graphics.pose().mul(transform);
        super.extractWidgetRenderState(graphics, Math.round(local.x), Math.round(local.y), partial);
        graphics.pose().popMatrix();
    }

    private MouseButtonEvent localEvent(MouseButtonEvent event) {
        Vector2f local = WorkbenchPanelPose.local(transform, event.x(), event.y());
        // Same button info, with the position moved into the box's local space.
        return new MouseButtonEvent(local.x, local.y, event.buttonInfo());
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubled) {
        super.onClick(localEvent(event), doubled);
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        super.onDrag(localEvent(event), dx, dy);
    }
}
