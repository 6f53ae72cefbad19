/*
 * Holds the workbench's client-side view of one selected blueprint: its name, bounding size,
 * material counts, and a snapshot of blocks and item-icon entities. selectSlot records the pick,
 * and receiveDetail accepts a detail payload only if its slot and id still match that pick. Later
 * material refresh payloads replace just the material list, once detail is loaded. Registry ids
 * are resolved here into block states and item stacks, so readers get immutable lists of
 * ready-made values. All state is static, and clearDetail resets it.
 */
package io.github.midetia.blueprint.fabric.client;

import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchMaterialRefreshPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class FabricWorkbenchClientState {
    public static final int CONTENT_WIDTH = 220;
    public static final int CONTENT_HEIGHT = 156;

    public record MaterialLine(ItemStack icon, int required, int available) {
    }

    public record SnapshotBlockView(int x, int y, int z, BlockState state) {
    }

    public record SnapshotEntityView(float x, float y, float z, ItemStack icon) {
    }

    /**
     * -1 means nothing is selected; hasSelection tests for slot >= 0.
     */
    private static int selectedSlot = -1;
    /**
     * The id the selection expects. When it is null, receiveDetail accepts any id for the matching
     * slot and adopts it.
     */
    private static UUID selectedBlueprintId;
    private static boolean detailLoaded;
    private static String blueprintName = "";
    private static List<MaterialLine> materials = List.of();
    private static List<SnapshotBlockView> snapshotBlocks = List.of();
    private static List<SnapshotEntityView> snapshotEntities = List.of();
    private static int structureWidth = 1;
    private static int structureHeight = 1;
    private static int structureLength = 1;
    private static boolean truncated;

    private FabricWorkbenchClientState() {
    }

    public static int selectedSlot() {
        return selectedSlot;
    }

    /**
     * Drops the loaded detail so old materials and snapshot vanish until the matching reply
     * arrives. The name, dimensions and truncated flag keep their previous values.
     */
    public static void selectSlot(int slot, UUID expectedId) {
        selectedSlot = slot;
        selectedBlueprintId = expectedId;
        detailLoaded = false;
        materials = List.of();
        snapshotBlocks = List.of();
        snapshotEntities = List.of();
    }

    public static boolean hasSelection() {
        return selectedSlot >= 0;
    }

    public static boolean detailLoaded() {
        return detailLoaded;
    }

    public static String blueprintName() {
        return blueprintName;
    }

    public static List<MaterialLine> materials() {
        return materials;
    }

    public static List<SnapshotBlockView> snapshotBlocks() {
        return snapshotBlocks;
    }

    public static List<SnapshotEntityView> snapshotEntities() {
        return snapshotEntities;
    }

    public static int structureWidth() {
        return structureWidth;
    }

    public static int structureHeight() {
        return structureHeight;
    }

    public static int structureLength() {
        return structureLength;
    }

    public static boolean truncated() {
        return truncated;
    }

    public static void clearDetail() {
        selectedSlot = -1;
        selectedBlueprintId = null;
        detailLoaded = false;
        blueprintName = "";
        materials = List.of();
        snapshotBlocks = List.of();
        snapshotEntities = List.of();
        structureLength = 1;
        structureHeight = 1;
        structureWidth = 1;
        truncated = false;
    }

    public static void receiveDetail(WorkbenchBlueprintDetailPayload payload) {
        // A header with no selection clears all state, including the selected slot.
        if (!payload.header().hasSelection()) {
            clearDetail();
            return;
        }
        // Drops stale replies. For example, with slot 3 and id A selected, a payload for slot 2,
        // or for slot 3 with id B, is ignored. If no id is expected, only the slot has to match.
        if (payload.header().slot() != selectedSlot
                || selectedBlueprintId != null && !selectedBlueprintId.equals(payload.header().blueprintId())) {
            return;
        }

        selectedBlueprintId = payload.header().blueprintId();
        detailLoaded = true;
        blueprintName = payload.header().name();
        // Dimensions are clamped to at least 1, so a header width of 0 is stored as 1.
        structureWidth = Math.max(1, payload.header().width());
        structureHeight = Math.max(1, payload.header().height());
        structureLength = Math.max(1, payload.header().length());
        truncated = payload.truncated();
        materials = resolveMaterials(payload.materials());

        List<SnapshotBlockView> blocks = new ArrayList<>(payload.blocks().size());
        for (WorkbenchBlueprintDetailPayload.SnapshotBlock entry : payload.blocks()) {
            BlockState state = Block.stateById(entry.stateId());
            // Air states are left out of the snapshot block list.
            if (!state.isAir()) {
                blocks.add(new SnapshotBlockView(entry.x(), entry.y(), entry.z(), state));
            }
        }
        snapshotBlocks = List.copyOf(blocks);

        List<SnapshotEntityView> entities = new ArrayList<>(payload.entities().size());
        for (WorkbenchBlueprintDetailPayload.SnapshotEntity entry : payload.entities()) {
            Item item = BuiltInRegistries.ITEM.getValue(entry.item());
            // Entity entries whose item id resolves to null are skipped instead of getting an
            // empty icon.
            if (item != null) {
                entities.add(new SnapshotEntityView(entry.x(), entry.y(), entry.z(), new ItemStack(item)));
            }
        }
        snapshotEntities = List.copyOf(entities);
    }

    public static void receiveMaterials(WorkbenchMaterialRefreshPayload payload) {
        // A refresh is ignored until detail is loaded and its slot and id match the selection.
        // When the expected id is null, the equals test is false, so the refresh is ignored as
        // well.
        if (!detailLoaded || payload.slot() != selectedSlot
                || !payload.blueprintId().equals(selectedBlueprintId)) {
            return;
        }
        materials = resolveMaterials(payload.materials());
    }

    /**
     * Turns material entries into item-stack lines in input order, skipping ids that resolve to
     * null, and returns an unmodifiable copy.
     */
    private static List<MaterialLine> resolveMaterials(List<WorkbenchBlueprintDetailPayload.MaterialEntry> entries) {
        List<MaterialLine> result = new ArrayList<>(entries.size());
        for (WorkbenchBlueprintDetailPayload.MaterialEntry entry : entries) {
            Item item = BuiltInRegistries.ITEM.getValue(entry.item());
            if (item != null) {
                result.add(new MaterialLine(new ItemStack(item), entry.required(), entry.available()));
            }
        }
        return List.copyOf(result);
    }
}
