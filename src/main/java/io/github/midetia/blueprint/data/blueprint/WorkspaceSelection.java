/*
 * Holds the two corners a player picks, each of which may still be unset. Updates never mutate the
 * record: with returns a copy that has one corner replaced, and positions are made immutable on
 * the way in. bounds gives a SelectionBounds only once both corners exist. The codec omits an
 * unset corner and reads a missing field back as empty.
 */
package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public record WorkspaceSelection(Optional<BlockPos> first, Optional<BlockPos> second) {
    public static final WorkspaceSelection EMPTY = new WorkspaceSelection(Optional.empty(), Optional.empty());

    public static final Codec<WorkspaceSelection> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        BlockPos.CODEC.optionalFieldOf("first").forGetter(WorkspaceSelection::first),
        BlockPos.CODEC.optionalFieldOf("second").forGetter(WorkspaceSelection::second)
    ).apply(instance, WorkspaceSelection::new));

    public WorkspaceSelection {
        first = first.map(BlockPos::immutable);
        second = second.map(BlockPos::immutable);
    }

    /**
     * The other corner is kept as it is, so corners can be set in either order.
     */
    public WorkspaceSelection with(SelectionCorner corner, BlockPos position) {
        return switch (corner) {
            case FIRST -> new WorkspaceSelection(Optional.of(position.immutable()), second);
            case SECOND -> new WorkspaceSelection(first, Optional.of(position.immutable()));
        };
    }

    /**
     * This is empty unless both corners are present; the corners are passed to
     * SelectionBounds.between in first, second order.
     */
    public Optional<SelectionBounds> bounds() {
        return first.flatMap(firstPosition -> second.map(
            secondPosition -> SelectionBounds.between(firstPosition, secondPosition)
        ));
    }
}
