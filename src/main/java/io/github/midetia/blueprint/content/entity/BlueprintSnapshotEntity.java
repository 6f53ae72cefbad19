/*
 * An entity that holds a captured structure in memory: block entries at relative positions, item
 * entries with positions and their own stack copies, and a width, height and length box. Callers
 * fill it with setSnapshot and read it back through the accessors. The synched-data and save hooks
 * are empty, so none of this is sent to clients or written to save data; the snapshot lives only
 * as long as this entity object. It has no physics or gravity, and it refuses damage, picking and
 * pushing.
 */
package io.github.midetia.blueprint.content.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class BlueprintSnapshotEntity extends Entity {
	public record SnapshotBlockEntry(BlockPos relativePosition, BlockState state) {}

	public record SnapshotItemEntry(double x, double y, double z, ItemStack stack) {
		/**
		 * The stack is copied so that later changes to the caller's stack do not alter this entry.
		 */
		public SnapshotItemEntry {
			stack = stack.copy();
		}
	}

	private List<SnapshotBlockEntry> blocks = List.of();
	private List<SnapshotItemEntry> items = List.of();
	/**
	 * Each dimension stays 1 until setSnapshot is called.
	 */
	private int structureWidth = 1;
	private int structureHeight = 1;
	private int structureLength = 1;

	public BlueprintSnapshotEntity(EntityType<BlueprintSnapshotEntity> type, Level level) {
		super(type, level);
		noPhysics = true;
		setNoGravity(true);
	}

	public void setSnapshot(
			List<SnapshotBlockEntry> blocks,
			List<SnapshotItemEntry> items,
			int width,
			int height,
			int length
	) {
		// The lists are stored as given, not copied, and the accessors return these same list
		// objects.
		this.blocks = blocks;
		this.items = items;
		structureWidth = width;
		structureHeight = height;
		structureLength = length;
	}

	public List<SnapshotBlockEntry> snapshotBlocks() {
		return blocks;
	}

	/**
	 * Overload for snapshots without items; it delegates with an empty immutable item list.
	 */
	public void setSnapshot(List<SnapshotBlockEntry> blocks, int width, int height, int length) {
		setSnapshot(blocks, List.of(), width, height, length);
	}

	public List<SnapshotItemEntry> snapshotItems() {
		return items;
	}

	public int structureWidth() {
		return structureWidth;
	}

	public int structureHeight() {
		return structureHeight;
	}

	public int structureLength() {
		return structureLength;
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
		// Returning false reports that no damage was taken.
		return false;
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}
}
