/*
 * Spawns and removes projection anchor entities at each projection's anchor block, in the
 * dimension named by the projection instance. create adds one fresh entity and clear discards the
 * matching ones. register hooks restoreActiveAnchors onto ServerStartedEvent, so once the server
 * has started, every projection listed as active in ProjectionStore gets an anchor spawned through
 * create.
 */
package io.github.midetia.blueprint.projection;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.projection.entity.ProjectionAnchorEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class ProjectionAnchorService {
	private ProjectionAnchorService() {}

	public static void register() { NeoForge.EVENT_BUS.addListener(ProjectionAnchorService::restoreActiveAnchors); }

	public static void create(MinecraftServer server, ProjectionInstance instance) {
		ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, instance.dimensionId()));
		// An unknown or unloaded dimension id makes this a silent no-op.
		if(level == null) { return; }
		ProjectionAnchorEntity anchor = new ProjectionAnchorEntity(BlueprintContent.PROJECTION_ANCHOR.get(), level);
		anchor.setPos(instance.anchor().getX(), instance.anchor().getY(), instance.anchor().getZ());
		level.addFreshEntity(anchor);
	}

	public static void clear(MinecraftServer server, ProjectionInstance instance) {
		ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, instance.dimensionId()));
		if(level == null) { return; }
		// Scans every entity in the level, so the cost grows with the entity count, and every
		// anchor entity on that block is discarded, not just the first one found.
		for(Entity entity : level.getAllEntities()) {
			if(entity instanceof ProjectionAnchorEntity && entity.blockPosition().equals(instance.anchor())) { entity.discard(); }
		}
	}

	private static void restoreActiveAnchors(ServerStartedEvent event) {
		for(ProjectionInstance instance : ProjectionStore.get(event.getServer()).active()) { create(event.getServer(), instance); }
	}
}
