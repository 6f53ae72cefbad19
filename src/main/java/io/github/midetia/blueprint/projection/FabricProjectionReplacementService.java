/*
 * Applies a projection's per-material replacements to blueprint block states, and records new
 * ones. Replacements are keyed by the id of the item of the blueprint's original block, so each
 * blueprint material has at most one replacement. A new replacement finds its blocks by what they
 * currently show, their effective item, but is still stored under the original key, so chained
 * replacements overwrite rather than stack. replace stores the updated instance, refreshes
 * matching and queues a resync for every online player, but only when at least one material
 * changed; effectiveState is what sync uses to turn stored replacements back into shown states.
 */
package io.github.midetia.blueprint.projection;

import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionStore;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class FabricProjectionReplacementService {
    private FabricProjectionReplacementService() {}

    /**
     * Looks up the replacement under the item id of the source block, the same key that
     * withReplacementForEffectiveMaterial writes.
     */
    public static BlockState effectiveState(ProjectionInstance instance, BlockState sourceState) {
        Identifier sourceItem = BuiltInRegistries.ITEM.getKey(sourceState.getBlock().asItem());
        BlockState targetState = instance.replacements().get(sourceItem);
        // With no replacement the source state is returned as is; otherwise the stored default
        // state gets the source's compatible properties, so an oak stair facing east replaced by
        // stone stairs shows as a stone stair facing east.
        return targetState == null ? sourceState : copyCompatibleProperties(sourceState, targetState);
    }

    public static boolean replace(
        MinecraftServer server,
        ProjectionInstance instance,
        BlueprintStructure structure,
        Item sourceItem,
        Item targetItem
    ) {
        // Empty means nothing changed, so nothing is stored, refreshed or resent.
        Optional<ProjectionInstance> updated = withReplacementForEffectiveMaterial(instance, structure, sourceItem, targetItem);
        if (updated.isEmpty()) {
            return false;
        }

        ProjectionStore.get(server).put(updated.get());
        FabricProjectionMatchService.refresh(server, updated.get());
        FabricProjectionSyncService.queueActiveProjectionForAll(server, updated.get());
        return true;
    }

    static Optional<ProjectionInstance> withReplacementForEffectiveMaterial(
        ProjectionInstance instance,
        BlueprintStructure structure,
        Item sourceItem,
        Item targetItem
    ) {
        // Rejects a target that cannot be placed as a block, an air source, and a source equal to
        // the target.
        if (!(targetItem instanceof BlockItem targetBlock) || sourceItem == Items.AIR || sourceItem == targetItem) {
            return Optional.empty();
        }

        // Works on a copy, so the passed instance's map is left untouched.
        LinkedHashMap<Identifier, BlockState> replacements = new LinkedHashMap<>(instance.replacements());
        boolean changed = false;
        for (Item originalItem : replaceableSourceItems(structure)) {
            // Matches on the effective item: with oak planks already replaced by spruce, replacing
            // spruce with birch moves oak planks to birch, and also any original spruce planks in
            // the blueprint.
            if (effectiveItem(instance, originalItem) != sourceItem) {
                continue;
            }

            // Only the default state is stored; per-block properties are restored later by
            // effectiveState.
            replacements.put(BuiltInRegistries.ITEM.getKey(originalItem), targetBlock.getBlock().defaultBlockState());
            changed = true;
        }

        if (!changed) {
            return Optional.empty();
        }

        // Every field except the replacement map is carried over from the given instance.
        return Optional.of(new ProjectionInstance(
            instance.projectionId(),
            instance.blueprintId(),
            instance.placedBy(),
            instance.dimensionId(),
            instance.anchor(),
            instance.transform(),
            instance.managerTable(),
            replacements
        ));
    }

    /**
     * Distinct block items of the structure, in block order; blocks whose item is not a BlockItem,
     * such as air, are left out.
     */
    private static Set<Item> replaceableSourceItems(BlueprintStructure structure) {
        Set<Item> items = new LinkedHashSet<>();
        structure.blocks().forEach(block -> {
            Item item = block.state().getBlock().asItem();
            if (item instanceof BlockItem) {
                items.add(item);
            }
        });
        return items;
    }

    /**
     * A replaced material reports the replacement block's item, an unreplaced one its own item.
     */
    private static Item effectiveItem(ProjectionInstance instance, Item originalItem) {
        BlockState replacement = instance.replacements().get(BuiltInRegistries.ITEM.getKey(originalItem));
        return replacement == null ? originalItem : replacement.getBlock().asItem();
    }

    // Carries over same-named properties whose value is also valid on the replacement block.
    private static BlockState copyCompatibleProperties(BlockState source, BlockState target) {
        // Walks the target's properties and looks up one of the same name on the source block; a
        // null lookup means the source has none, and the target keeps its own value.
        for (Property<?> targetProperty : target.getProperties()) {
            Property<?> sourceProperty = source.getBlock().getStateDefinition().getProperty(targetProperty.getName());
            if (sourceProperty != null) {
                target = copyProperty(source, target, sourceProperty, targetProperty);
            }
        }
        return target;
    }

    /**
     * Raw types let two properties of possibly different value types be compared; a value the
     * target's property does not list as possible is skipped, leaving the target's current value.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState copyProperty(BlockState source, BlockState target, Property sourceProperty, Property targetProperty) {
        Comparable value = source.getValue(sourceProperty);
        return targetProperty.getPossibleValues().contains(value) ? target.setValue(targetProperty, value) : target;
    }
}
