/*
 * Keeps every player's workspace session in the server's saved data, keyed by player UUID,
 * together with a counter that numbers workspace areas. Callers get the shared instance through
 * get, read it with find or findEditors, and change it with allocate, put and remove. Each change
 * calls setDirty so the data is written on the next save, and a remove that finds nothing leaves
 * the data clean.
 */
package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class WorkspaceSessionStore extends SavedData {
	/**
	 * Missing fields load as slot 0 and no sessions; session keys are written as UUID strings.
	 */
	public static final SavedDataType<WorkspaceSessionStore> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("mod_blueprint", "workspace_sessions"),
			WorkspaceSessionStore::new,
			RecordCodecBuilder.create(instance -> instance.group(
					Codec.INT.optionalFieldOf("next_workspace_slot", 0).forGetter(store -> store.nextWorkspaceSlot),
					Codec.unboundedMap(BlueprintCodecs.UUID_STRING, WorkspaceSession.CODEC)
							.optionalFieldOf("sessions", Map.of()).forGetter(WorkspaceSessionStore::copySessions)
			).apply(instance, WorkspaceSessionStore::new))
	);

	private final Map<UUID, WorkspaceSession> sessions;
	private int nextWorkspaceSlot;

	private WorkspaceSessionStore() { this(0, Map.of()); }

	// codec 是全局序列的权威存档，防止重启后复用旧工作区编号。
	private WorkspaceSessionStore(int nextWorkspaceSlot, Map<UUID, WorkspaceSession> sessions) {
		if (nextWorkspaceSlot < 0) {
			throw new IllegalArgumentException("下一个工作区编号不能为负数");
		}
		this.nextWorkspaceSlot = nextWorkspaceSlot;
		// Copied into a HashMap because the default Map.of() is immutable, while put and remove
		// change this map in place.
		this.sessions = new HashMap<>(sessions);
	}

	public static WorkspaceSessionStore get(MinecraftServer server) {
		return server.getDataStorage().computeIfAbsent(TYPE);
	}

	public Optional<WorkspaceSession> find(UUID playerId) {
		return Optional.ofNullable(this.sessions.get(playerId));
	}

	public Optional<WorkspaceSession> findEditor(UUID blueprintId) {
		// When several players edit one blueprint, the session returned follows HashMap iteration
		// order.
		return findEditors(blueprintId).stream().findFirst();
	}

	public List<WorkspaceSession> findEditors(UUID blueprintId) {
		return this.sessions.values().stream()
				.filter(session -> session.blueprintId().filter(blueprintId::equals).isPresent())
				.toList();
	}

	public WorkspaceArea allocate(WorkspaceSize size) {
		WorkspaceArea area = WorkspaceArea.allocate(this.nextWorkspaceSlot, size);
		// Math.incrementExact throws once the slot is Integer.MAX_VALUE, so the counter never
		// wraps to a negative value that the constructor would reject.
		this.nextWorkspaceSlot = Math.incrementExact(this.nextWorkspaceSlot);
		setDirty();
		return area;
	}

	public void put(WorkspaceSession session) {
		this.sessions.put(session.playerId(), session);
		setDirty();
	}

	public Optional<WorkspaceSession> remove(UUID playerId) {
		WorkspaceSession removed = this.sessions.remove(playerId);
		if (removed != null) {
			setDirty();
		}
		return Optional.ofNullable(removed);
	}

	private Map<UUID, WorkspaceSession> copySessions() {
		return Map.copyOf(this.sessions);
	}
}
