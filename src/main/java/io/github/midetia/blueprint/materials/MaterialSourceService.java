/*
 * Finds the building chests linked to a workbench and totals the items a player can draw on.
 * scanLinkedChests does a breadth-first flood through face-adjacent building chest blocks,
 * starting from the six neighbours of the workbench position. collectAvailableMaterials takes
 * those positions and sums item counts from the player's inventory and the containers at each
 * position into one map keyed by item.
 */
package io.github.midetia.blueprint.materials;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.block.entity.BuildingChestBlockEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;

public final class MaterialSourceService {
    /**
     * Cap on how many chest positions a scan returns; the flood stops as soon as the set reaches
     * this size, even if more chests touch it.
     */
    public static final int MAX_LINKED_CHESTS = 54;

    private MaterialSourceService() {
    }

    public static Set<BlockPos> scanLinkedChests(BlockGetter level, BlockPos workbenchPos) {
        Set<BlockPos> found = new LinkedHashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        for (Direction direction : Direction.values()) {
            queue.add(workbenchPos.relative(direction));
        }
        // A position can be queued several times from different neighbours; the contains check
        // below skips repeats, so each chest is added once.
        while (!queue.isEmpty() && found.size() < MAX_LINKED_CHESTS) {
            BlockPos pos = queue.poll();
            if (found.contains(pos)) {
                continue;
            }
            // Only building chest blocks are kept and expanded; any other block ends that branch,
            // so chests link only through face contact with each other or with the workbench.
            if (level.getBlockState(pos).is(BlueprintContent.BUILDING_CHEST.get())) {
                found.add(pos);
                for (Direction direction : Direction.values()) {
                    queue.add(pos.relative(direction));
                }
            }
        }
        return found;
    }

    /** Server: totals of the player inventory and the linked chests' containers. */
    public static Map<Item, Integer> collectAvailableMaterials(ServerPlayer player, Set<BlockPos> chestPositions) {
        Map<Item, Integer> totals = new HashMap<>();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            accumulate(totals, inventory.getItem(slot));
        }
        for (BlockPos pos : chestPositions) {
            // A building chest is counted through its menuContainer() rather than as a plain
            // Container; other container block entities are read directly, and positions with
            // neither add nothing.
            if (player.level().getBlockEntity(pos) instanceof BuildingChestBlockEntity chest) {
                accumulateContainer(totals, chest.menuContainer());
            } else if (player.level().getBlockEntity(pos) instanceof Container container) {
                accumulateContainer(totals, container);
            }
        }
        return totals;
    }

    private static void accumulateContainer(Map<Item, Integer> totals, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            accumulate(totals, container.getItem(slot));
        }
    }

    private static void accumulate(Map<Item, Integer> totals, ItemStack stack) {
        if (!stack.isEmpty()) {
            // Counts for the same item add up: for example, 40 stone in the inventory plus 64 in a
            // chest gives 104. Stacks are grouped by Item alone, so their components are ignored.
            totals.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
    }
}
