/*
 * Keeps the orbit angles and zoom of a rotatable preview and integrates them over time given in
 * nanoseconds. Each visible angle springs toward a target angle, while a separate decaying
 * velocity moves the target; update advances both, and the drag methods bring that state up to
 * date first. A drag is beginDrag, then drag for each pointer move, then endDrag, which turns the
 * recent pointer speed into a throw. rotate and stopMotion set the angles directly and clear all
 * motion.
 */
package io.github.midetia.blueprint.client.workbench;

import org.joml.Quaternionf;
import net.minecraft.util.Mth;

public final class WorkbenchPreviewCamera {
    public static final float MIN_ZOOM = 0.4F;
    public static final float MAX_ZOOM = 4.0F;

    // A spring follows a moving goal without constant-speed lag. Momentum and
    // friction are a separate continuous layer, so grabbing and re-throwing the
    // preview never produces a discontinuous velocity.
    private static final double FOLLOW = 22.0;
    private static final double GENTLE_FRICTION = 5.5;

    /**
     * Per-second decay rates of the throw velocities; endDrag lowers them for fast throws.
     */
    private double yawFriction = GENTLE_FRICTION;
    private double pitchFriction = GENTLE_FRICTION;

    /**
     * Visible angles in degrees, with yaw in [0, 360) and pitch in [-85, 85]; the targets are what
     * they spring toward.
     */
    private double yaw = 135.0;
    private double pitch = -30.0;
    private double targetYaw = 135.0;
    private double targetPitch = -30.0;
    private double yawVelocity;
    private double pitchVelocity;
    private long updatedAt;
    private long draggedAt;
    private boolean clockStarted;
    private boolean dragging;
    private float zoom = 1.0F;

    public void reset() {
        yaw = 135.0;
        pitch = -30.0;
        zoom = 1.0F;
        stopMotion();
        // Clearing the clock makes the next update only restart timing instead of integrating the
        // whole gap as one step.
        clockStarted = false;
    }

    public void rotate(double dx, double dy) {
        if (!Double.isFinite(dx) || !Double.isFinite(dy)) {
            return;
        }
        // Wraps into [0, 360) even for negative sums: yaw 10 with dx -50 gives -20, then 340.
        yaw = (float) (((yaw + dx * 0.6) % 360.0 + 360.0) % 360.0);
        pitch = Mth.clamp(pitch + dy * 0.5, -85.0F, 85.0F);
        stopMotion();
    }

    public void stopMotion() {
        dragging = false;
        pitchVelocity = 0.0;
        yawVelocity = 0.0;
        pitchFriction = GENTLE_FRICTION;
        yawFriction = GENTLE_FRICTION;
        // Take over from the visual spring so interruption never snaps.
        targetYaw = yaw;
        targetPitch = pitch;
    }

    public void beginDrag(long now) {
        update(now);
        stopMotion();
        dragging = true;
        draggedAt = now;
    }

    public void drag(double dx, double dy, long now) {
        if (!dragging || !Double.isFinite(dx) || !Double.isFinite(dy)) {
            return;
        }
        update(now);
        // Floored at 1/240 s so that two samples at the same instant cannot divide by zero.
        final double elapsed = Math.max(1.0 / 240.0, (now - draggedAt) / 1_000_000_000.0);
        final double yawDelta = dx * 0.6;
        // Only the change that survives the clamp counts, so pushing past ±85 adds no pitch
        // velocity.
        final double pitchDelta = Mth.clamp(targetPitch + dy * 0.5, -85.0F, 85.0F) - targetPitch;

        targetYaw += yawDelta;
        targetPitch = Mth.clamp(targetPitch + dy * 0.5, -85.0F, 85.0F);

        // Eases the stored velocity toward this sample's speed; with 1/60 s between samples, blend
        // is 1 - e^-0.5, about 0.39.
        final double blend = 1.0 - Math.exp(-elapsed * 30.0);
        yawVelocity += (Mth.clamp(yawDelta / elapsed, -1080.0, 1080.0) - yawVelocity) * blend;
        pitchVelocity += (Mth.clamp(pitchDelta / elapsed, -480.0, 480.0) - pitchVelocity) * blend;
        draggedAt = now;
    }

    public void endDrag(long now) {
        if (!dragging) {
            return;
        }
        update(now);
        dragging = false;

        // A rest of 0.16 s or more before release cancels the throw; a shorter rest scales it by
        // e^(-18 s), about 0.41 at 0.05 s.
        final double idle = Math.max(0.0, (now - draggedAt) / 1_000_000_000.0);
        final double lift = idle >= 0.16 ? 0.0 : Math.exp(-idle * 18.0);
        yawVelocity *= lift;
        pitchVelocity *= lift;

        final double yawPower = throwStrength(yawVelocity);
        final double pitchPower = throwStrength(pitchVelocity);
        // At 360 degrees per second yawPower is 0.5, so friction drops to 3.65 and the speed rises
        // by a quarter to 450.
        yawFriction = GENTLE_FRICTION - 3.7 * yawPower;
        pitchFriction = GENTLE_FRICTION - 2.7 * pitchPower;
        yawVelocity = Mth.clamp(yawVelocity * (1.0 + 0.5 * yawPower), -1200.0, 1200.0);
        pitchVelocity = Mth.clamp(pitchVelocity * (1.0 + 0.3 * pitchPower), -600.0, 600.0);
    }

