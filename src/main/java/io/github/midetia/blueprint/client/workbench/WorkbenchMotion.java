/*
 * Timing helpers for workbench animations: a staggered per-row reveal, a slow idle bob and
 * frame-rate-independent smoothing. Each row starts up to LAST_DELAY late and takes ROW_DURATION,
 * so the whole reveal ends at OPEN_DURATION, 1.18 s.
 */
package io.github.midetia.blueprint.client.workbench;

import net.minecraft.util.Mth;

public final class WorkbenchMotion {
    public static final float ROW_DURATION = 0.68F;
    public static final float LAST_DELAY = 0.5F;
    public static final float OPEN_DURATION = LAST_DELAY + ROW_DURATION;

    private WorkbenchMotion() {
    }

    public static float reveal(float seconds, float y, float top, float pageHeight) {
        float row = Mth.clamp((y - top) / Math.max(1F, pageHeight), 0F, 1F);
        // A row halfway down (row 0.5) starts at 0.25 s and finishes at 0.93 s, shaped by
        // smoothstep.
        float local = Mth.clamp((seconds - row * LAST_DELAY) / ROW_DURATION, 0F, 1F);
        return local * local * (3F - 2F * local);
    }

    public static float bob(float seconds, boolean rightPane) {
        float ramp = WorkbenchLayout.ease(seconds / OPEN_DURATION);
        // The bob amplitude is 1.25 pixels, ramped in over the open duration.
        return (float) Math.sin(seconds * 1.1423973285781066D + (rightPane ? 0.65D : 0D)) * 1.25F * ramp;
    }

    public static float follow(float current, float target, float deltaSeconds) {
        // The delta is clamped to 0..0.1 s, so one long frame moves at most 1 - exp(-1) of the
        // remaining gap, about 63%.
        float amount = 1F - (float) Math.exp(-Mth.clamp(deltaSeconds, 0F, 0.1F) * 10F);
        return current + (target - current) * amount;
    }
}
