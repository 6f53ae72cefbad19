/*
 * Keeps a single client-only ProjectionAnchorEntity that marks the preview anchor: update creates
 * it on demand and moves it, and clear removes it.
 */
package io.github.midetia.blueprint.client.projection;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.projection.entity.ProjectionAnchorEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

final class ProjectionPreviewAnchorClient {
    /**
     * Fixed id given to the client-side entity; clear uses the entity's id to remove it from the
     * level it was added to.
     */
    private static final int ENTITY_ID = -2_147_483_553;

    private static ClientLevel level;
    private static ProjectionAnchorEntity anchor;

    private ProjectionPreviewAnchorClient() {
    }

    static void update(ClientLevel targetLevel, BlockPos position) {
        // A new entity is made when none exists, when the level has changed, or when the old one
        // was removed from the world. clear first takes any old entity out of its previous level.
        if (anchor == null || level != targetLevel || anchor.isRemoved()) {
            clear();
            anchor = new ProjectionAnchorEntity(BlueprintContent.PROJECTION_ANCHOR.get(), targetLevel);
            anchor.setId(ENTITY_ID);
            anchor.setClientPreviewAnchor(true);
            targetLevel.addEntity(anchor);
            level = targetLevel;
        }
        anchor.setPos(position.getX(), position.getY(), position.getZ());
    }

    static void clear() {
        if (anchor != null && level != null && !anchor.isRemoved()) {
            level.removeEntity(anchor.getId(), Entity.RemovalReason.DISCARDED);
        }
        anchor = null;
        level = null;
    }
}
