/*
 * Describes one tilted panel and produces per-element affine matrices that imitate a perspective
 * turn about a vertical axis through (centerX, centerY). element linearizes that projection at the
 * element's center and adds the reveal slide-in, exit swing and pointer offsets. local and
 * contains invert the matrix so widgets can hit-test and map mouse input. The three-argument
 * constructor uses seconds 10, which is past OPEN_DURATION for every row, so such a pose is fully
 * revealed with no offsets.
 */
package io.github.midetia.blueprint.client.workbench;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

public record WorkbenchPanelPose(float centerX, float centerY, float yaw, float seconds, float top, float span, float exit, float offsetX, float offsetY) {
    /**
     * Viewer distance in pixels used for the perspective divide.
     */
    private static final float DISTANCE = 430F;
    private static final float Y_SCALE = 0.9F;

    public WorkbenchPanelPose(float centerX, float centerY, float yaw) {
        this(centerX, centerY, yaw, 10F, 0F, 1F, 1F, 0F, 0F);
    }

    public WorkbenchPanelPose animated(float seconds, float top, float span, float exit, float offsetX, float offsetY) {
        return new WorkbenchPanelPose(centerX, centerY, yaw, seconds, top, span, exit, offsetX, offsetY);
    }

    public float opacity(float y) {
        return WorkbenchMotion.reveal(seconds, y, top, span) * exit;
    }

    public static WorkbenchPanelPose left(float centerX, float centerY) {
        return new WorkbenchPanelPose(centerX, centerY, (float) Math.toRadians(27D));
    }

    public static WorkbenchPanelPose right(float centerX, float centerY) {
        return new WorkbenchPanelPose(centerX, centerY, (float) Math.toRadians(-27D));
    }

    public Matrix3x2f element(float x, float y, float width, float height) {
        float elementX = x + width / 2F;
        float elementY = y + height / 2F;
        float relativeX = elementX - centerX;
        float relativeY = elementY - centerY;
        float sin = (float) Math.sin(yaw);
        float cos = (float) Math.cos(yaw);
        // Points on one side move away and shrink. With yaw 27° (sin ≈ 0.454) and relativeX 100,
        // depth is about 475.4 and perspective about 0.905.
        float depth = DISTANCE + relativeX * sin;
        float perspective = DISTANCE / depth;
        // These entries are the partial derivatives of the projection at the element's center: x'
        // = relativeX*cos*DISTANCE/depth gives cos*perspective², y' gives the x-dependent shear
        // matrixB, and Y_SCALE*perspective is the vertical scale.
        float matrixA = cos * perspective * perspective;
        float matrixB = -Y_SCALE * relativeY * sin * DISTANCE / (depth * depth);
        float matrixD = Y_SCALE * perspective;
        float transformedCenterX = centerX + relativeX * cos * perspective;
        float transformedCenterY = centerY + relativeY * Y_SCALE * perspective;
        float reveal = WorkbenchMotion.reveal(seconds, y, top, span);
        // Positive yaw panels slide left and negative ones right: up to 22 pixels while unrevealed
        // plus up to 20 pixels during exit, with a drop of up to 10 pixels before reveal.
        float side = yaw > 0F ? 1F : -1F;
        float swing = (1F - reveal) * 22F + (1F - exit) * 20F;
        transformedCenterX += offsetX + side * -swing;
        transformedCenterY += offsetY + (1F - reveal) * 10F;
        // The translation maps the element's own center exactly onto the shifted projected center.
        float translateX = transformedCenterX - matrixA * elementX;
        float translateY = transformedCenterY - matrixB * elementX - matrixD * elementY;
        return new Matrix3x2f(matrixA, matrixB, 0F, matrixD, translateX, translateY);
    }

    public static Vector2f local(Matrix3x2f transform, double mouseX, double mouseY) {
        // The matrix is copied first because JOML's invert works in place and would otherwise
        // change the caller's transform.
        return new Matrix3x2f(transform).invert().transformPosition((float) mouseX, (float) mouseY, new Vector2f());
    }

    public static boolean contains(Matrix3x2f transform, double mouseX, double mouseY, int x, int y, int width, int height) {
        Vector2f local = local(transform, mouseX, mouseY);
        // Half-open bounds, matching the widget's integer rectangle.
        return local.x >= x && local.x < x + width && local.y >= y && local.y < y + height;
    }
}
