/*
 * A single block change paired with its codec; calling immutable() keeps a mutable position passed
 * in from altering the record afterwards.
 */
package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public record WorkspaceEdit(BlockPos position, BlockState state) {
    public static final Codec<WorkspaceEdit> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        BlockPos.CODEC.fieldOf("position").forGetter(WorkspaceEdit::position),
        BlockState.CODEC.fieldOf("state").forGetter(WorkspaceEdit::state)
    ).apply(instance, WorkspaceEdit::new));

    public WorkspaceEdit {
        position = position.immutable();
    }
}
