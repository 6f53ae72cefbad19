/*
 * Keeps the active projections in the server's saved data, keyed by projection UUID in a
 * LinkedHashMap so insertion order is kept. The data is saved as a plain list of
 * ProjectionInstance and rebuilt from that list on load, which keeps the order across restarts.
 * Callers get the shared instance with get, query it with find, hasOverlap and latestBy, and
 * change it with put and remove. A put, or a remove that finds its entry, marks the data dirty.
 */
package io.github.midetia.blueprint.data.projection;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class ProjectionStore extends SavedData {
	public static final SavedDataType<ProjectionStore> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("mod_blueprint", "projections"),
			ProjectionStore::new,
			ProjectionInstance.CODEC.listOf().xmap(ProjectionStore::fromList, ProjectionStore::asList)
	);

	private final Map<UUID, ProjectionInstance> active = new LinkedHashMap<>();

	private ProjectionStore() {
	}

	private ProjectionStore(List<ProjectionInstance> entries) {
		for (ProjectionInstance instance : entries) {
			// A later entry with the same projection id replaces the earlier one but keeps the
			// earlier position.
			this.active.put(instance.projectionId(), instance);
		}
	}

	private static ProjectionStore fromList(List<ProjectionInstance> entries) {
		return new ProjectionStore(entries);
	}

	private List<ProjectionInstance> asList() {
		return List.copyOf(this.active.values());
	}

	public static ProjectionStore get(MinecraftServer server) {
		return server.getDataStorage().computeIfAbsent(TYPE);
	}

	public Collection<ProjectionInstance> active() {
		return List.copyOf(this.active.values());
	}

	public boolean isEmpty() {
		return this.active.isEmpty();
	}

	public Optional<ProjectionInstance> find(UUID projectionId) {
		return Optional.ofNullable(this.active.get(projectionId));
	}

	/**
	 * Only an equal anchor in the same dimension counts; projections anchored at different
	 * positions never match, whatever their size.
	 */
	public boolean hasOverlap(Identifier dimensionId, BlockPos anchor) {
		return this.active.values().stream()
				.anyMatch(instance -> instance.dimensionId().equals(dimensionId) && instance.anchor().equals(anchor));
	}

	// 按放置顺序返回该玩家最后放置的投影。
	public Optional<ProjectionInstance> latestBy(UUID playerId) {
		ProjectionInstance found = null;
		for (ProjectionInstance instance : this.active.values()) {
			if (instance.placedBy().equals(playerId)) {
				// Keeps overwriting so the last match in map order wins; putting an existing id
				// again keeps its old position, because LinkedHashMap does not reorder on replace.
				found = instance;
			}
		}
		return Optional.ofNullable(found);
	}

	public void put(ProjectionInstance instance) {
		this.active.put(instance.projectionId(), instance);
		setDirty();
	}

	public Optional<ProjectionInstance> remove(UUID projectionId) {
		ProjectionInstance removed = this.active.remove(projectionId);
		if (removed != null) {
			setDirty();
		}
		return Optional.ofNullable(removed);
	}
}
