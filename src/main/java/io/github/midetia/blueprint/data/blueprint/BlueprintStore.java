/*
 * Server-wide SavedData mapping blueprint ids to BlueprintMetadata, stored as a map from UUID
 * strings to metadata. get loads the data or creates it empty through the server's data storage.
 * Each mutator that changes the map calls setDirty so the change is saved.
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

/**
 * Level-independent blueprint metadata registry.
 */
public final class BlueprintStore extends SavedData {
    /**
     * Saved under mod_blueprint:blueprints. The no-argument constructor supplies a fresh store,
     * and the xmap wraps a decoded map on load and encodes a copy of the entries on save.
     */
    public static final SavedDataType<BlueprintStore> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("mod_blueprint", "blueprints"),
            BlueprintStore::new,
            Codec.unboundedMap(BlueprintCodecs.UUID_STRING, BlueprintMetadata.CODEC)
                    .xmap(BlueprintStore::new, BlueprintStore::copyEntries)
    );

    private final Map<UUID, BlueprintMetadata> entries;

    private BlueprintStore() {
        this.entries = new HashMap<>();
    }

    private BlueprintStore(Map<UUID, BlueprintMetadata> entries) {
        // The decoded map is copied into a HashMap so the store stays mutable whatever map the
        // codec hands in.
        this.entries = new HashMap<>(entries);
    }

    public static BlueprintStore get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public Optional<BlueprintMetadata> find(UUID blueprintId) {
        return Optional.ofNullable(entries.get(blueprintId));
    }

    public void remove(UUID blueprintId) {
        // The store is only marked dirty when an entry was actually removed.
        if (entries.remove(blueprintId) != null) {
            setDirty();
        }
    }

    /**
     * Returns false for an unknown id. A blank name or one over 48 characters throws from the
     * BlueprintMetadata constructor before the map changes.
     */
    public boolean rename(UUID blueprintId, String name) {
        BlueprintMetadata existing = entries.get(blueprintId);
        if (existing == null) {
            return false;
        }
        entries.put(blueprintId, new BlueprintMetadata(existing.id(), existing.ownerId(), name, existing.workspace()));
        setDirty();
        return true;
    }

    public BlueprintMetadata create(UUID ownerId, String name, WorkspaceArea workspace) {
        // Each created entry gets a new random id, which is also its map key.
        BlueprintMetadata metadata = new BlueprintMetadata(UUID.randomUUID(), ownerId, name, workspace);
        entries.put(metadata.id(), metadata);
        setDirty();
        return metadata;
    }

    /**
     * Inserts or replaces by the metadata's own id without checking that the entry already exists.
     */
    public void update(BlueprintMetadata metadata) {
        entries.put(metadata.id(), metadata);
        setDirty();
    }

    private Map<UUID, BlueprintMetadata> copyEntries() {
        // An immutable snapshot is handed to the codec for saving.
        return Map.copyOf(entries);
    }
}
