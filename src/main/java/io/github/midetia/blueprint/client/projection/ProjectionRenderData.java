/*
 * Immutable block data of a fully received blueprint, shared by preview and placed projections.
 */
package io.github.midetia.blueprint.client.projection;

import io.github.midetia.blueprint.network.projection.ClientProjectionBlock;

import java.util.List;
import java.util.UUID;

public record ProjectionRenderData(UUID blueprintId, int width, int height, int length, List<ClientProjectionBlock> blocks) {
    public ProjectionRenderData {
        // Copies the blocks, so later changes to the receiving list cannot alter the render data.
        blocks = List.copyOf(blocks);
    }
}
