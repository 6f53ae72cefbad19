/*
 * A captured entity: its type id, its position relative to an anchor, yaw and pitch, its NBT data,
 * and, for hanging entities, a facing name and a block offset to attach to. The codec treats data
 * as an empty compound when it is missing, and facing and attachment as optional fields.
 */
package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

public record BlueprintEntity(
		Identifier typeId,
		double x,
		double y,
		double z,
		float yaw,
		float pitch,
		CompoundTag data,
		Optional<String> facing,
		Optional<BlockPos> attachment
) {
	public static final Codec<BlueprintEntity> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Identifier.CODEC.fieldOf("type").forGetter(BlueprintEntity::typeId),
			Codec.DOUBLE.fieldOf("x").forGetter(BlueprintEntity::x),
			Codec.DOUBLE.fieldOf("y").forGetter(BlueprintEntity::y),
			Codec.DOUBLE.fieldOf("z").forGetter(BlueprintEntity::z),
			Codec.FLOAT.fieldOf("yaw").forGetter(BlueprintEntity::yaw),
			Codec.FLOAT.fieldOf("pitch").forGetter(BlueprintEntity::pitch),
			CompoundTag.CODEC.optionalFieldOf("data", new CompoundTag()).forGetter(BlueprintEntity::data),
			Codec.STRING.optionalFieldOf("facing").forGetter(BlueprintEntity::facing),
			BlockPos.CODEC.optionalFieldOf("attachment").forGetter(BlueprintEntity::attachment)
	).apply(instance, BlueprintEntity::new));

	/**
	 * Convenience constructor for entities with no facing or attachment.
	 */
	public BlueprintEntity(
			Identifier typeId,
			double x,
			double y,
			double z,
			float yaw,
			float pitch,
			CompoundTag data
	) {
		this(typeId, x, y, z, yaw, pitch, data, Optional.empty(), Optional.empty());
	}

	/**
	 * A null tag becomes an empty one; otherwise the tag is copied so the caller's later edits do
	 * not leak into the record. Null optionals become empty, and any attachment position is made
	 * immutable.
	 */
	public BlueprintEntity {
		data = data == null ? new CompoundTag() : data.copy();
		facing = facing == null ? Optional.empty() : facing;
		attachment = attachment == null
				? Optional.empty()
				: attachment.map(BlockPos::immutable);
	}
}
