/*
 * Holds, in static fields shared by all callers, the client's view of the workbench: the selected
 * blueprint slot and the detail the server last sent for it. receiveDetail replaces all detail
 * from a detail payload, or resets everything through clearDetail when the payload reports no
 * selection. receiveMaterials replaces only the material lines. Payload ids are resolved through
 * the registries into lists built with List.copyOf, so readers get unmodifiable snapshots that a
 * later payload swaps out rather than edits. State persists until cleared or replaced.
 */
package io.github.midetia.blueprint.client.workbench;

import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchMaterialRefreshPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class WorkbenchClientState {
    public static final int CONTENT_WIDTH = 220;
    public static final int CONTENT_HEIGHT = 156;

    /**
     * One material row: the item shown as an icon, and its required and available counts.
     */
    public record MaterialLine(ItemStack icon, int required, int available) {
    }

    /**
     * One non-air block of the snapshot at its integer offset, with its resolved state.
     */
    public record SnapshotBlockView(int x, int y, int z, BlockState state) {
    }

    /**
     * One snapshot entity at a fractional position, drawn as an item icon.
     */
    public record SnapshotEntityView(float x, float y, float z, ItemStack icon) {
    }

    /**
     * -1 means no slot is selected; hasSelection tests for >= 0.
     */
    private static int selectedSlot = -1;
    private static boolean detailLoaded;
    private static String blueprintName = "";
    private static List<MaterialLine> materials = List.of();
    private static List<SnapshotBlockView> snapshotBlocks = List.of();
    private static List<SnapshotEntityView> snapshotEntities = List.of();
    /**
     * The structure dimensions default to 1 and are clamped to at least 1 when received.
     */
    private static int structureWidth = 1;
    private static int structureHeight = 1;
    private static int structureLength = 1;
    private static boolean truncated;

    private WorkbenchClientState() {
    }

    public static int selectedSlot() {
        return selectedSlot;
    }

    /**
     * Only the slot changes; the loaded detail stays until a payload or clearDetail replaces it.
     */
    public static void selectSlot(int slot) {
        selectedSlot = slot;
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
        // Clearing also drops the selected slot back to -1, not just the loaded detail.
        selectedSlot = -1;
        detailLoaded = false;
        blueprintName = "";
        materials = List.of();
        snapshotBlocks = List.of();
        snapshotEntities = List.of();
        structureWidth = 1;
        structureHeight = 1;
        structureLength = 1;
        truncated = false;
    }

    public static void receiveDetail(WorkbenchBlueprintDetailPayload payload) {
        // A header without a selection resets all state, including the selected slot.
        if (!payload.header().hasSelection()) {
            clearDetail();
            return;
        }
        detailLoaded = true;
        blueprintName = payload.header().name();
        // A header width of 0 is stored as 1.
        structureWidth = Math.max(1, payload.header().width());
        structureHeight = Math.max(1, payload.header().height());
        structureLength = Math.max(1, payload.header().length());
        truncated = payload.truncated();
        materials = resolveMaterials(payload.materials());
        snapshotBlocks = resolveBlocks(payload.blocks());
        snapshotEntities = resolveEntities(payload.entities());
    }

    public static void receiveMaterials(WorkbenchMaterialRefreshPayload payload) {
        // Only the material list is refreshed; the name, dimensions and snapshot are kept. The
        // entries share the detail payload's MaterialEntry type.
        materials = resolveMaterials(payload.materials());
    }

    private static List<MaterialLine> resolveMaterials(List<WorkbenchBlueprintDetailPayload.MaterialEntry> entries) {
        List<MaterialLine> lines = new ArrayList<>();
        for (WorkbenchBlueprintDetailPayload.MaterialEntry entry : entries) {
            // Each entry's item id is looked up and wrapped in a stack. Unlike entities, entries
            // are not filtered.
            Item item = BuiltInRegistries.ITEM.getValue(entry.item());
            lines.add(new MaterialLine(new ItemStack(item), entry.required(), entry.available()));
        }
        return List.copyOf(lines);
    }

    private static List<SnapshotBlockView> resolveBlocks(List<WorkbenchBlueprintDetailPayload.SnapshotBlock> blocks) {
        List<SnapshotBlockView> views = new ArrayList<>(blocks.size());
        for (WorkbenchBlueprintDetailPayload.SnapshotBlock block : blocks) {
            // The numeric state id is turned into a BlockState. Air is dropped, so the list holds
            // only blocks to draw.
            var state = Block.stateById(block.stateId());
            if (!state.isAir()) {
                views.add(new SnapshotBlockView(block.x(), block.y(), block.z(), state));
            }
        }
        return List.copyOf(views);
    }

    private static List<SnapshotEntityView> resolveEntities(List<WorkbenchBlueprintDetailPayload.SnapshotEntity> entities) {
        List<SnapshotEntityView> views = new ArrayList<>(entities.size());
        for (WorkbenchBlueprintDetailPayload.SnapshotEntity entity : entities) {
            Item item = BuiltInRegistries.ITEM.getValue(entity.item());
            // Entries whose item lookup returns null are skipped.
            if (item != null) {
                views.add(new SnapshotEntityView(entity.x(), entity.y(), entity.z(), new ItemStack(item)));
            }
        }
        return List.copyOf(views);
    }
}
