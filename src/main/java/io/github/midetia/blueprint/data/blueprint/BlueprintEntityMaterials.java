/*
 * Maps captured entity types to the item each one corresponds to, and limits the NBT that
 * minecarts keep. MINECARTS lists the supported minecart type ids, matched by the string form of
 * the id. material returns the matching item, or AIR for any type not listed. requiresCreative
 * flags the spawner and command-block minecarts. structuralData at capture and safeRestoreData at
 * restore both reduce minecart NBT to custom-name keys only.
 */
package io.github.midetia.blueprint.data.blueprint;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BlueprintEntityMaterials {
	private static final Set<String> MINECARTS = Set.of(
			"minecraft:minecart",
			"minecraft:chest_minecart",
			"minecraft:furnace_minecart",
			"minecraft:hopper_minecart",
			"minecraft:tnt_minecart",
			"minecraft:spawner_minecart",
			"minecraft:command_block_minecart"
	);

	private BlueprintEntityMaterials() {
	}

	public static boolean isMinecart(BlueprintEntity snapshot) {
		// Compares the namespaced string, for example "minecraft:chest_minecart".
		return MINECARTS.contains(snapshot.typeId().toString());
	}

	public static boolean isSupportedMinecart(Entity entity) {
		// Needs both an AbstractMinecart instance and one of the listed ids.
		return entity instanceof AbstractMinecart
				&& MINECARTS.contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
	}

	public static Item material(BlueprintEntity snapshot) {
		return switch (snapshot.typeId().toString()) {
			case "minecraft:armor_stand" -> Items.ARMOR_STAND;
			case "minecraft:item_frame" -> Items.ITEM_FRAME;
			case "minecraft:glow_item_frame" -> Items.GLOW_ITEM_FRAME;
			case "minecraft:painting" -> Items.PAINTING;
			case "minecraft:minecart" -> Items.MINECART;
			case "minecraft:chest_minecart" -> Items.CHEST_MINECART;
			case "minecraft:furnace_minecart" -> Items.FURNACE_MINECART;
			case "minecraft:hopper_minecart" -> Items.HOPPER_MINECART;
			case "minecraft:tnt_minecart" -> Items.TNT_MINECART;
			case "minecraft:command_block_minecart" -> Items.COMMAND_BLOCK_MINECART;
			// The spawner minecart maps to the spawner item, not to a minecart item.
			case "minecraft:spawner_minecart" -> Items.SPAWNER;
			// Any unlisted type, such as an armor stand variant from another namespace, gets AIR.
			default -> Items.AIR;
		};
	}

	public static boolean requiresCreative(BlueprintEntity snapshot) {
		return snapshot.typeId().toString().equals("minecraft:spawner_minecart")
				|| snapshot.typeId().toString().equals("minecraft:command_block_minecart");
	}

	public static CompoundTag structuralData(Entity entity, CompoundTag data) {
		// Data for entities other than minecarts is returned as the same tag, not copied.
		return isSupportedMinecart(entity) ? minecartData(data) : data;
	}

	public static CompoundTag safeRestoreData(BlueprintEntity snapshot) {
		// Other types get a copy, so the record's own tag is never handed out.
		return isMinecart(snapshot) ? minecartData(snapshot.data()) : snapshot.data().copy();
	}

	/**
	 * Builds a new tag that keeps only the four custom-name keys and drops every other minecart
	 * key.
	 */
	private static CompoundTag minecartData(CompoundTag source) {
		CompoundTag result = new CompoundTag();
		for (String key : new String[]{"CustomName", "CustomNameVisible", "custom_name", "custom_name_visible"}) {
			Tag tag = source.get(key);
			// Missing keys are skipped, so the result can be an empty tag.
			if (tag != null) {
				result.put(key, tag.copy());
			}
		}
		return result;
	}
}
