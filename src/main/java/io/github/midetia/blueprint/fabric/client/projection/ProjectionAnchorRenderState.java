/*
 * Render state for one projection anchor entity: the block models to draw, whether it is the
 * client preview, and the active projection id. The record keeps the source position for status
 * lookups and the transformed position for placement.
 */
package io.github.midetia.blueprint.fabric.client.projection;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;

final class ProjectionAnchorRenderState extends EntityRenderState {
    List<RenderedBlock> blocks = List.of();
    boolean preview;
    UUID projectionId;

    record RenderedBlock(BlockPos sourceRelativePosition, BlockPos renderedRelativePosition, BlockModelRenderState model) {
    }
}
