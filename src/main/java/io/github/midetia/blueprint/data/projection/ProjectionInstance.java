/*
 * Describes one placed projection as an immutable record: its blueprint, its owner, its dimension
 * and anchor, its rotation and mirror, an optional manager table, item-to-block replacements, and
 * the minecarts already built. The codec persists all of these fields. Changes go through the with
 * methods, which copy one map, add one entry and return a new record whose constructor freezes the
 * maps again.
 */
package io.github.midetia.blueprint.data.projection;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public record ProjectionInstance(
		UUID projectionId,
		UUID blueprintId,
		UUID placedBy,
		Identifier dimensionId,
		BlockPos anchor,
		ProjectionTransform transform,
		Optional<BlockPos> managerTable,
		Map<Identifier, BlockState> replacements,
		// 记录已建成矿车的蓝图实体 key 与对应实体 UUID。
		Map<String, UUID> builtMinecarts
) {
	/**
	 * A missing transform loads as IDENTITY, which means no rotation and no mirror.
	 */
	public static final Codec<ProjectionInstance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			UUIDUtil.CODEC.fieldOf("projection_id").forGetter(ProjectionInstance::projectionId),
			UUIDUtil.CODEC.fieldOf("blueprint_id").forGetter(ProjectionInstance::blueprintId),
			UUIDUtil.CODEC.fieldOf("placed_by").forGetter(ProjectionInstance::placedBy),
			Identifier.CODEC.fieldOf("dimension").forGetter(ProjectionInstance::dimensionId),
			BlockPos.CODEC.fieldOf("anchor").forGetter(ProjectionInstance::anchor),
			ProjectionTransform.CODEC.optionalFieldOf("transform", ProjectionTransform.IDENTITY)
					.forGetter(ProjectionInstance::transform),
			BlockPos.CODEC.optionalFieldOf("manager_table").forGetter(ProjectionInstance::managerTable),
			Codec.unboundedMap(Identifier.CODEC, BlockState.CODEC)
					.optionalFieldOf("replacements", Map.of())
					.forGetter(ProjectionInstance::replacements),
			// 默认空 map 保证缺少该字段的存档可正常读入。
			Codec.unboundedMap(Codec.STRING, UUIDUtil.CODEC)
					.optionalFieldOf("built_minecarts", Map.of())
					.forGetter(ProjectionInstance::builtMinecarts)
	).apply(instance, ProjectionInstance::new));

	/**
	 * Shorter form for projections that have built no minecarts yet.
	 */
	public ProjectionInstance(UUID projectionId, UUID blueprintId, UUID placedBy, Identifier dimensionId,
			BlockPos anchor, ProjectionTransform transform, Optional<BlockPos> managerTable,
			Map<Identifier, BlockState> replacements) {
		this(projectionId, blueprintId, placedBy, dimensionId, anchor, transform, managerTable, replacements, Map.of());
	}

	/**
	 * Shortest form: no manager table, no replacements and no built minecarts.
	 */
	public ProjectionInstance(UUID projectionId, UUID blueprintId, UUID placedBy, Identifier dimensionId,
			BlockPos anchor, ProjectionTransform transform) {
		this(projectionId, blueprintId, placedBy, dimensionId, anchor, transform, Optional.empty(), Map.of());
	}

	public ProjectionInstance {
		// Immutable 避免调用方保留并修改原始可变坐标对象。
		anchor = anchor.immutable();
		// Map.copyOf throws on null keys or values and gives an unmodifiable map with unspecified
		// iteration order, so the LinkedHashMap order built in the with methods is not kept.
		replacements = Map.copyOf(replacements);
		// Map.copyOf 固化已建矿车记录，修改总返回新实例而不原位变更。
		builtMinecarts = Map.copyOf(builtMinecarts);
	}

	// 返回新实例，保持 ProjectionInstance 不可变。
	public ProjectionInstance withBuiltMinecart(String key, UUID entityId) {
		Map<String, UUID> updated = new LinkedHashMap<>(this.builtMinecarts);
		// An existing entry for the same key is overwritten, so building a cart again under one
		// key records only the newest entity UUID.
		updated.put(key, entityId);
		return new ProjectionInstance(this.projectionId, this.blueprintId, this.placedBy, this.dimensionId, this.anchor,
				this.transform, this.managerTable, this.replacements, updated);
	}

	public ProjectionInstance withReplacement(Identifier sourceItem, BlockState targetState) {
		Map<Identifier, BlockState> updated = new LinkedHashMap<>(this.replacements);
		// Setting the same source item again keeps only the latest target state.
		updated.put(sourceItem, targetState);
		return new ProjectionInstance(this.projectionId, this.blueprintId, this.placedBy, this.dimensionId, this.anchor,
				this.transform, this.managerTable, updated, this.builtMinecarts);
	}
}
