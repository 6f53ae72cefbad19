/*
 * Captures supported entities (armor stands, item frames, paintings and the listed minecarts)
 * relative to an anchor block, transforms those records under a projection, restores them into a
 * level and finds live entities that match a record. capture saves the entity's NBT, removes its
 * identity, position, rotation and item or equipment keys, and filters minecart data. It stores
 * the offset from the anchor, plus facing and attachment block offset for hanging entities.
 * restore reverses this with a fresh UUID. findMatch takes a set of claimed UUIDs so callers can
 * keep one live entity from matching several records.
 */
package io.github.midetia.blueprint.data.blueprint;

import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.projection.ProjectionTransforms;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BlueprintEntitySnapshots {
	private BlueprintEntitySnapshots() {
	}

	public static boolean isSupported(Entity entity) {
		return entity instanceof ArmorStand
				|| entity instanceof ItemFrame
				|| entity instanceof Painting
				|| BlueprintEntityMaterials.isSupportedMinecart(entity);
	}

	public static List<Entity> findSupported(ServerLevel level, AABB bounds) {
		// A null excluded entity means no entity is excluded from the search.
		return level.getEntities((Entity) null, bounds, BlueprintEntitySnapshots::isSupported);
	}

	public static BlueprintEntity capture(Entity entity, BlockPos anchor) {
		TagValueOutput output = TagValueOutput.createWithContext(
				ProblemReporter.DISCARDING,
				entity.level().registryAccess()
		);
		entity.saveWithoutId(output);
		CompoundTag data = output.buildResult();
		// UUID, position and rotation are removed from the data because the record keeps position
		// and rotation in its own fields, and restore assigns a new UUID.
		data.remove("UUID");
		data.remove("Pos");
		data.remove("Rotation");
		// Held items and equipment are removed, so frames and armor stands are captured without
		// their contents.
		data.remove("Item");
		data.remove("ArmorItems");
		data.remove("HandItems");
		data.remove("equipment");
		data = BlueprintEntityMaterials.structuralData(entity, data);
		return new BlueprintEntity(
				BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()),
				entity.getX() - anchor.getX(),
				entity.getY() - anchor.getY(),
				entity.getZ() - anchor.getZ(),
				entity.getYRot(),
				entity.getXRot(),
				data,
				entity instanceof HangingEntity hanging
						? Optional.of(hanging.getDirection().getSerializedName())
						: Optional.empty(),
				entity instanceof HangingEntity hanging
						? Optional.of(hanging.getPos().subtract(anchor))
						: Optional.empty()
		);
	}

	public static Optional<Entity> restore(
			ServerLevel level,
			BlueprintEntity snapshot,
			BlockPos anchor
	) {
		// An unknown type id, or a failed creation, gives empty.
		return BuiltInRegistries.ENTITY_TYPE.getOptional(snapshot.typeId())
				.flatMap(type -> EntityType.create(
						type,
						TagValueInput.create(
								ProblemReporter.DISCARDING,
								level.registryAccess(),
								BlueprintEntityMaterials.safeRestoreData(snapshot)
						),
						level,
						EntitySpawnReason.COMMAND
				))
				.filter(BlueprintEntitySnapshots::isSupported)
				.map(entity -> {
					// A fresh UUID lets the same record be restored more than once as separate
					// entities.
					entity.setUUID(UUID.randomUUID());
					if (BlueprintEntityMaterials.isMinecart(snapshot)) {
						entity.setDeltaMovement(Vec3.ZERO);
					}
					// Position is set before alignHanging turns the entity, and yaw is applied
					// only to non-hanging entities, because their facing sets their direction.
					setSnapshotPosition(entity, snapshot, anchor);
					alignHanging(entity, snapshot);
					if (!(entity instanceof HangingEntity)) {
						entity.setYRot(snapshot.yaw());
					}
					entity.setXRot(snapshot.pitch());
					return entity;
				})
				.filter(level::addFreshEntity);
	}

	public static BlueprintEntity transform(
			BlueprintEntity snapshot,
			int width,
			int length,
			ProjectionTransform transform
	) {
		// Width and length give the footprint that the projection rotates or mirrors within.
		Vec3 position = ProjectionTransforms.transformPosition(
				snapshot.x(),
				snapshot.y(),
				snapshot.z(),
				width,
				length,
				transform
		);
		Optional<String> facing = snapshot.facing().flatMap(name -> {
			// A facing name that Direction.byName does not know gives empty facing.
			Direction direction = Direction.byName(name);
			return direction == null
					? Optional.empty()
					: Optional.of(ProjectionTransforms.transformDirection(direction, transform)
				.getSerializedName());
		});
		Optional<BlockPos> attachment = snapshot.attachment().map(positionValue -> ProjectionTransforms.transform(
				positionValue,
				width,
				length,
				transform
		));
		return new BlueprintEntity(
				snapshot.typeId(),
				position.x,
				position.y,
				position.z,
				ProjectionTransforms.transformYaw(snapshot.yaw(), transform),
				snapshot.pitch(),
				snapshot.data(),
				facing,
				attachment
		);
	}

	public static void clear(ServerLevel level, AABB bounds) {
		// The result list is copied before discarding.
		for (Entity entity : new ArrayList<>(findSupported(level, bounds))) {
			entity.discard();
		}
	}

	public static boolean matches(ServerLevel level, BlueprintEntity snapshot, Vec3 position) {
		return findMatch(level, snapshot, position, Set.of()).isPresent();
	}

	public static Optional<Entity> findMatch(
			ServerLevel level,
			BlueprintEntity snapshot,
			Vec3 position,
			Set<UUID> claimed
	) {
		// The search box reaches 0.15 on each axis, and the 0.0225 check is 0.15 squared, so a
		// match must lie within 0.15 blocks straight-line. An entity off by 0.1 in x and 0.1 in y
		// gives 0.02 and matches; off by 0.12 in both gives 0.0288 and fails even though it is
		// inside the box.
		AABB bounds = new AABB(
				position.x - 0.15,
				position.y - 0.15,
				position.z - 0.15,
				position.x + 0.15,
				position.y + 0.15,
				position.z + 0.15
		);
		return findSupported(level, bounds).stream()
				.filter(entity -> !claimed.contains(entity.getUUID()))
				.filter(entity -> BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
				.equals(snapshot.typeId())
					&& entity.position().distanceToSqr(position) <= 0.0225
					&& hasExpectedOrientation(entity, snapshot))
				.findFirst();
	}

	private static boolean hasExpectedOrientation(Entity entity, BlueprintEntity snapshot) {
		// Minecarts match on type and position alone.
		if (BlueprintEntityMaterials.isSupportedMinecart(entity)) {
			return true;
		}
		if (entity instanceof HangingEntity hanging && snapshot.facing().isPresent()) {
			// An unknown facing name maps to null, which leaves the Optional empty, so the entity
			// does not match.
			return snapshot.facing().map(Direction::byName).filter(hanging.getDirection()::equals).isPresent();
		}
		// Other entities need a yaw within 5 degrees, measured across the wrap, so 359 and 1
		// differ by 2 and match.
		return Math.abs(Mth.degreesDifference(entity.getYRot(), snapshot.yaw())) < 5f;
	}

	private static void alignHanging(Entity entity, BlueprintEntity snapshot) {
		if (entity instanceof HangingEntity hanging) {
			Direction target = snapshot.facing().map(Direction::byName).orElse(null);
			// Missing or unknown facing, or an up or down facing, leaves the entity as it was
			// created.
			if (target == null || !target.getAxis().isHorizontal()) {
				return;
			}
			// At most four clockwise turns; if the target is never reached, the loop stops after
			// the fourth.
			for (int turns = 0; turns < 4 && hanging.getDirection() != target; turns++) {
				hanging.rotate(Rotation.CLOCKWISE_90);
			}
		}
	}

	private static void setSnapshotPosition(Entity entity, BlueprintEntity snapshot, BlockPos anchor) {
		// Hanging entities with an attachment are placed at that block, not at x, y and z; for
		// example anchor (100, 64, 200) plus attachment (2, 1, 0) gives (102, 65, 200).
		if (entity instanceof HangingEntity && snapshot.attachment().isPresent()) {
			BlockPos attached = anchor.offset(snapshot.attachment().get());
			entity.setPos(attached.getX(), attached.getY(), attached.getZ());
			return;
		}
		entity.setPos(
				anchor.getX() + snapshot.x(),
				anchor.getY() + snapshot.y(),
				anchor.getZ() + snapshot.z()
		);
	}
}
