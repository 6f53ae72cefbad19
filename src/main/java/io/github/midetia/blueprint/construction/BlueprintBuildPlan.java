/*
 * Turns a blueprint structure into an ordered list of placement steps and the item counts they
 * need. create drops air, applies the state resolver, sorts blocks bottom-up, and puts each bed
 * foot with its head and each lower double-block half with its upper half into one step.
 * totalMaterials sums step materials plus one item per entity. remainingMaterials does the same
 * but skips steps that already match the level and entities already built or found there. removals
 * maps removal entries to world positions and expected states under the same projection transform.
 */
package io.github.midetia.blueprint.construction;

import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntityMaterials;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntitySnapshots;
import io.github.midetia.blueprint.data.blueprint.BlueprintMinecartPlacements;
import io.github.midetia.blueprint.data.blueprint.BlueprintRemoval;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.projection.ProjectionTransforms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

public final class BlueprintBuildPlan {
    private BlueprintBuildPlan() {
    }

    public static List<Step> create(BlueprintStructure structure) {
        return create(structure, UnaryOperator.identity());
    }

    public static List<Step> create(BlueprintStructure structure, UnaryOperator<BlockState> stateResolver) {
        // Keyed by packed position, so if two blocks share a position the later one wins. Air is
        // never stored, so it creates no step and can never be a partner.
        Map<Long, BlueprintBlock> byPosition = new HashMap<>();
        for (BlueprintBlock block : structure.blocks()) {
            if (!block.state().isAir()) {
                byPosition.put(
                        block.relativePosition().asLong(),
                        new BlueprintBlock(block.relativePosition(), stateResolver.apply(block.state()))
                );
            }
        }

        List<BlueprintBlock> ordered = new ArrayList<>(byPosition.values());
        // Orders by Y, then X, then Z, so building goes layer by layer from the bottom: (0,0,5)
        // comes before (3,0,0), and both come before (0,1,0).
        ordered.sort(Comparator
                .comparingInt((BlueprintBlock block) -> block.relativePosition().getY())
                .thenComparingInt(block -> block.relativePosition().getX())
                .thenComparingInt(block -> block.relativePosition().getZ()));

        List<Step> steps = new ArrayList<>();
        // Positions already covered by an earlier step, so a partner placed with its pair is not
        // emitted again when the sort reaches it.
        Set<Long> consumed = new HashSet<>();
        for (BlueprintBlock first : ordered) {
            // The check below also marks this key consumed; if the key was already consumed, this
            // block was the second half of an earlier pair.
            long key = first.relativePosition().asLong();
            // Bed heads with a matching foot are placed together with that foot.
            if (isBedHeadWithFoot(first, byPosition) || !consumed.add(key)) {
                continue;
            }

            // The pair's step uses only the first block's materials, so a door or bed costs a
            // single item.
            BlueprintBlock second = partner(first, byPosition);
            if (second != null) {
                consumed.add(second.relativePosition().asLong());
                steps.add(new Step(List.of(first, second), materialsFor(first.state())));
            } else {
                steps.add(new Step(List.of(first), materialsFor(first.state())));
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(steps);
    }

    /**
     * True only for a bed head whose foot, one block opposite its facing, is the same bed block
     * with PART FOOT. A head without such a foot is not skipped and becomes a step of its own.
     */
    private static boolean isBedHeadWithFoot(BlueprintBlock block, Map<Long, BlueprintBlock> byPosition) {
        BlockState state = block.state();
        if (!(state.getBlock() instanceof BedBlock) || state.getValue(BedBlock.PART) != BedPart.HEAD) {
            return false;
        }

        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        BlueprintBlock foot = byPosition.get(block.relativePosition().relative(facing.getOpposite()).asLong());
        return foot != null
                && foot.state().getBlock() == state.getBlock()
                && foot.state().getValue(BedBlock.PART) == BedPart.FOOT;
    }

    /**
     * Returns the block to place together with first, or null. For a foot facing north at (0,0,0),
     * the head is looked up at (0,0,-1). The partner must be the same block with the opposite part
     * or half.
     */
    private static BlueprintBlock partner(BlueprintBlock first, Map<Long, BlueprintBlock> byPosition) {
        BlockState state = first.state();
        BlockPos position = first.relativePosition();
        if (state.getBlock() instanceof BedBlock && state.getValue(BedBlock.PART) == BedPart.FOOT) {
            BlockPos headPosition = position.relative(state.getValue(BlockStateProperties.HORIZONTAL_FACING));
            BlueprintBlock head = byPosition.get(headPosition.asLong());
            if (head != null
                    && head.state().getBlock() == state.getBlock()
                    && head.state().getValue(BedBlock.PART) == BedPart.HEAD) {
                return head;
            }
        }

        // hasProperty is checked first because getValue throws for a state that lacks the
        // property.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER) {
            BlueprintBlock upper = byPosition.get(position.above().asLong());
            if (upper != null
                    && upper.state().getBlock() == state.getBlock()
                    && upper.state().hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    && upper.state().getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
                return upper;
            }
        }

        return null;
    }

    public static Map<Item, Integer> totalMaterials(BlueprintStructure structure) {
        return totalMaterials(structure, UnaryOperator.identity());
    }

    /**
     * Each entity adds one item from entityMaterial, and entities whose material is AIR add
     * nothing. The map keeps items in the order they were first added.
     */
    public static Map<Item, Integer> totalMaterials(BlueprintStructure structure, UnaryOperator<BlockState> stateResolver) {
        Map<Item, Integer> materials = new LinkedHashMap<>();
        for (Step step : create(structure, stateResolver)) {
            merge(materials, step.materials());
        }
        for (BlueprintEntity entity : structure.entities()) {
            Item item = entityMaterial(entity);
            if (item != Items.AIR) {
                materials.merge(item, 1, Integer::sum);
            }
        }
        return materials;
    }

    public static Map<Item, Integer> remainingMaterials(
            BlueprintStructure structure,
            ServerLevel level,
            BlockPos anchor,
            ProjectionTransform transform,
            UnaryOperator<BlockState> stateResolver) {
        Map<Item, Integer> materials = new LinkedHashMap<>();
        for (Step step : create(structure, stateResolver)) {
            // A step counts as done only when every block in it matches, so a door with only its
            // lower half in place still needs its full material.
            if (!step.matches(level, anchor, structure.size().width(), structure.size().length(), transform)) {
                merge(materials, step.materials());
            }
        }
        // Starts with the UUIDs from BlueprintMinecartPlacements.claimed. Each match found below
        // is added, so later findMatch calls receive it in the set.
        Set<UUID> claimed = new HashSet<>(BlueprintMinecartPlacements.claimed(level, anchor));
        for (int entityIndex = 0; entityIndex < structure.entities().size(); entityIndex++) {
            BlueprintEntity entity = structure.entities().get(entityIndex);
            // Entities reported as built at this index add no material and are not searched for.
            if (BlueprintMinecartPlacements.wasBuilt(level, anchor, entity, entityIndex)) {
                continue;
            }
            Item item = entityMaterial(entity);
            BlueprintEntity transformed = BlueprintEntitySnapshots.transform(
                    entity,
                    structure.size().width(),
                    structure.size().length(),
                    transform
            );
            // The transformed entity's offsets are added to the anchor's block coordinates to get
            // the world position to search.
            Vec3 target = new Vec3(anchor.getX() + transformed.x(), anchor.getY() + transformed.y(), anchor.getZ() + transformed.z());
            Optional<Entity> existing = BlueprintEntitySnapshots.findMatch(level, transformed, target, claimed);
            if (existing.isPresent()) {
                claimed.add(existing.get().getUUID());
            } else if (item != Items.AIR) {
                materials.merge(item, 1, Integer::sum);
            }
        }
        return materials;
    }

    public static Map<Item, Integer> remainingMaterials(
            BlueprintStructure structure,
            ServerLevel level,
            BlockPos anchor,
            ProjectionTransform transform
    ) {
        return remainingMaterials(structure, level, anchor, transform, UnaryOperator.identity());
    }

    public static Item entityMaterial(BlueprintEntity entity) {
        return BlueprintEntityMaterials.material(entity);
    }

    /**
     * Each removal's position and expected state are transformed the same way Step.matches
     * transforms blocks, so the targets line up with the placed structure.
     */
    public static List<TargetRemoval> removals(BlueprintStructure structure, BlockPos anchor, ProjectionTransform transform) {
        List<TargetRemoval> targets = new ArrayList<>();
        for (BlueprintRemoval removal : structure.removals()) {
            BlockPos position = anchor.offset(ProjectionTransforms.transform(
                    removal.relativePosition(),
                    structure.size().width(),
                    structure.size().length(),
                    transform
            ));
            targets.add(new TargetRemoval(position, ProjectionTransforms.transformState(removal.expectedState(), transform)));
        }
        return List.copyOf(targets);
    }

    /**
     * A flower pot costs the pot plus its potted item unless that item is AIR. Other blocks cost
     * their own item, and a block with no item gives an empty map.
     */
    private static Map<Item, Integer> materialsFor(BlockState state) {
        Map<Item, Integer> materials = new LinkedHashMap<>();
        if (state.getBlock() instanceof FlowerPotBlock pot) {
            materials.put(Items.FLOWER_POT, 1);
            Item contents = pot.getPotted().asItem();
            if (contents != Items.AIR) {
                materials.merge(contents, 1, Integer::sum);
            }
        } else {
            Item item = state.getBlock().asItem();
            if (item != Items.AIR) {
                materials.put(item, 1);
            }
        }
        return Map.copyOf(materials);
    }

    private static void merge(Map<Item, Integer> target, Map<Item, Integer> additions) {
        additions.forEach((item, count) -> target.merge(item, count, Integer::sum));
    }

    /**
     * The compact constructor stores unmodifiable copies, so a step cannot change after it is
     * built.
     */
    public record Step(List<BlueprintBlock> blocks, Map<Item, Integer> materials) {
        public Step {
            blocks = List.copyOf(blocks);
            materials = Map.copyOf(materials);
        }

        /**
         * Each block's position and state are transformed using the structure width and length,
         * then compared with statesMatch. Swapped soil, or a bed of another block with the same
         * shared property values, still counts as matching.
         */
        public boolean matches(ServerLevel level, BlockPos anchor, int width, int length, ProjectionTransform transform) {
            for (BlueprintBlock block : blocks) {
                BlockPos position = anchor.offset(ProjectionTransforms.transform(
                        block.relativePosition(),
                        width,
                        length,
                        transform
                ));
                BlockState expected = ProjectionTransforms.transformState(block.state(), transform);
                if (!ConstructionMaterials.statesMatch(expected, level.getBlockState(position))) {
                    return false;
                }
            }
            return true;
        }
    }

    public record TargetRemoval(BlockPos position, BlockState expectedState) {
        public TargetRemoval {
            // immutable() keeps a caller's mutable position from changing the stored target.
            position = position.immutable();
        }
    }
}
