/*
 * Lets one projection show substitute blocks in place of some of its blueprint's materials, keyed
 * by the item id of each original blueprint block. effectiveState is what other code calls to turn
 * a blueprint state into the state to display, carrying over properties the substitute can hold.
 * replace builds a new instance with added substitutions through
 * withReplacementForEffectiveMaterial, stores it, refreshes matching and re-queues client sync for
 * every online player. Keys stay the structure's own items, so replacing a material that is
 * already a substitute retargets every source item currently shown as it.
 */
package io.github.midetia.blueprint.projection;

import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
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

public final class ProjectionReplacementService {
    private ProjectionReplacementService() {
    }

    /**
     * Looks the substitute up by the item of sourceState's block; with no entry the source state
     * is returned unchanged.
     */
    public static BlockState effectiveState(ProjectionInstance instance, BlockState sourceState) {
        Identifier sourceItemId = BuiltInRegistries.ITEM.getKey(sourceState.getBlock().asItem());
        BlockState replacement = instance.replacements().get(sourceItemId);
        if (replacement == null) {
            return sourceState;
        }

        // Example: oak stairs facing east mapped to stone stairs give the stone stairs default
        // state with facing set to east, because both blocks have a property of that name that
        // accepts east.
        return copyCompatibleProperties(sourceState, replacement);
    }

    /**
     * Returns false and writes nothing when no substitution applies. On success the stored
     * instance is replaced first, then match state is refreshed and every online player is queued
     * the new effective states.
     */
    public static boolean replace(
            MinecraftServer server,
            ProjectionInstance instance,
            BlueprintStructure structure,
            Item originalItem,
            Item replacementItem
    ) {
        Optional<ProjectionInstance> updated = withReplacementForEffectiveMaterial(
                instance,
                structure,
                originalItem,
                replacementItem
        );

        if (updated.isEmpty()) {
            return false;
        }

        ProjectionStore.get(server).put(updated.get());
        ProjectionMatchService.refresh(server, updated.get());
        ProjectionSyncService.queueActiveProjectionForAll(server, updated.get());
        return true;
    }

    /**
     * Empty when the replacement is not a block item, the original is air, the two items are
     * equal, or no structure item currently resolves to originalItem. Example: oak planks already
     * map to stone and birch planks have no entry; replacing stone with bricks sets oak to bricks,
     * and birch is untouched because its effective item is still birch.
     */
    static Optional<ProjectionInstance> withReplacementForEffectiveMaterial(
            ProjectionInstance instance,
            BlueprintStructure structure,
            Item originalItem,
            Item replacementItem
    ) {
        if (!(replacementItem instanceof BlockItem replacementBlockItem)
                || originalItem == Items.AIR
                || originalItem == replacementItem) {
            return Optional.empty();
        }

        // Works on a copy, so the passed instance's map is not changed; a key that is overwritten
        // keeps its place in the insertion order.
        LinkedHashMap<Identifier, BlockState> replacements = new LinkedHashMap<>(instance.replacements());
        boolean changed = false;
        for (Item candidate : replaceableSourceItems(structure)) {
            // Compares the effective item, not the raw one, so earlier substitutions are followed.
            if (effectiveItem(instance, candidate) != originalItem) {
                continue;
            }

            // Only the default state is stored; per-block properties are applied later in
            // effectiveState.
            replacements.put(
                    BuiltInRegistries.ITEM.getKey(candidate),
                    replacementBlockItem.getBlock().defaultBlockState()
            );
            changed = true;
        }

        if (!changed) {
            return Optional.empty();
        }

        return Optional.of(new ProjectionInstance(
                instance.projectionId(),
                instance.blueprintId(),
                instance.placedBy(),
                instance.dimensionId(),
                instance.anchor(),
                instance.transform(),
                instance.managerTable(),
                replacements,
                instance.builtMinecarts()
        ));
    }

    /**
     * Collects each distinct block item in the structure in first-seen order; blocks whose item is
     * not a BlockItem are left out.
     */
    private static Set<Item> replaceableSourceItems(BlueprintStructure structure) {
        Set<Item> items = new LinkedHashSet<>();
        for (BlueprintBlock block : structure.blocks()) {
            Item item = block.state().getBlock().asItem();
            if (item instanceof BlockItem) {
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Resolves to the substitute block's item when an entry exists, otherwise to the item passed
     * in.
     */
    private static Item effectiveItem(ProjectionInstance instance, Item originalItem) {
        BlockState replacement = instance.replacements().get(BuiltInRegistries.ITEM.getKey(originalItem));
        return replacement == null
                ? originalItem
                : replacement.getBlock().asItem();
    }

    /**
     * Starts from the target and, for each target property, looks for a source property with the
     * same name; when none is found the target keeps its default value.
     */
    private static BlockState copyCompatibleProperties(BlockState source, BlockState target) {
        BlockState result = target;
        for (Property<?> targetProperty : target.getProperties()) {
            Property<?> sourceProperty = source.getBlock().getStateDefinition()
                    .getProperty(targetProperty.getName());
            if (sourceProperty == null) {
                continue;
            }

            result = copyProperty(source, result, sourceProperty, targetProperty);
        }

        return result;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState copyProperty(
            BlockState source,
            BlockState target,
            Property sourceProperty,
            Property targetProperty
    ) {
        // The value is copied only if the target property lists it among its possible values,
        // otherwise the target is returned as is. Raw types are used because the two properties'
        // value types cannot be proven equal at compile time.
        Comparable value = source.getValue(sourceProperty);
        return targetProperty.getPossibleValues().contains(value)
                ? target.setValue(targetProperty, value)
                : target;
    }
}
