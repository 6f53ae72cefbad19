/*
 * One static method passes the server and projection id straight to
 * ProjectionService.cancelAndNotify, giving construction code such as the master table a cancel
 * entry point.
 */
package io.github.midetia.blueprint.construction;

import io.github.midetia.blueprint.projection.ProjectionService;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Forwards projection cancellation to the projection service. */
public final class ProjectionServiceAccessor {
    private ProjectionServiceAccessor() {
    }

    public static void cancel(MinecraftServer server, UUID projectionId) {
        ProjectionService.cancelAndNotify(server, projectionId);
    }
}
