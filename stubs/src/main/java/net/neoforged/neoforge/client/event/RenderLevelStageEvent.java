// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLevelStageEvent, written from this mod's callers.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

/** Game-bus event posted by the host at a stage of world drawing, with the pose stack and camera of that pass. */
public class RenderLevelStageEvent extends Event {
    private final PoseStack poseStack;
    private final Camera camera;

    public RenderLevelStageEvent(PoseStack poseStack, Camera camera) {
        this.poseStack = poseStack;
        this.camera = camera;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Camera getCamera() {
        return camera;
    }
}
