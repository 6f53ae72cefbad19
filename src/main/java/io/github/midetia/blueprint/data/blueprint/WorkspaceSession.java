/*
 * Holds one player's workspace session as an immutable record and defines how it is saved. The
 * codec writes the player, optional blueprint, area, selection, return location, inventory
 * snapshot and edit list. The compact constructor fills in the same defaults, so sessions built in
 * code and sessions read from disk look alike.
 */
package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record WorkspaceSession(
		UUID playerId,
		Optional<UUID> blueprintId,
		WorkspaceArea workspace,
		WorkspaceSelection selection,
		ReturnLocation returnLocation,
		InventorySnapshot inventorySnapshot,
		List<WorkspaceEdit> edits
) {
	/**
	 * On read, blueprint_id may be absent, a missing selection becomes WorkspaceSelection.EMPTY,
	 * and missing edits become an empty list.
	 */
	public static final Codec<WorkspaceSession> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			UUIDUtil.CODEC.fieldOf("player_id").forGetter(WorkspaceSession::playerId),
			UUIDUtil.CODEC.optionalFieldOf("blueprint_id").forGetter(WorkspaceSession::blueprintId),
			WorkspaceArea.CODEC.fieldOf("workspace").forGetter(WorkspaceSession::workspace),
			WorkspaceSelection.CODEC.optionalFieldOf("selection", WorkspaceSelection.EMPTY)
					.forGetter(WorkspaceSession::selection),
			ReturnLocation.CODEC.fieldOf("return_location").forGetter(WorkspaceSession::returnLocation),
			InventorySnapshot.CODEC.fieldOf("inventory_snapshot").forGetter(WorkspaceSession::inventorySnapshot),
			WorkspaceEdit.CODEC.listOf().optionalFieldOf("edits", List.of()).forGetter(WorkspaceSession::edits)
	).apply(instance, WorkspaceSession::new));

	public WorkspaceSession {
		blueprintId = blueprintId == null ? Optional.empty() : blueprintId;
		selection = selection == null ? WorkspaceSelection.EMPTY : selection;
		// List.copyOf detaches the stored list from the caller's list and makes it unmodifiable;
		// it throws if any element is null.
		edits = edits == null ? List.of() : List.copyOf(edits);
	}
}
