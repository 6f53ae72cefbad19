/*
 * Checks that the saved stores persist. One server built over a temporary world directory fills
 * BlueprintStore, BlueprintDataStore, WorkspaceSessionStore and ProjectionStore and is then
 * stopped. A second server over the same directory must read each record back. The workspace
 * allocator is checked too, since the next area handed out must continue after the saved one.
 */
package io.github.midetia.blueprint.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintMetadata;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.InventorySnapshot;
import io.github.midetia.blueprint.data.blueprint.ReturnLocation;
import io.github.midetia.blueprint.data.blueprint.SelectionCorner;
import io.github.midetia.blueprint.data.blueprint.WorkspaceArea;
import io.github.midetia.blueprint.data.blueprint.WorkspaceEdit;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSelection;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSession;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionMirror;
import io.github.midetia.blueprint.data.projection.ProjectionRotation;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedStoresTest {
    @Test
    void everyStoreReadsBackWhatItSaved(@TempDir Path world) {
        // The server is built directly on the temp directory with the built-in registries, and the
        // second server reuses that directory.
        MinecraftServer first = new MinecraftServer(world, RegistryAccess.BUILT_IN);
        UUID player = UUID.randomUUID();
        WorkspaceSessionStore sessions = WorkspaceSessionStore.get(first);
        // The allocated area supplies the blueprint's metadata as well as the structure's size and
        // workspace minimum.
        WorkspaceArea area = sessions.allocate(new WorkspaceSize(4, 5, 2));
        BlueprintMetadata metadata = BlueprintStore.get(first).create(player, "Tower", area);
        BlueprintStructure structure = new BlueprintStructure(metadata.id(), area.size(),
                List.of(new BlueprintBlock(new BlockPos(1, 1, 2), Blocks.OAK_STAIRS.defaultBlockState())),
                Optional.of(area.origin()));
        BlueprintDataStore.get(first).put(structure);
        // The inventory has no owning player; it only feeds InventorySnapshot.capture with one
        // stack of two paintings in slot 3.
        Inventory inventory = new Inventory(null);
        inventory.setItem(3, new ItemStack(Items.PAINTING, 2));
        WorkspaceSession session = new WorkspaceSession(player, Optional.of(metadata.id()), area,
                WorkspaceSelection.EMPTY.with(SelectionCorner.FIRST, area.origin()),
                new ReturnLocation(Level.OVERWORLD, new Vec3(1.5, 70, -3.5), 90F, 10F, GameType.SURVIVAL),
                InventorySnapshot.capture(inventory),
                List.of(new WorkspaceEdit(area.origin().above(), Blocks.STONE.defaultBlockState())));
        sessions.put(session);
        // The projection sets a rotation, a mirror, a material replacement and a built-minecart
        // record, so each of these non-default fields goes through the save as well.
        ProjectionInstance projection = new ProjectionInstance(UUID.randomUUID(), metadata.id(), player,
                Identifier.parse("minecraft:overworld"), new BlockPos(10, 64, -10),
                new ProjectionTransform(ProjectionRotation.CLOCKWISE_90, ProjectionMirror.FRONT_BACK), Optional.empty(),
                Map.of(Identifier.parse("minecraft:stone"), Blocks.DIRT.defaultBlockState()))
                .withBuiltMinecart("0:minecraft:minecart:a:40:-a", UUID.randomUUID());
        ProjectionStore.get(first).put(projection);
        // The first server is stopped before the second opens the directory, so the reads below
        // see what the first one saved.
        first.stop();

        MinecraftServer second = new MinecraftServer(world, RegistryAccess.BUILT_IN);
        assertEquals(Optional.of(metadata), BlueprintStore.get(second).find(metadata.id()));
        assertEquals(Optional.of(structure), BlueprintDataStore.get(second).find(metadata.id()));
        WorkspaceSession loaded = WorkspaceSessionStore.get(second).find(player).orElseThrow();
        assertEquals(session.selection(), loaded.selection());
        assertEquals(session.returnLocation(), loaded.returnLocation());
        assertEquals(session.edits(), loaded.edits());
        // The snapshot entry is checked by slot, item and count, since ItemStack has no
        // value-based equals.
        InventorySnapshot.Entry item = loaded.inventorySnapshot().entries().get(0);
        assertEquals(3, item.slot());
        assertEquals(Items.PAINTING, item.stack().getItem());
        assertEquals(2, item.stack().getCount());
        // After reload the next allocation starts 1024 blocks east of the first area, so the
        // allocator's position was saved too.
        assertEquals(area.origin().getX() + 1024, WorkspaceSessionStore.get(second).allocate(WorkspaceSize.DEFAULT).origin().getX());
        // The projection, minecart record included, must come back equal and be the only active
        // one.
        assertEquals(List.of(projection), List.copyOf(ProjectionStore.get(second).active()));
    }
}
