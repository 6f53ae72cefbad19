/*
 * Builds the payloads that describe the selected blueprint to a workbench client: a header,
 * required versus available materials, a block snapshot and an entity snapshot. detail() gives the
 * full payload, materials() gives only the material counts, and refreshOpenViewers() pushes a
 * fresh detail to every player whose workbench has a given blueprint selected. If nothing is
 * selected, or either store lacks the id, the empty payload is returned.
 */
package io.github.midetia.blueprint.fabric.workbench;

import io.github.midetia.blueprint.construction.BlueprintBuildPlan;
import io.github.midetia.blueprint.construction.ConstructionMaterials;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.fabric.network.FabricWorkbenchNetworking;
import io.github.midetia.blueprint.materials.MaterialSourceService;
import io.github.midetia.blueprint.menu.BlueprintWorkbenchMenu;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchMaterialRefreshPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public final class FabricWorkbenchDetailService {
    /**
     * Most non-air blocks sent in one snapshot; further blocks are left out and the payload is
     * flagged as truncated.
     */
    public static final int MAX_SNAPSHOT_BLOCKS = 8192;

    private FabricWorkbenchDetailService() {
    }

    public static WorkbenchBlueprintDetailPayload detail(ServerPlayer player, BlueprintWorkbenchMenu menu) {
        Optional<UUID> blueprintId = menu.selectedBlueprintId();
        if (blueprintId.isEmpty()) {
            return WorkbenchBlueprintDetailPayload.empty();
        }
        var metadata = BlueprintStore.get(player.level().getServer()).find(blueprintId.get());
        var structure = BlueprintDataStore.get(player.level().getServer()).find(blueprintId.get());
        if (metadata.isEmpty() || structure.isEmpty()) {
            return WorkbenchBlueprintDetailPayload.empty();
        }
        List<WorkbenchBlueprintDetailPayload.SnapshotBlock> blocks = new ArrayList<>();
        boolean truncated = false;
        // Air is skipped before the cap is tested, and truncated is set only when another non-air
        // block remains after the cap is reached. So a structure with exactly 8192 non-air blocks
        // is not truncated.
        for (var block : structure.get().blocks()) {
            if (block.state().isAir()) {
                continue;
            }
            if (blocks.size() == MAX_SNAPSHOT_BLOCKS) {
                truncated = true;
                break;
            }
            BlockPos pos = block.relativePosition();
            // Each block is sent as its packed relative position plus the numeric id of its block
            // state.
            blocks.add(new WorkbenchBlueprintDetailPayload.SnapshotBlock(
                    WorkbenchBlueprintDetailPayload.SnapshotBlock.pack(pos.getX(), pos.getY(), pos.getZ()),
                    Block.getId(block.state())));
        }
        var size = structure.get().size();
        return new WorkbenchBlueprintDetailPayload(
                new WorkbenchBlueprintDetailPayload.Header(true, menu.selectedSlot(), blueprintId.get(),
                        metadata.get().name(), size.width(), size.height(), size.length()),
                materialEntries(player, menu, structure.get()),
                blocks,
                snapshotEntities(structure.get()),
                truncated);
    }

    /**
     * Needs only the structure, not the metadata. With no selection or no stored structure, it
     * returns a payload with slot -1 and an empty material list.
     */
    public static WorkbenchMaterialRefreshPayload materials(ServerPlayer player, BlueprintWorkbenchMenu menu) {
        return menu.selectedBlueprintId()
                .flatMap(id -> BlueprintDataStore.get(player.level().getServer()).find(id))
                .map(structure -> new WorkbenchMaterialRefreshPayload(menu.selectedSlot(),
                        menu.selectedBlueprintId().orElseThrow(), materialEntries(player, menu, structure)))
                .orElseGet(() -> new WorkbenchMaterialRefreshPayload(-1, new UUID(0L, 0L), List.of()));
    }

    public static void refreshOpenViewers(MinecraftServer server, UUID blueprintId) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Only players whose current menu is a workbench with this blueprint selected are
            // refreshed; no other players receive a payload.
            if (player.containerMenu instanceof BlueprintWorkbenchMenu menu
                    && menu.selectedBlueprintId().filter(blueprintId::equals).isPresent()) {
                FabricWorkbenchNetworking.send(player, detail(player, menu));
            }
        }
    }

    private static List<WorkbenchBlueprintDetailPayload.MaterialEntry> materialEntries(
            ServerPlayer player,
            BlueprintWorkbenchMenu menu,
            BlueprintStructure structure) {
        var required = BlueprintBuildPlan.totalMaterials(structure);
        // Linked chests are scanned around the workbench position, or around the player if the
        // menu has no position.
        BlockPos workbench = menu.workbenchPos().orElse(player.blockPosition());
        var available = MaterialSourceService.collectAvailableMaterials(player,
                MaterialSourceService.scanLinkedChests(player.level(), workbench));
        // The stack held on the cursor counts as available, so picking items up in the menu does
        // not make them vanish from the totals.
        if (!menu.getCarried().isEmpty()) {
            available.merge(menu.getCarried().getItem(), menu.getCarried().getCount(), Integer::sum);
        }
        List<WorkbenchBlueprintDetailPayload.MaterialEntry> result = new ArrayList<>();
        for (var entry : required.entrySet()) {
            // No more than 2048 material entries are sent; any further required items are left out
            // with no flag.
            if (result.size() == 2048) {
                break;
            }
            result.add(new WorkbenchBlueprintDetailPayload.MaterialEntry(
                    BuiltInRegistries.ITEM.getKey(entry.getKey()),
                    entry.getValue(),
                    ConstructionMaterials.compatibleCount(available, entry.getKey())));
        }
        return List.copyOf(result);
    }

    private static List<WorkbenchBlueprintDetailPayload.SnapshotEntity> snapshotEntities(
            BlueprintStructure structure) {
        List<WorkbenchBlueprintDetailPayload.SnapshotEntity> result = new ArrayList<>();
        for (var entity : structure.entities()) {
            // The cap counts only added entries; entities whose material is air are skipped and do
            // not use up any of the 512 places.
            if (result.size() == 512) {
                break;
            }
            var item = BlueprintBuildPlan.entityMaterial(entity);
            if (item != Items.AIR) {
                result.add(new WorkbenchBlueprintDetailPayload.SnapshotEntity(
                        BuiltInRegistries.ITEM.getKey(item),
                        (float) entity.x(), (float) entity.y(), (float) entity.z()));
            }
        }
        return List.copyOf(result);
    }
}
