/*
 * Keeps one projection anchor entity on each active projection's anchor block. create spawns an
 * anchor in the projection's dimension unless one already stands on that block, and clear discards
 * any that stand there. When the server starts, every active projection in the store gets its
 * anchor back. Anchors are found by scanning the level's loaded entities and comparing their block
 * positions with the anchor.
 */
package io.github.midetia.blueprint.projection;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.projection.entity.ProjectionAnchorEntity;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class FabricProjectionAnchorService {
    private FabricProjectionAnchorService() {
    }

    /**
     * This must run during initialization, before the server starts, or the startup restore is
     * never hooked.
     */
    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(FabricProjectionAnchorService::restoreActiveAnchors);
    }

    public static void create(MinecraftServer server, ProjectionInstance instance) {
        ServerLevel level = server.getLevel(ResourceKey.create(
                Registries.DIMENSION, instance.dimensionId()));
        // Returns early when the dimension is not loaded. It also returns early when an anchor
        // already exists, so repeated calls do not stack a second entity on the block.
        if (level == null || hasAnchor(level, instance)) {
            return;
        }
        ProjectionAnchorEntity anchor = new ProjectionAnchorEntity(BlueprintContent.PROJECTION_ANCHOR, level);
        // Whole block coordinates put the entity on the block's corner. Its blockPosition then
        // equals the anchor, which is the test that hasAnchor and clear rely on.
        anchor.setPos(instance.anchor().getX(), instance.anchor().getY(), instance.anchor().getZ());
        level.addFreshEntity(anchor);
    }

    public static void clear(MinecraftServer server, ProjectionInstance instance) {
        ServerLevel level = server.getLevel(ResourceKey.create(
                Registries.DIMENSION, instance.dimensionId()));
        if (level == null) {
            return;
        }
        // Every anchor on the block is discarded, not just the first one found.
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof ProjectionAnchorEntity projectionAnchor
                    && projectionAnchor.blockPosition().equals(instance.anchor())) {
                projectionAnchor.discard();
            }
        }
    }

    private static boolean hasAnchor(ServerLevel level, ProjectionInstance instance) {
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof ProjectionAnchorEntity projectionAnchor
                    && projectionAnchor.blockPosition().equals(instance.anchor())) {
                return true;
            }
        }
        return false;
    }

    private static void restoreActiveAnchors(MinecraftServer server) {
        // Each active instance goes through create, so an anchor that is already loaded is left
        // alone.
        ProjectionStore.get(server).active().forEach(instance -> create(server, instance));
    }
}