    private static double throwStrength(double velocity) {
        // Smoothstep of speed over 720: 0 when still, 0.5 at 360, and 1 from 720 up.
        final double t = Mth.clamp(Math.abs(velocity) / 720.0, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    public void update(long now) {
        if (!clockStarted) {
            updatedAt = now;
            clockStarted = true;
            return;
        }
        final double dt = Math.max(0.0, (now - updatedAt) / 1_000_000_000.0);
        updatedAt = now;
        if (dt == 0.0) {
            return;
        }

        // While dragging, the stored gesture velocity is kept but not applied.
        // Otherwise it moves the target, and the visible angles follow that
        // target as a spring.
        final double activeYawVelocity = dragging ? 0.0 : yawVelocity;
        double activePitchVelocity = dragging ? 0.0 : pitchVelocity;
        // Velocity that pushes a target already at a pitch limit is dropped, so it cannot keep
        // pressing into the bound.
        if (targetPitch >= 85.0 && activePitchVelocity > 0.0
            || targetPitch <= -85.0 && activePitchVelocity < 0.0) {
            activePitchVelocity = 0.0;
        }

        yaw = followMovingTarget(yaw, targetYaw, activeYawVelocity, dt, yawFriction);
        pitch = Mth.clamp(
            followMovingTarget(pitch, targetPitch, activePitchVelocity, dt, pitchFriction),
            -85.0F, 85.0F
        );

        final double yawMotionRetained = Math.exp(-yawFriction * dt);
        final double pitchMotionRetained = Math.exp(-pitchFriction * dt);
        // Exact travel over dt of a velocity decaying as e^(-f t), which is v (1 - e^(-f dt)) / f.
        targetYaw += activeYawVelocity * (1.0 - yawMotionRetained) / yawFriction;
        targetPitch = Mth.clamp(
            targetPitch + activePitchVelocity * (1.0 - pitchMotionRetained) / pitchFriction,
            -85.0F, 85.0F
        );
        if (!dragging) {
            // Speeds under 0.05 are zeroed so that the motion ends.
            yawVelocity = Math.abs(activeYawVelocity * yawMotionRetained) < 0.05 ? 0.0
                : activeYawVelocity * yawMotionRetained;
            pitchVelocity = Math.abs(activePitchVelocity * pitchMotionRetained) < 0.05 ? 0.0
                : activePitchVelocity * pitchMotionRetained;
        }
        // Removes whole turns from both angles so the spring gap stays the same: 370 and 375
        // become 10 and 15.
        final double turns = Math.floor(yaw / 360.0) * 360.0;
        yaw -= turns;
        targetYaw -= turns;
        if (!dragging && yawVelocity == 0.0 && Math.abs(yaw - targetYaw) < 0.001) {
            yaw = targetYaw;
        }
        if (!dragging && pitchVelocity == 0.0 && Math.abs(pitch - targetPitch) < 0.001) {
            pitch = targetPitch;
        }
    }

    /**
     * Closed-form position after dt of a point pulled toward the target at rate FOLLOW while the
     * target drifts with a velocity decaying at rate damping; with zero velocity, a 10 degree gap
     * shrinks in 0.1 s to 10 e^-2.2, about 1.1.
     */
    private static double followMovingTarget(double current, double target, double velocity,
        double dt, double damping) {
        final double follow = Math.exp(-FOLLOW * dt);
        final double friction = Math.exp(-damping * dt);
        return target + (current - target) * follow
            + velocity / damping * (1.0 - follow
                - FOLLOW * (friction - follow) / (FOLLOW - damping));
    }

    public void zoom(double scroll) {
        if (!Double.isFinite(scroll)) {
            return;
        }
        // Each scroll unit scales the zoom by 1.15; from 1.0, a scroll of -2 gives about 0.756.
        zoom = (float) Mth.clamp(zoom * Math.pow(1.15, Mth.clamp(scroll, -50.0, 50.0)),
            MIN_ZOOM, MAX_ZOOM);
    }

    public float yaw() {
        return (float) yaw;
    }

    public float pitch() {
        return (float) pitch;
    }

    public float zoom() {
        return zoom;
    }

    public Quaternionf rotation() {
        return new Quaternionf()
            .rotateZ((float) Math.PI)
            .rotateX((float) Math.toRadians(pitch))
            .rotateY((float) Math.toRadians(yaw));
    }

    public static float fitScale(int width, int height, int length, int viewportWidth,
        int viewportHeight) {
        // Dimensions and viewport sizes below 1 count as 1. For 10×5×10 in 200×150, the width
        // allows 200/15.56 = 12.86 and the height allows 150/16.67 = 9.0, so the scale is 9.0 ×
        // 0.86, about 7.74.
        final double footprint = Math.hypot(Math.max(1, width) + 1.0, Math.max(1, length) + 1.0);
        final double far = Math.hypot(footprint, Math.max(1, height) + 1.0);
        final double contain = Math.min(
            Math.max(1, viewportWidth) / footprint,
            Math.max(1, viewportHeight) / far
        );
        // Leave a small margin around the structure.
        return (float) Math.min(36.0, contain * 0.86);
    }
}
