/*
 * Tracks the open and close timeline and a smoothed pointer parallax shared by the workbench
 * panels. open resets the clock. update must run each frame to advance seconds, exit and the
 * pointer offsets, and pose and reveal read those values to build panel poses and fades. close
 * starts a 180 ms exit, after which closed returns true. While closing, seconds freezes at the
 * closing moment, so row reveals stop advancing as the panels fade.
 */
package io.github.midetia.blueprint.client.workbench;

import net.minecraft.util.Mth;

public final class FloatingWorkbenchScene {
    private long opened;
    private long lastFrame;
    /**
     * Zero means not closing; otherwise it is the System.nanoTime at which close was first called.
     */
    private long closing;
    private float seconds;
    private float pointerX;
    private float pointerY;
    private float exit = 1F;

    public void open() {
        long now = System.nanoTime();
        opened = now;
        lastFrame = now;
        closing = 0L;
        pointerX = 0F;
        pointerY = 0F;
        seconds = 0F;
        exit = 1F;
    }

    public void update(int pointerPixelX, int pointerPixelY, int width, int height) {
        long now = System.nanoTime();
        // The delta is not capped here because follow clamps it to 0..0.1 s.
        float deltaTime = (now - lastFrame) / 1_000_000_000F;
        lastFrame = now;
        long end = closing == 0L ? now : closing;
        seconds = (end - opened) / 1_000_000_000F;
        // Exit falls from 1 to 0 over 180 ms through the cubic ease-out. At 90 ms it is 1 - 0.875
        // = 0.125.
        exit = closing == 0L ? 1F : 1F - WorkbenchLayout.ease((now - closing) / 180_000_000F);
        if (closing == 0L) {
            // The pointer maps to -1..1 across the screen: pixel 0 gives -1 and the far edge gives
            // 1. The target is then scaled to 1.2 horizontally and 0.6 vertically.
            float normalizedX = Mth.clamp(pointerPixelX * 2F / width - 1F, -1F, 1F);
            float normalizedY = Mth.clamp(pointerPixelY * 2F / height - 1F, -1F, 1F);
            pointerX = WorkbenchMotion.follow(pointerX, normalizedX * 1.2F, deltaTime);
            pointerY = WorkbenchMotion.follow(pointerY, normalizedY * 0.6F, deltaTime);
        }
    }

    public WorkbenchPanelPose pose(float centerX, float centerY, float yawDegrees, float top, float span) {
        // Negative yaw marks the right pane, which gets 80% of the parallax and a phase-shifted
        // bob.
        boolean rightPane = yawDegrees < 0F;
        return new WorkbenchPanelPose(centerX, centerY, (float) Math.toRadians(yawDegrees))
                .animated(seconds, top, span, exit, pointerX * (rightPane ? 0.8F : 1F),
                        WorkbenchMotion.bob(seconds, rightPane) + pointerY * (rightPane ? 0.8F : 1F));
    }

    public float reveal() {
        // The content fade completes 0.85 s after opening and is multiplied by exit when closing.
        return WorkbenchLayout.ease(seconds / 0.85F) * exit;
    }

    public boolean ready() {
        return closing == 0L && seconds >= WorkbenchMotion.OPEN_DURATION;
    }

    public boolean closing() {
        return closing != 0L;
    }

    public void close() {
        if (closing == 0L) {
            closing = System.nanoTime();
        }
    }

    public boolean closed() {
        return closing != 0L && System.nanoTime() - closing >= 180_000_000L;
    }
}
