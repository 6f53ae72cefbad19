/*
 * Carries per-frame render data for a blueprint snapshot entity: block and item models, each
 * paired with an offset from the entity origin, which the renderer fills in while extracting
 * state.
 */
package io.github.midetia.blueprint.fabric.client.screen.snapshot;

import java.util.List;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;

public final class FabricBlueprintSnapshotRenderState extends EntityRenderState {
    public List<RenderedBlock> blocks = List.of();
    public List<RenderedItem> items = List.of();

    public record RenderedBlock(double x, double y, double z, BlockModelRenderState model) {
    }

    public record RenderedItem(double x, double y, double z, ItemStackRenderState model) {
    }
}
