/*
 * Draws filled and outlined boxes given in world coordinates during a level render stage. Creating
 * it pushes a pose shifted by the negative camera position. Fills go straight into a lazily
 * fetched debug-filled-box buffer, while outlines are queued. Closing ends the fill batch, draws
 * and ends the line batch, and pops the pose, so it belongs in try-with-resources. Colours with a
 * zero alpha byte are dropped by both fill and outline.
 */
package io.github.midetia.blueprint.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Collects filled and outlined world-space boxes for one render pass and flushes them when closed.
 */
public final class LegacyBoxRenderer implements AutoCloseable {
    private final PoseStack poseStack;
    private final MultiBufferSource.BufferSource buffers;
    private final List<Outline> outlines = new ArrayList<>();
    /**
     * Fetched on the first visible fill; a non-null value also tells close that a filled batch
     * must be ended.
     */
    private VertexConsumer fillBuffer;

    private LegacyBoxRenderer(final RenderLevelStageEvent event) {
        this.poseStack = event.getPoseStack();
        this.buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        final Vec3 camera = event.getCamera().getPosition();
        this.poseStack.pushPose();
        // Makes world coordinates camera-relative: with the camera at (10, 64, 5), a box corner at
        // (12, 64, 5) is drawn at (2, 0, 0).
        this.poseStack.translate(-camera.x, -camera.y, -camera.z);
    }

    public static LegacyBoxRenderer begin(final RenderLevelStageEvent event) {
        return new LegacyBoxRenderer(event);
    }

    public void outline(final AABB box, final int argb) {
        // The top byte is alpha, so 0x00FF0000 is skipped entirely while 0x80FF0000 is queued.
        if ((argb >>> 24) == 0) {
            return;
        }
        this.outlines.add(new Outline(box, argb));
    }

    public void fill(final AABB box, final int argb) {
        if ((argb >>> 24) == 0) {
            return;
        }
        if (this.fillBuffer == null) {
            this.fillBuffer = this.buffers.getBuffer(RenderType.debugFilledBox());
        }
        LevelRenderer.addChainedFilledBoxVertices(
            this.poseStack,
            this.fillBuffer,
            box.minX,
            box.minY,
            box.minZ,
            box.maxX,
            box.maxY,
            box.maxZ,
            red(argb),
            green(argb),
            blue(argb),
            alpha(argb)
        );
    }

    public void box(final AABB box, final int outlineArgb, final int fillArgb) {
        // Outlines are deferred to close in any case, so the lines are drawn after every fill,
        // whatever the call order.
        this.fill(box, fillArgb);
        this.outline(box, outlineArgb);
    }

    private static float alpha(final int color) {
        // The unsigned shift and mask take the top byte: for 0x80FF0000 this gives 128 / 255 ≈
        // 0.502.
        return ((color >>> 24) & 0xff) / 255.0f;
    }

    private static float red(final int color) {
        return ((color >>> 16) & 0xff) / 255.0f;
    }

    private static float green(final int color) {
        return ((color >>> 8) & 0xff) / 255.0f;
    }

    private static float blue(final int color) {
        return (color & 0xff) / 255.0f;
    }

    @Override
    public void close() {
        try {
            // The filled batch is ended before the line batch is opened, so the fills are flushed
            // first.
            if (this.fillBuffer != null) {
                this.buffers.endBatch(RenderType.debugFilledBox());
            }
            if (!this.outlines.isEmpty()) {
                final VertexConsumer lineBuffer = this.buffers.getBuffer(RenderType.lines());
                for (final Outline outline : this.outlines) {
                    final int argb = outline.argb();
                    LevelRenderer.renderLineBox(
                        this.poseStack,
                        lineBuffer,
                        outline.box(),
                        red(argb),
                        green(argb),
                        blue(argb),
                        alpha(argb)
                    );
                }
                this.buffers.endBatch(RenderType.lines());
            }
        } finally {
            // Runs even if drawing throws, so the push made in the constructor is always matched.
            this.poseStack.popPose();
        }
    }

    private record Outline(AABB box, int argb) {
    }
}
