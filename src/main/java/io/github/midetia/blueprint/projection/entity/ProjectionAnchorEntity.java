/*
 * Sets up an entity with no physics, no gravity and invisibility, all at construction. It defines
 * no synced data, writes and reads nothing in saves, and always refuses server damage. A plain
 * boolean flag marks the client's own preview anchor.
 */
package io.github.midetia.blueprint.projection.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Invisible marker at a projection's anchor; it saves nothing and cannot be hurt. The client also
 * places one as the anchor of its local preview.
 */
public final class ProjectionAnchorEntity extends Entity {
	/**
	 * Held only in memory: it is neither synched data nor save data, so each side keeps its own
	 * value, and a freshly loaded entity starts with false.
	 */
	private boolean clientPreviewAnchor;

	public ProjectionAnchorEntity(EntityType<? extends ProjectionAnchorEntity> type, Level level) {
		super(type, level);
		noPhysics = true;
		setNoGravity(true);
		setInvisible(true);
	}

	public boolean isClientPreviewAnchor() {
		return clientPreviewAnchor;
	}

	public void setClientPreviewAnchor(boolean clientPreviewAnchor) {
		this.clientPreviewAnchor = clientPreviewAnchor;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Returning false reports that no damage was taken, whatever the source or amount.
		return false;
	}
}
