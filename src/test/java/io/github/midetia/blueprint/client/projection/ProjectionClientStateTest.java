/*
 * Checks that ProjectionClientState keeps batches apart by projection. After a preview sync starts
 * for a blueprint, a batch tagged with a placed projection id of that blueprint must not enter the
 * preview, while the untagged batch fills it.
 */
package io.github.midetia.blueprint.client.projection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.midetia.blueprint.network.projection.ClientProjectionBlock;
import io.github.midetia.blueprint.network.projection.ProjectionSyncBatchPayload;
import io.github.midetia.blueprint.network.projection.ProjectionSyncStartPayload;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class ProjectionClientStateTest {
    @Test
    void aBatchOfAnUnknownPlacedProjectionStaysOutOfThePreview() {
        UUID blueprint = UUID.randomUUID();
        List<ClientProjectionBlock> previewBlocks = List.of(new ClientProjectionBlock(BlockPos.ZERO, 1));
        // The empty projection id marks this sync as the preview's.
        ProjectionClientState.beginSync(new ProjectionSyncStartPayload(blueprint, 1, 1, 1, 1, Optional.empty()));

        // A late batch of a placed projection of the same blueprint whose sync already ended.
        ProjectionClientState.receiveBatch(new ProjectionSyncBatchPayload(blueprint, Optional.of(UUID.randomUUID()),
                List.of(new ClientProjectionBlock(BlockPos.ZERO, 2))));
        ProjectionClientState.receiveBatch(new ProjectionSyncBatchPayload(blueprint, Optional.empty(), previewBlocks));

        assertEquals(previewBlocks, ProjectionClientState.preview().orElseThrow().data().blocks());
        // The client state is held through static calls, so the preview is cancelled to leave
        // nothing behind for other tests.
        ProjectionClientState.cancelPreview();
    }
}
