/*
 * Keeps at most one client-side preview anchor entity, held in static fields along with its level.
 * update creates the entity when there is none, when the level has changed or when it was removed,
 * then moves it to the given position. clear removes it from its level and resets both fields.
 */
package io.github.midetia.blueprint.fabric.client.projection;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.projection.entity.ProjectionAnchorEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

final class ProjectionPreviewAnchorClient {
    // Fixed id for the client-only preview entity.
    private static final int ENTITY_ID = Integer.MIN_VALUE + 95;
    private static ClientLevel level;
    private static ProjectionAnchorEntity anchor;

    private ProjectionPreviewAnchorClient() {
    }

    static void update(ClientLevel targetLevel, BlockPos position) {
        if (anchor == null || level != targetLevel || anchor.isRemoved()) {
            // Clearing first removes any old entity from its previous level before a new one is
            // added to the target level.
            clear();
            anchor = new ProjectionAnchorEntity(BlueprintContent.PROJECTION_ANCHOR, targetLevel);
            // The fixed id is set before addEntity, so the entity is registered under the id that
            // clear later uses to remove it.
            anchor.setId(ENTITY_ID);
            anchor.setClientPreviewAnchor(true);
            targetLevel.addEntity(anchor);
            level = targetLevel;
        }
        // The position is set on every call, including right after creation.
        anchor.setPos(position.getX(), position.getY(), position.getZ());
    }

    static void clear() {
        // Removal is skipped if the entity is already removed or was never added; the fields are
        // reset either way.
        if (anchor != null && level != null && !anchor.isRemoved()) {
            level.removeEntity(anchor.getId(), Entity.RemovalReason.DISCARDED);
        }
        anchor = null;
        level = null;
    }
}
