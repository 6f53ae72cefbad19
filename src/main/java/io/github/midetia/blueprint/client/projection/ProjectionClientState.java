/*
 * Holds all client-side projection state in static fields: blueprints still being streamed from
 * the server, the local preview that follows the player, placed projections, and per-block
 * statuses for placed ones. A sync starts with beginSync, which opens a receiving entry, either in
 * the single preview slot or keyed by projection id. receiveBatch appends blocks until the
 * expected count is reached, and then finish turns the entry into a PreviewProjection or an
 * ActiveProjection. Status batches and clearActiveProjection act on placed projections by id,
 * while the rotate, mirror and distance methods only reshape the preview. The renderer and event
 * classes read this state every frame or tick.
 */
package io.github.midetia.blueprint.client.projection;

import io.github.midetia.blueprint.data.projection.ProjectionBlockVisualStatus;
import io.github.midetia.blueprint.data.projection.ProjectionMirror;
import io.github.midetia.blueprint.data.projection.ProjectionPlacement;
import io.github.midetia.blueprint.data.projection.ProjectionRotation;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.network.projection.ClientProjectionBlock;
import io.github.midetia.blueprint.network.projection.ProjectionBlockStatus;
import io.github.midetia.blueprint.network.projection.ProjectionStatusBatchPayload;
import io.github.midetia.blueprint.network.projection.ProjectionSyncBatchPayload;
import io.github.midetia.blueprint.network.projection.ProjectionSyncStartPayload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class ProjectionClientState {

    /**
     * At most one preview can stream at a time; a new preview sync replaces any that is still in
     * progress.
     */
    private static Optional<ReceivingProjection> receivingPreview = Optional.empty();
    /**
     * Placed projections still receiving blocks, keyed by projection id; an entry leaves this map
     * once it completes or overflows.
     */
    private static final Map<UUID, ReceivingProjection> receivingActives = new LinkedHashMap<>();
    private static Optional<PreviewProjection> preview = Optional.empty();
    /**
     * Completed placed projections; insertion order decides which match findActive returns first.
     */
    private static final Map<UUID, ActiveProjection> actives = new LinkedHashMap<>();
    /**
     * Only non-NORMAL statuses are stored, so a missing projection or position reads as NORMAL
     * through activeStatus.
     */
    private static final Map<UUID, Map<BlockPos, ProjectionBlockVisualStatus>> statusesByProjection = new HashMap<>();
    /**
     * Set through setBuildInProgress and reset by clearActiveProjection; while true, the renderer
     * draws neither the preview nor placed projections.
     */
    private static boolean buildInProgress;
    /**
     * Distance in blocks from the eye at which the preview anchor is computed;
     * adjustPreviewDistance keeps it between 3 and 24.
     */
    private static double previewDistance = 8.0;
    private static final double MIN_PREVIEW_DISTANCE = 3.0;
    private static final double MAX_PREVIEW_DISTANCE = 24.0;

    private ProjectionClientState() {
    }

    /**
     * A placed sync drops any preview of the same blueprint and any old statuses for that
     * projection id, so stale colours from an earlier sync are not shown, while statuses that
     * arrive during the new sync are kept. A sync with zero blocks finishes at once, because no
     * batch would ever complete it.
     */
    public static void beginSync(ProjectionSyncStartPayload payload) {
        ReceivingProjection next = new ReceivingProjection(
                payload.blueprintId(),
                payload.width(),
                payload.height(),
                payload.length(),
                payload.blockCount(),
                payload.placement()
        );
        if (payload.placement().isPresent()) {
            // A placed projection replaces any local preview of the same blueprint.
            UUID projectionId = payload.placement().get().projectionId();
            preview = preview.filter(value -> !value.data().blueprintId().equals(payload.blueprintId()));
            statusesByProjection.remove(projectionId);
            receivingActives.put(projectionId, next);
            if (payload.blockCount() == 0) {
                finish(receivingActives.remove(projectionId));
            }
        } else {
            // Replacing the slot abandons any preview sync still in progress; later batches for a
            // different blueprint are then dropped by the blueprint id check in receiveBatch.
            receivingPreview = Optional.of(next);
            if (payload.blockCount() == 0) {
                receivingPreview = Optional.empty();
                finish(next);
            }
        }
    }

    /**
     * A batch goes to the receiving entry for its projection id, or to the preview slot when it
     * has no id. A batch with no matching entry or with a different blueprint id is ignored.
     */
    public static void receiveBatch(ProjectionSyncBatchPayload payload) {
        ReceivingProjection current = payload.projectionId().isPresent()
                ? receivingActives.get(payload.projectionId().get())
                : receivingPreview.orElse(null);
        if (current == null || !current.blueprintId().equals(payload.blueprintId())) {
            return;
        }
        // Too many blocks abandons the whole sync and nothing is shown. With 100 expected and 90
        // held, a 20-block batch makes 110 and the entry is dropped, while a 10-block batch
        // reaches exactly 100 and finishes.
        if (current.blocks().size() + payload.blocks().size() > current.expectedBlockCount()) {
            payload.projectionId().ifPresent(receivingActives::remove);
            if (payload.projectionId().isEmpty()) {
                receivingPreview = Optional.empty();
            }
            return;
        }
        current.blocks().addAll(payload.blocks());
        if (current.blocks().size() == current.expectedBlockCount()) {
            // The entry is removed before finish, so a later batch for the same id finds nothing
            // and is ignored.
            payload.projectionId().ifPresent(receivingActives::remove);
            if (payload.projectionId().isEmpty()) {
                receivingPreview = Optional.empty();
            }
            finish(current);
        }
    }

    public static boolean isPreviewing(UUID blueprintId) {
        return preview.map(value -> value.data().blueprintId().equals(blueprintId)).orElse(false);
    }

    public static Optional<ProjectionTransform> previewTransform(UUID blueprintId) {
        return preview.filter(value -> value.data().blueprintId().equals(blueprintId))
                .map(PreviewProjection::transform);
    }

    /**
     * Each call turns the preview a further quarter turn clockwise, cycling NONE, CLOCKWISE_90,
     * CLOCKWISE_180, COUNTERCLOCKWISE_90 and back, and keeps the mirror. Without a preview it does
     * nothing.
     */
    public static void rotatePreview() {
        preview = preview.map(value -> {
            ProjectionRotation rotation = switch (value.transform().rotation()) {
                case NONE -> ProjectionRotation.CLOCKWISE_90;
                case CLOCKWISE_90 -> ProjectionRotation.CLOCKWISE_180;
                case CLOCKWISE_180 -> ProjectionRotation.COUNTERCLOCKWISE_90;
                case COUNTERCLOCKWISE_90 -> ProjectionRotation.NONE;
            };
            return new PreviewProjection(value.data(), new ProjectionTransform(rotation, value.transform().mirror()));
        });
    }

    /**
     * Cycles the mirror through NONE, LEFT_RIGHT, FRONT_BACK and back, keeping the rotation;
     * without a preview it does nothing.
     */
    public static void mirrorPreview() {
        preview = preview.map(value -> {
            ProjectionMirror mirror = switch (value.transform().mirror()) {
                case NONE -> ProjectionMirror.LEFT_RIGHT;
                case LEFT_RIGHT -> ProjectionMirror.FRONT_BACK;
                case FRONT_BACK -> ProjectionMirror.NONE;
            };
            return new PreviewProjection(value.data(), new ProjectionTransform(value.transform().rotation(), mirror));
        });
    }

    public static void cancelPreview() {
        preview = Optional.empty();
    }

    public static boolean hasPreview() {
        return preview.isPresent();
    }

    public static boolean hasActiveProjection() {
        return !actives.isEmpty();
    }

    public static Optional<PreviewProjection> preview() {
        return preview;
    }

    public static Collection<ActiveProjection> actives() {
        // Returns a snapshot, so later puts or removes do not change a list that was already
        // returned.
        return List.copyOf(actives.values());
    }

    /**
     * Returns the first active projection, in insertion order, whose dimension and anchor both
     * match, or empty if none does.
     */
    public static Optional<ActiveProjection> findActive(Identifier dimensionId, BlockPos anchor) {
        return actives.values().stream()
                .filter(active -> active.placement().dimensionId().equals(dimensionId)
                        && active.placement().anchor().equals(anchor))
                .findFirst();
    }

    public static ProjectionBlockVisualStatus activeStatus(UUID projectionId, BlockPos sourceRelativePosition) {
        return statusesByProjection.getOrDefault(projectionId, Map.of())
                .getOrDefault(sourceRelativePosition, ProjectionBlockVisualStatus.NORMAL);
    }

    /**
     * Statuses are accepted for projections that are active or still receiving, so updates sent
     * during a sync are not lost; unknown ids are ignored. A NORMAL status deletes the entry,
     * which keeps the map limited to non-default values.
     */
    public static void receiveStatusBatch(ProjectionStatusBatchPayload payload) {
        if (!actives.containsKey(payload.projectionId()) && !receivingActives.containsKey(payload.projectionId())) {
            return;
        }
        Map<BlockPos, ProjectionBlockVisualStatus> statuses = statusesByProjection.computeIfAbsent(payload.projectionId(), key -> new HashMap<>());
        for (ProjectionBlockStatus block : payload.blocks()) {
            if (block.status() == ProjectionBlockVisualStatus.NORMAL) {
                statuses.remove(block.relativePosition());
            } else {
                statuses.put(block.relativePosition(), block.status());
            }
        }
    }

    /**
     * Removes every trace of the projection, including a sync still in progress, and also resets
     * the build flag.
     */
    public static void clearActiveProjection(UUID projectionId) {
        buildInProgress = false;
        actives.remove(projectionId);
        statusesByProjection.remove(projectionId);
        receivingActives.remove(projectionId);
    }

    /**
     * The caller must already have removed the receiving entry. A placed result replaces any
     * active projection with the same id. A preview result replaces the current preview and starts
     * from ProjectionTransform.IDENTITY, so any earlier rotation and mirror are lost.
     */
    private static void finish(ReceivingProjection value) {
        ProjectionRenderData data = new ProjectionRenderData(value.blueprintId(), value.width(), value.height(), value.length(), value.blocks());
        if (value.placement().isPresent()) {
            actives.put(value.placement().get().projectionId(), new ActiveProjection(data, value.placement().get()));
        } else {
            preview = Optional.of(new PreviewProjection(data, ProjectionTransform.IDENTITY));
        }
    }

    public static boolean buildInProgress() {
        return buildInProgress;
    }

    public static void setBuildInProgress(boolean value) {
        buildInProgress = value;
    }

    public static double previewDistance() {
        return previewDistance;
    }

    /**
     * Clamped to the range 3 to 24: starting from 8, a delta of +20 gives 24 and a delta of -10
     * gives 3.
     */
    public static void adjustPreviewDistance(double delta) {
        previewDistance = Mth.clamp(previewDistance + delta, MIN_PREVIEW_DISTANCE, MAX_PREVIEW_DISTANCE);
    }

    public record PreviewProjection(ProjectionRenderData data, ProjectionTransform transform) {
    }

    public record ActiveProjection(ProjectionRenderData data, ProjectionPlacement placement) {
    }

    /**
     * The shorter constructor pre-sizes the block list to the expected count; a negative count
     * would make ArrayList throw.
     */
    private record ReceivingProjection(UUID blueprintId, int width, int height, int length, int expectedBlockCount,
                                       Optional<ProjectionPlacement> placement, List<ClientProjectionBlock> blocks) {
        private ReceivingProjection(UUID blueprintId, int width, int height, int length, int expectedBlockCount,
                                    Optional<ProjectionPlacement> placement) {
            this(blueprintId, width, height, length, expectedBlockCount, placement, new ArrayList<>(expectedBlockCount));
        }
    }
}
