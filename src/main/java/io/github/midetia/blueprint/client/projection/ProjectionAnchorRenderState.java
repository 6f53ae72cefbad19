/*
 * A per-frame snapshot that the anchor renderer fills during extraction and reads during
 * submission: the transformed block models to draw, whether the anchor is a client preview, and
 * the projection id used for block status lookups.
 */
package io.github.midetia.blueprint.client.projection;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;

public final class ProjectionAnchorRenderState extends EntityRenderState {
    List<RenderedBlock> blocks = List.of();
    boolean preview;
    UUID projectionId;

    /**
     * Keeps the untransformed blueprint position, which is used for status lookups, next to the
     * transformed offset, which is used for drawing.
     */
    record RenderedBlock(
            BlockPos sourceRelativePosition,
            BlockPos renderedRelativePosition,
            BlockModelRenderState model) {
    }
}
