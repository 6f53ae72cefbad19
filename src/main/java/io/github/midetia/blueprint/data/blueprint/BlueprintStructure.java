/*
 * Immutable snapshot of a captured blueprint: blocks, entities and removals placed in a box of a
 * given size, plus an optional world minimum corner. The codec requires blueprint_id, size and
 * blocks; entities and removals default to empty lists, and workspace_minimum may be absent. The
 * compact constructor copies every list and checks the block count against size.volume(). It also
 * checks that each block and removal lies inside the box, throwing IllegalArgumentException on any
 * violation. The shorter constructors fill the parts they omit with empty lists or an empty
 * Optional.
 */
package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;

public record BlueprintStructure(UUID blueprintId, WorkspaceSize size, List<BlueprintBlock> blocks,
                                 List<BlueprintEntity> entities, List<BlueprintRemoval> removals,
                                 Optional<BlockPos> workspaceMinimum) {
    public static final Codec<BlueprintStructure> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("blueprint_id").forGetter(BlueprintStructure::blueprintId),
            WorkspaceSize.CODEC.fieldOf("size").forGetter(BlueprintStructure::size),
            BlueprintBlock.CODEC.listOf().fieldOf("blocks").forGetter(BlueprintStructure::blocks),
            BlueprintEntity.CODEC.listOf().optionalFieldOf("entities", List.of()).forGetter(BlueprintStructure::entities),
            BlueprintRemoval.CODEC.listOf().optionalFieldOf("removals", List.of()).forGetter(BlueprintStructure::removals),
            BlockPos.CODEC.optionalFieldOf("workspace_minimum").forGetter(BlueprintStructure::workspaceMinimum)
    ).apply(instance, BlueprintStructure::new));

    /**
     * No entities, no removals and no known workspace minimum.
     */
    public BlueprintStructure(UUID blueprintId,
                              WorkspaceSize size,
                              List<BlueprintBlock> blocks) {
        this(blueprintId, size, blocks, List.of(), List.of(), Optional.empty());
    }

    public BlueprintStructure(UUID blueprintId,
                              WorkspaceSize size,
                              List<BlueprintBlock> blocks,
                              Optional<BlockPos> workspaceMinimum) {
        this(blueprintId, size, blocks, List.of(), List.of(), workspaceMinimum);
    }

    /**
     * Has entities but no removals.
     */
    public BlueprintStructure(UUID blueprintId,
                              WorkspaceSize size,
                              List<BlueprintBlock> blocks,
                              List<BlueprintEntity> entities,
                              Optional<BlockPos> workspaceMinimum) {
        this(blueprintId, size, blocks, entities, List.of(), workspaceMinimum);
    }

    public BlueprintStructure {
        // blocks may not be null: List.copyOf throws on a null list or null elements, while
        // entities and removals are allowed to be null.
        blocks = List.copyOf(blocks);
        // Null lists become empty, so the accessors never return null.
        entities = entities == null ? List.of() : List.copyOf(entities);
        removals = removals == null ? List.of() : List.copyOf(removals);
        // A null Optional becomes empty, and a present position is made immutable.
        workspaceMinimum = workspaceMinimum == null
                ? Optional.empty()
                : workspaceMinimum.map(BlockPos::immutable);
        // More blocks than size.volume() reports are rejected before the per-block bounds check.
        if (blocks.size() > size.volume()) {
            throw new IllegalArgumentException("蓝图方块数量超过选区体积");
        }
        // Each coordinate must lie in the range from 0 up to, but not including, the matching
        // dimension; with width 4, x may be 0 to 3 and x = 4 throws.
        for (BlueprintBlock block : blocks) {
            if (block.relativePosition().getX() < 0
                    || block.relativePosition().getY() < 0
                    || block.relativePosition().getZ() < 0
                    || block.relativePosition().getX() >= size.width()
                    || block.relativePosition().getY() >= size.height()
                    || block.relativePosition().getZ() >= size.length()) {
                throw new IllegalArgumentException("蓝图方块坐标超出选区边界");
            }
        }
        // The same bounds rule applies to removals, which adds the upper bound that
        // BlueprintRemoval does not check itself.
        for (BlueprintRemoval removal : removals) {
            if (removal.relativePosition().getX() < 0
                    || removal.relativePosition().getY() < 0
                    || removal.relativePosition().getZ() < 0
                    || removal.relativePosition().getX() >= size.width()
                    || removal.relativePosition().getY() >= size.height()
                    || removal.relativePosition().getZ() >= size.length()) {
                throw new IllegalArgumentException("蓝图删除坐标超出边界");
            }
        }
    }
}
