/*
 * Builds a per-player detail snapshot of a construction table's bound blueprint and sends it to
 * that player. A server tick hook runs every tenth tick and calls sync for each player whose open
 * menu is a ConstructionTableMenu. detailFor resolves the table's chest binding to an active
 * projection, a blueprint structure and its metadata. It then collects the remaining materials
 * with the chest's compatible counts, the non-air blocks and the entity materials. LAST_SENT holds
 * the last payload per menu so unchanged details are not resent, and clear is the only way an
 * entry is removed.
 */
package io.github.midetia.blueprint.construction;

import io.github.midetia.blueprint.content.block.entity.BuildingChestBlockEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.fabric.network.FabricProjectionNetworking;
import io.github.midetia.blueprint.fabric.network.construction.FabricMasterTableDetailPayload;
import io.github.midetia.blueprint.menu.ConstructionTableMenu;
import io.github.midetia.blueprint.projection.FabricProjectionReplacementService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class FabricConstructionTableDetailService {
    /**
     * An entry is written on every sync, even when nothing was sent, and is removed only by clear.
     */
    private static final Map<ConstructionTableMenu, FabricMasterTableDetailPayload> LAST_SENT =
            new HashMap<>();
    /**
     * A single counter shared by every END_SERVER_TICK callback, increased once per tick before
     * the modulo check.
     */
    private static int ticks;

    private FabricConstructionTableDetailService() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Only refresh open table menus every tenth server tick.
            if (++ticks % 10 != 0) {
                return;
            }
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.containerMenu instanceof ConstructionTableMenu menu) {
                    sync(player, menu, false);
                }
            }
        });
    }

    public static void sync(ServerPlayer player, ConstructionTableMenu menu, boolean force) {
        FabricMasterTableDetailPayload detail = detailFor(player, menu);
        // A menu with no stored entry gives null from get, and equals(null) is false, so the first
        // sync for a menu always sends.
        if (force || !detail.equals(LAST_SENT.get(menu))) {
            FabricProjectionNetworking.send(player, detail);
        }
        // The payload is stored even when it was not sent, so the next comparison is against the
        // latest computed detail.
        LAST_SENT.put(menu, detail);
    }

    public static void clear(ConstructionTableMenu menu) {
        LAST_SENT.remove(menu);
    }

    private static FabricMasterTableDetailPayload detailFor(
            ServerPlayer player, ConstructionTableMenu menu
    ) {
        Optional<BuildingChestBlockEntity> chest = menu.table();
        // With no chest, an unbound chest or a level that is not a ServerLevel, an empty payload
        // is returned at the chest position, or at BlockPos.ZERO when there is no chest.
        if (
                chest.isEmpty() || chest.get().binding().isEmpty()
                        || !(player.level() instanceof ServerLevel level)
        ) {
            return FabricMasterTableDetailPayload.empty(chest.map(BlockEntity::getBlockPos)
                    .orElse(BlockPos.ZERO));
        }
        BuildingChestBlockEntity.Binding binding = chest.get().binding().orElseThrow();
        MinecraftServer server = level.getServer();
        // Takes the first active projection in the player's dimension whose blueprint id, anchor
        // and transform all equal the binding, or null when none matches.
        ProjectionInstance instance = ProjectionStore.get(server).active()
                .stream()
                .filter(value -> value.dimensionId().equals(level.dimension().identifier()))
                .filter(
                        value -> value.blueprintId().equals(binding.blueprintId())
                                && value.anchor().equals(binding.anchor())
                                && value.transform().equals(binding.transform())
                )
                .findFirst()
                .orElse(null);
        Optional<BlueprintStructure> structure = BlueprintDataStore.get(server)
                .find(binding.blueprintId());
        Optional<BlueprintMetadata> metadata = BlueprintStore.get(server)
                .find(binding.blueprintId());
        // If any of the three lookups fails, the empty payload still carries the chest's real
        // position.
        if (instance == null || structure.isEmpty() || metadata.isEmpty()) {
            return FabricMasterTableDetailPayload.empty(chest.get().getBlockPos());
        }

        boolean truncated = false;
        Map<Item, Integer> available = containerCounts(chest.get().menuContainer());
        // Each blueprint state is passed through the projection's replacement mapping before the
        // remaining materials are counted.
        Map<Item, Integer> required = BlueprintBuildPlan.remainingMaterials(
                structure.get(),
                level,
                instance.anchor(),
                instance.transform(),
                state -> FabricProjectionReplacementService.effectiveState(instance, state)
        );
        List<FabricMasterTableDetailPayload.MaterialEntry> materials = new ArrayList<>();
        for (Map.Entry<Item, Integer> entry : required.entrySet()) {
            // AIR entries are skipped before the cap check, so they never count toward the 1024
            // limit.
            if (entry.getKey() == Items.AIR) {
                continue;
            }
            // The cap applies before sorting, so which entries survive depends on the map's
            // iteration order, not on alphabetical order.
            if (materials.size() >= 1024) {
                truncated = true;
                break;
            }
            materials.add(new FabricMasterTableDetailPayload.MaterialEntry(
                    BuiltInRegistries.ITEM.getKey(entry.getKey()),
                    entry.getValue(),
                    player.gameMode.isCreative()
                            ? -1
                            : ConstructionMaterials.compatibleCount(available, entry.getKey())
            ));
        }
        // Sorted by the item id string, so "minecraft:dirt" comes before "minecraft:stone".
        materials.sort(Comparator.comparing(value -> value.item().toString()));

        List<FabricMasterTableDetailPayload.SnapshotBlock> blocks = new ArrayList<>();
        for (BlueprintBlock block : structure.get().blocks()) {
            if (block.state().isAir()) {
                continue;
            }
            // Only non-air blocks count toward the 8192 cap.
            if (blocks.size() >= 8192) {
                truncated = true;
                break;
            }
            BlockPos local = block.relativePosition();
            // The relative x, y and z go into one packed value, and the state is sent as its
            // numeric block-state id.
            blocks.add(new FabricMasterTableDetailPayload.SnapshotBlock(
                    FabricMasterTableDetailPayload.SnapshotBlock.pack(
                            local.getX(), local.getY(), local.getZ()
                    ),
                    Block.getId(block.state())
            ));
        }

        List<FabricMasterTableDetailPayload.SnapshotEntity> entities = new ArrayList<>();
        for (BlueprintEntity entity : structure.get().entities()) {
            // Entities whose material is AIR are not added and so do not use up the 128 limit.
            if (entities.size() >= 128) {
                truncated = true;
                break;
            }
            Item item = BlueprintBuildPlan.entityMaterial(entity);
            if (item != Items.AIR) {
                // Entity coordinates are narrowed from double to float for the payload.
                entities.add(new FabricMasterTableDetailPayload.SnapshotEntity(
                        BuiltInRegistries.ITEM.getKey(item),
                        (float) entity.x(),
                        (float) entity.y(),
                        (float) entity.z()
                ));
            }
        }

        WorkspaceSize size = structure.get().size();
        return new FabricMasterTableDetailPayload(
                chest.get().getBlockPos(),
                true,
                instance.projectionId(),
                metadata.get().name(),
                size.width(),
                size.height(),
                size.length(),
                materials,
                blocks,
                entities,
                truncated
        );
    }

    /**
     * Counts are summed per item across slots, so slots holding 64 and 10 stone give stone → 74,
     * and empty slots are ignored.
     */
    private static Map<Item, Integer> containerCounts(Container container) {
        Map<Item, Integer> counts = new HashMap<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) {
                counts.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
        return counts;
    }
}
