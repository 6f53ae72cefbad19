/*
 * Builds the workbench's view of the blueprint selected in a BlueprintWorkbenchMenu. detail
 * combines the stored metadata and structure into a full detail payload. materials rebuilds only
 * the material list, so counts can be refreshed without resending the snapshot. Both fall back to
 * empty payloads when nothing is selected or the data is gone. Availability counts what
 * MaterialSourceService collects for the player and the chests linked to the workbench position,
 * plus the stack carried in the menu.
 */
package io.github.midetia.blueprint.network.workbench;

import io.github.midetia.blueprint.construction.BlueprintBuildPlan;
import io.github.midetia.blueprint.construction.ConstructionMaterials;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintEntity;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.materials.MaterialSourceService;
import io.github.midetia.blueprint.menu.BlueprintWorkbenchMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public final class WorkbenchDetailService {

    /**
     * Cap on blocks in one snapshot; once it is reached, detail sets the truncated flag.
     */
    public static final int MAX_SNAPSHOT_BLOCKS = 8192;

    private WorkbenchDetailService() {
    }

    /**
     * Returns the empty payload unless a blueprint is selected and both its metadata and its
     * structure exist.
     */
    public static WorkbenchBlueprintDetailPayload detail(ServerPlayer player, BlueprintWorkbenchMenu menu) {
        Optional<UUID> blueprintId = menu.selectedBlueprintId();
        if (blueprintId.isEmpty()) {
            return WorkbenchBlueprintDetailPayload.empty();
        }
        MinecraftServer server = player.level().getServer();
        Optional<BlueprintMetadata> metadata = BlueprintStore.get(server).find(blueprintId.get());
        Optional<BlueprintStructure> structure = BlueprintDataStore.get(server).find(blueprintId.get());
        if (metadata.isEmpty() || structure.isEmpty()) {
            return WorkbenchBlueprintDetailPayload.empty();
        }
        List<WorkbenchBlueprintDetailPayload.MaterialEntry> materials = materialEntries(player, menu, structure.get());
        List<WorkbenchBlueprintDetailPayload.SnapshotBlock> blocks = new ArrayList<>();
        boolean truncated = false;
        for (BlueprintBlock block : structure.get().blocks()) {
            // The cap is checked before air is skipped, so truncated becomes true whenever any
            // further block, air included, remains after 8192 entries.
            if (blocks.size() >= MAX_SNAPSHOT_BLOCKS) {
                truncated = true;
                break;
            }
            // Air is left out, so the snapshot lists only placed blocks.
            if (block.state().isAir()) {
                continue;
            }
            BlockPos pos = block.relativePosition();
            // Relative positions are packed into 7-bit fields, so they are expected to lie in
            // 0..127. The state is sent as its numeric id.
            blocks.add(new WorkbenchBlueprintDetailPayload.SnapshotBlock(
                    WorkbenchBlueprintDetailPayload.SnapshotBlock.pack(pos.getX(), pos.getY(), pos.getZ()),
                    Block.getId(block.state())));
        }
        WorkspaceSize size = structure.get().size();
        return new WorkbenchBlueprintDetailPayload(
                new WorkbenchBlueprintDetailPayload.Header(true, metadata.get().name(), size.width(), size.height(), size.length()),
                materials,
                blocks,
                snapshotEntities(structure.get()),
                truncated);
    }

    /**
     * Uses the same selection and structure lookup as detail, but without metadata, and returns
     * only the recomputed material list. The list is empty if nothing is selected or the structure
     * is missing.
     */
    public static WorkbenchMaterialRefreshPayload materials(ServerPlayer player, BlueprintWorkbenchMenu menu) {
        Optional<UUID> blueprintId = menu.selectedBlueprintId();
        if (blueprintId.isEmpty()) {
            return new WorkbenchMaterialRefreshPayload(List.of());
        }
        Optional<BlueprintStructure> structure = BlueprintDataStore.get(player.level().getServer()).find(blueprintId.get());
        return structure.map(value -> new WorkbenchMaterialRefreshPayload(materialEntries(player, menu, value)))
                .orElseGet(() -> new WorkbenchMaterialRefreshPayload(List.of()));
    }

    private static List<WorkbenchBlueprintDetailPayload.MaterialEntry> materialEntries(
            ServerPlayer player,
            BlueprintWorkbenchMenu menu,
            BlueprintStructure structure) {
        // One entry is produced per required item, in this map's iteration order.
        Map<Item, Integer> required = BlueprintBuildPlan.totalMaterials(structure);
        // Without a known workbench position, the player's own position is used to find linked
        // chests.
        BlockPos workbenchPos = menu.workbenchPos().orElse(player.blockPosition());
        Map<Item, Integer> available = MaterialSourceService.collectAvailableMaterials(
                player,
                MaterialSourceService.scanLinkedChests(player.level(), workbenchPos));
        // The stack on the menu cursor counts as available, so items held in the menu are not
        // missed. merge requires the map from collectAvailableMaterials to be mutable.
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) {
            available.merge(carried.getItem(), carried.getCount(), Integer::sum);
        }
        List<WorkbenchBlueprintDetailPayload.MaterialEntry> entries = new ArrayList<>();
        for (Map.Entry<Item, Integer> entry : required.entrySet()) {
            // Available counts go through compatibleCount rather than a direct lookup of the
            // required item.
            entries.add(new WorkbenchBlueprintDetailPayload.MaterialEntry(
                    BuiltInRegistries.ITEM.getKey(entry.getKey()),
                    entry.getValue(),
                    ConstructionMaterials.compatibleCount(available, entry.getKey())));
        }
        return entries;
    }

    /**
     * Turns each entity into a marker using its build material. Entities whose material is AIR are
     * left out, coordinates are narrowed to float, and the returned list is unmodifiable.
     */
    public static List<WorkbenchBlueprintDetailPayload.SnapshotEntity> snapshotEntities(BlueprintStructure structure) {
        List<WorkbenchBlueprintDetailPayload.SnapshotEntity> entities = new ArrayList<>();
        for (BlueprintEntity entity : structure.entities()) {
            Item item = BlueprintBuildPlan.entityMaterial(entity);
            if (item != Items.AIR) {
                entities.add(new WorkbenchBlueprintDetailPayload.SnapshotEntity(
                        BuiltInRegistries.ITEM.getKey(item), (float) entity.x(), (float) entity.y(), (float) entity.z()));
            }
        }
        return List.copyOf(entities);
    }
}
