/*
 * Server handlers for the actions a player triggers from an open blueprint workbench, plus
 * renaming. Each entry point first confirms that the player's current menu is a workbench that is
 * still valid, then works on the blueprint item in the chosen slot. Creating and copying a
 * blueprint follow the same order: allocate a workspace, create the metadata in BlueprintStore,
 * store the structure in BlueprintDataStore under the new id, then hand out an item that
 * references that id. After any change to the selection, the client receives either a fresh detail
 * payload or an empty one, so its view matches the menu.
 */
package io.github.midetia.blueprint.fabric.workbench;

import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.fabric.network.FabricWorkbenchNetworking;
import io.github.midetia.blueprint.fabric.transfer.FabricBlueprintTransferService;
import io.github.midetia.blueprint.fabric.workspace.FabricWorkspaceService;
import io.github.midetia.blueprint.menu.BlueprintWorkbenchMenu;
import io.github.midetia.blueprint.network.workbench.RenameBlueprintPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchActionPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class FabricBlueprintWorkbenchService {
    /**
     * Default name for blueprints made by create(); it is built from a char array rather than
     * written as a string literal.
     */
    public static final String NEW_BLUEPRINT_NAME =
            new String(new char[] {'\u65B0', '\u84DD', '\u56FE'});

    private FabricBlueprintWorkbenchService() {
    }

    /**
     * Slot arguments are checked inside each action; create ignores the slot.
     */
    public static void handleAction(ServerPlayer player, WorkbenchActionPayload payload) {
        if (!(player.containerMenu instanceof BlueprintWorkbenchMenu menu) || !menu.stillValid(player)) {
            return;
        }
        switch (payload.action()) {
            case SELECT -> select(player, menu, payload.slot());
            case CREATE -> create(player, menu);
            case DELETE -> delete(player, menu, payload.slot());
            case TAKE -> take(player, menu, payload.slot());
            case EDIT -> edit(player, menu, payload.slot());
            case EXPORT -> export(player, menu, payload.slot());
        }
    }

    public static void rename(ServerPlayer player, RenameBlueprintPayload payload) {
        if (!(player.containerMenu instanceof BlueprintWorkbenchMenu menu) || !menu.stillValid(player)) {
            return;
        }
        // The trimmed name must be 1 to 64 characters, the same limit copyName keeps.
        String name = payload.name().trim();
        if (name.isEmpty() || name.length() > 64) {
            return;
        }
        // Only the blueprint currently selected in this menu can be renamed; a payload naming any
        // other id is ignored.
        if (menu.selectedBlueprintId()
                .filter(payload.blueprintId()::equals)
                .isEmpty()) {
            return;
        }
        var server = player.level().getServer();
        // If the store does not rename anything, neither the items nor the client are touched.
        if (!BlueprintStore.get(server).rename(payload.blueprintId(), name)) {
            return;
        }
        // Items in the workbench slots that carry this id get the new name too; this loop does not
        // reach copies held elsewhere.
        for (int slot = 0; slot < BlueprintWorkbenchMenu.BLUEPRINT_SLOTS; slot++) {
            ItemStack stack = menu.blueprintContainer().getItem(slot);
            if (BlueprintItemFactory.blueprintId(stack).filter(payload.blueprintId()::equals).isPresent()) {
                BlueprintItemFactory.rename(stack, name);
            }
        }
        menu.blueprintContainer().setChanged();
        FabricWorkbenchNetworking.send(player, FabricWorkbenchDetailService.detail(player, menu));
    }

    private static void select(ServerPlayer player, BlueprintWorkbenchMenu menu, int slot) {
        if (!validSlot(slot)) {
            return;
        }
        // Choosing an empty slot, or one whose item has no blueprint id, clears the selection to
        // -1 and sends an empty detail.
        if (BlueprintItemFactory.blueprintId(menu.blueprintContainer().getItem(slot)).isEmpty()) {
            menu.selectSlot(-1);
            FabricWorkbenchNetworking.send(player, WorkbenchBlueprintDetailPayload.empty());
            return;
        }
        menu.selectSlot(slot);
        FabricWorkbenchNetworking.send(player, FabricWorkbenchDetailService.detail(player, menu));
    }

    private static void create(ServerPlayer player, BlueprintWorkbenchMenu menu) {
        var server = player.level().getServer();
        var workspace = WorkspaceSessionStore.get(server).allocate(WorkspaceSize.DEFAULT);
        var metadata = BlueprintStore.get(server).create(player.getUUID(), NEW_BLUEPRINT_NAME, workspace);
        // A new blueprint starts at the default size with an empty block list.
        BlueprintDataStore.get(server).put(new BlueprintStructure(metadata.id(), WorkspaceSize.DEFAULT, List.of()));
        insertOrGive(player, menu, BlueprintItemFactory.create(metadata.id(), metadata.name()));
    }

    private static void delete(ServerPlayer player, BlueprintWorkbenchMenu menu, int slot) {
        if (!validSlot(slot)) {
            return;
        }
        // Removing up to 64 takes the whole stack; an empty slot ends here. The stores are not
        // changed by this method, only the item.
        if (menu.blueprintContainer().removeItem(slot, 64).isEmpty()) {
            return;
        }
        menu.blueprintContainer().setChanged();
        // If the removed slot was selected, the selection is cleared so the client stops showing
        // details for a missing item.
        if (menu.selectedSlot() == slot) {
            menu.selectSlot(-1);
            FabricWorkbenchNetworking.send(player, WorkbenchBlueprintDetailPayload.empty());
        }
    }

    /**
     * Makes an independent copy with a new id, a new workspace and a suffixed name, and gives the
     * copy to the player; the original item stays in its slot.
     */
    private static void take(ServerPlayer player, BlueprintWorkbenchMenu menu, int slot) {
        if (!validSlot(slot)) {
            return;
        }
        Optional<UUID> id = BlueprintItemFactory.blueprintId(menu.blueprintContainer().getItem(slot));
        if (id.isEmpty()) {
            return;
        }
        var server = player.level().getServer();
        var sourceMetadata = BlueprintStore.get(server).find(id.get());
        var sourceStructure = BlueprintDataStore.get(server).find(id.get());
        if (sourceMetadata.isEmpty() || sourceStructure.isEmpty()) {
            return;
        }
        var copiedWorkspace = WorkspaceSessionStore.get(server).allocate(sourceMetadata.get().workspace().size());
        String copiedName = copyName(sourceMetadata.get().name());
        var copy = BlueprintStore.get(server).create(player.getUUID(), copiedName, copiedWorkspace);
        // The structure's minimum is kept at the same offset from its workspace origin. For
        // example, source origin (100,64,0) and minimum (102,64,3) give an offset of (2,0,3); a
        // copy with origin (500,64,0) gets a minimum of (502,64,3). A missing minimum counts as
        // the origin, so the offset is zero.
        BlockPos originalMinimum = sourceStructure.get().workspaceMinimum()
                .orElse(sourceMetadata.get().workspace().origin());
        BlockPos relativeMinimum = originalMinimum.subtract(sourceMetadata.get().workspace().origin());
        BlueprintDataStore.get(server).put(new BlueprintStructure(copy.id(), sourceStructure.get().size(),
                sourceStructure.get().blocks(), sourceStructure.get().entities(), sourceStructure.get().removals(),
                Optional.of(copiedWorkspace.origin().offset(
                        relativeMinimum.getX(), relativeMinimum.getY(), relativeMinimum.getZ()))));
        // The copy goes to the player's inventory, not to a workbench slot.
        giveOrDrop(player, BlueprintItemFactory.create(copy.id(), copy.name()));
    }

    private static void edit(ServerPlayer player, BlueprintWorkbenchMenu menu, int slot) {
        if (!validSlot(slot)) {
            return;
        }
        BlueprintItemFactory.blueprintId(menu.blueprintContainer().getItem(slot))
                .ifPresent(id -> FabricWorkspaceService.openBlueprint(player, id));
    }

    private static void export(ServerPlayer player, BlueprintWorkbenchMenu menu, int slot) {
        if (!validSlot(slot)) {
            return;
        }
        BlueprintItemFactory.blueprintId(menu.blueprintContainer().getItem(slot))
                .ifPresent(id -> FabricBlueprintTransferService.export(player, id));
    }

    /**
     * Uses the first empty workbench slot; if all are full, it falls back to the player's
     * inventory, and then to dropping the item.
     */
    private static void insertOrGive(ServerPlayer player, BlueprintWorkbenchMenu menu, ItemStack stack) {
        for (int slot = 0; slot < BlueprintWorkbenchMenu.BLUEPRINT_SLOTS; slot++) {
            if (menu.blueprintContainer().getItem(slot).isEmpty()) {
                menu.blueprintContainer().setItem(slot, stack);
                menu.blueprintContainer().setChanged();
                return;
            }
        }
        giveOrDrop(player, stack);
    }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    private static boolean validSlot(int slot) {
        return slot >= 0 && slot < BlueprintWorkbenchMenu.BLUEPRINT_SLOTS;
    }

    /**
     * The suffix is a space plus two characters, so the source name is cut to 61 characters and
     * the result never exceeds the 64-character rename limit.
     */
    private static String copyName(String sourceName) {
        String suffix = " \u526F\u672C";
        return sourceName.substring(0, Math.min(sourceName.length(), 64 - suffix.length())) + suffix;
    }
}
