/*
 * Per-server saved data that maps blueprint UUIDs to structures. get fetches the store from the
 * server's data storage, creating an empty one if none exists. find, put and remove work on an
 * in-memory HashMap, and the changing calls mark the store dirty so the game writes it on save.
 * The codec stores a map keyed by UUID strings; decoding copies it into a mutable map, and
 * encoding takes an immutable copy.
 */
package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class BlueprintDataStore extends SavedData {
	public static final SavedDataType<BlueprintDataStore> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("mod_blueprint", "blueprint_data"),
			BlueprintDataStore::new,
			Codec.unboundedMap(BlueprintCodecs.UUID_STRING, BlueprintStructure.CODEC)
					.xmap(BlueprintDataStore::new, BlueprintDataStore::copyEntries)
	);

	private final Map<UUID, BlueprintStructure> entries;

	/**
	 * Factory that TYPE uses when no saved data exists yet.
	 */
	private BlueprintDataStore() {
		entries = new HashMap<>();
	}

	private BlueprintDataStore(Map<UUID, BlueprintStructure> entries) {
		// Copied into a HashMap so later put and remove calls change a map this store owns.
		this.entries = new HashMap<>(entries);
	}

	public static BlueprintDataStore get(MinecraftServer server) {
		return server.getDataStorage().computeIfAbsent(TYPE);
	}

	public Optional<BlueprintStructure> find(UUID blueprintId) {
		return Optional.ofNullable(entries.get(blueprintId));
	}

	public void remove(UUID blueprintId) {
		// The store is marked dirty only if an entry was actually removed, so removing an unknown
		// id triggers no save.
		if (entries.remove(blueprintId) != null) {
			setDirty();
		}
	}

	public void put(BlueprintStructure structure) {
		// Replaces any entry with the same id and always marks the store dirty.
		entries.put(structure.blueprintId(), structure);
		setDirty();
	}

	/**
	 * Immutable copy that the codec encodes.
	 */
	private Map<UUID, BlueprintStructure> copyEntries() {
		return Map.copyOf(entries);
	}
}
