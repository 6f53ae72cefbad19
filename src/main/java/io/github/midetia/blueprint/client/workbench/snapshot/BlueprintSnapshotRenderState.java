/*
 * Holds the render-time data for a snapshot entity: block and item models, each with its offset
 * from the structure's center, which the renderer fills and then submits; both lists start empty.
 */
package io.github.midetia.blueprint.client.workbench.snapshot;

import java.util.List;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;

public final class BlueprintSnapshotRenderState extends EntityRenderState {
    public List<RenderedBlock> blocks = List.of();
    public List<RenderedItem> items = List.of();

    public record RenderedBlock(double x, double y, double z, BlockModelRenderState model) {}

    public record RenderedItem(double x, double y, double z, ItemStackRenderState model) {}
}
