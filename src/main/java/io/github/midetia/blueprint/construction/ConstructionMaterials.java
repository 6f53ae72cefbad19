/*
 * Decides when one item or block state can stand in for another during construction. Any bed item
 * accepts any bed item, and any listed soil accepts any listed soil; otherwise only the exact item
 * is accepted. compatibleCount sums the available amounts that accepts allows. statesMatch applies
 * the same looseness to placed blocks, comparing beds by their shared properties.
 */
package io.github.midetia.blueprint.construction;

import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.BedItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class ConstructionMaterials {
    /**
     * Interchangeable blocks; an item counts as soil when Block.byItem maps it to one of these.
     */
    private static final Set<Block> SOIL_BLOCKS = Set.of(
            Blocks.DIRT,
            Blocks.COARSE_DIRT,
            Blocks.ROOTED_DIRT,
            Blocks.GRASS_BLOCK,
            Blocks.PODZOL,
            Blocks.MYCELIUM,
            Blocks.FARMLAND,
            Blocks.DIRT_PATH,
            Blocks.MUD,
            Blocks.PACKED_MUD,
            Blocks.SNOW_BLOCK
    );

    private ConstructionMaterials() {
    }

    public static boolean accepts(Item required, Item available) {
        if (required instanceof BedItem) {
            return available instanceof BedItem;
        }
        // && binds tighter than ||, so this is (both soil) or (same item). For example, dirt
        // required with podzol available gives true.
        return isSoil(required) && isSoil(available) || required == available;
    }

    public static int compatibleCount(Map<Item, Integer> available, Item required) {
        return available.entrySet().stream()
                .filter(entry -> accepts(required, entry.getKey()))
                .mapToInt(Map.Entry::getValue)
                .sum();
    }

    public static boolean statesMatch(BlockState expected, BlockState actual) {
        if (expected.equals(actual)) {
            return true;
        }
        if (expected.getBlock() instanceof BedBlock && actual.getBlock() instanceof BedBlock) {
            // Beds of different blocks match when every property of the expected state exists on
            // the actual block with an equal value.
            return sameSharedProperties(expected, actual);
        }
        return isSoil(expected.getBlock()) && isSoil(actual.getBlock());
    }

    public static boolean isSoil(Item item) {
        return item != null && isSoil(Block.byItem(item));
    }

    private static boolean isSoil(Block block) {
        return SOIL_BLOCKS.contains(block);
    }

    private static boolean sameSharedProperties(BlockState first, BlockState second) {
        for (Property<?> property : first.getProperties()) {
            Property<?> other = second.getBlock().getStateDefinition().getProperty(property.getName());
            // A property missing from the second block, or an unequal value, makes the states
            // differ.
            if (other == null || !first.getValue(property).equals(second.getValue(other))) {
                return false;
            }
        }
        return true;
    }
}
