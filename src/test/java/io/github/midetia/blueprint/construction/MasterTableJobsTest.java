/*
 * Drives the master construction table end to end on the running host. Each test places a table at
 * its own x (4500, 4700, 4800, 4900, all at y 100 and z 0), joins a fake player beside it, and
 * then acts through menu clicks and payloads sent as if from the client. Outcomes are read back
 * from the stores, the world blocks and what the player was sent: `last` takes the newest payload
 * of a type and `said` gives the chat text. Server ticks run wherever the table's list or job has
 * to catch up, and every test makes its players leave at the end.
 */
package io.github.midetia.blueprint.construction;

import static org.junit.jupiter.api.Assertions.*;

import io.github.midetia.blueprint.RunningHost;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.block.entity.MasterConstructionTableBlockEntity;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.*;
import io.github.midetia.blueprint.data.projection.*;
import io.github.midetia.blueprint.example.BlueprintHost;
import io.github.midetia.blueprint.menu.MasterConstructionTableMenu;
import io.github.midetia.blueprint.network.construction.*;
import io.github.midetia.blueprint.network.construction.MasterTableActionPayload.Action;
import io.github.midetia.blueprint.network.RenameBlueprintPayload;
import io.github.midetia.blueprint.network.workbench.WorkbenchBlueprintDetailPayload;
import io.github.midetia.blueprint.projection.ProjectionService;

import java.util.*;

import net.minecraft.core.*;
import net.minecraft.server.level.*;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.*;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.*;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class MasterTableJobsTest {
    /**
     * Every helper reaches the server through this host, and every block and player goes into the
     * overworld held in level.
     */
    private final BlueprintHost host = RunningHost.get();
    private final ServerLevel level = host.server.overworld();

    @Test
    void theTableListsSelectsCancelsAndBuildsItsProjectionsAndSetsItsRegion() {
        BlockPos table = table(4500);
        ServerPlayer player = player("T4MasterBuilder", table);
        // Each projection is two stone along x from its anchor. Pillar at table + (2, 0, 3)
        // therefore covers table + (2, 0, 3) and table + (3, 0, 3); the second is the stone
        // checked after the quick build.
        UUID gate = project(player, "Gate", table.offset(-4, 0, 3), table);
        project(player, "Pillar", table.offset(2, 0, 3), table);
        MasterConstructionTableMenu menu = open(player, table);
        // The ticks let the table send a MasterTableProjectionsPayload for names to read, listing
        // Gate before Pillar.
        tick(10);
        assertEquals(List.of("Gate", "Pillar"), names(player));
        UUID gateBlueprint = ProjectionStore.get(host.server).find(gate).orElseThrow().blueprintId();
        // No tick follows the rename, because the assert right after expects the renamed list to
        // have been pushed already.
        NetworkRegistry.sendToServer(player, new RenameBlueprintPayload(gateBlueprint, "Arch"));
        assertEquals(List.of("Arch", "Pillar"), names(player));
        // Slot 0 is the first list entry, now named Arch. Once it is canceled, slot 0 means Pillar
        // for the SELECT below.
        send(player, Action.CANCEL_PROJECTION, 0);
        assertTrue(said(player).contains("Projection canceled."));
        assertTrue(ProjectionStore.get(host.server).find(gate).isEmpty());
        assertEquals(List.of("Pillar"), names(player));

        send(player, Action.SELECT, 0);
        assertEquals("Pillar", last(player, WorkbenchBlueprintDetailPayload.class).header().name());
        // The table clamps the requested radii: x 2 is raised to 4, y 600 is cut to 512, and z 20
        // is kept.
        NetworkRegistry.sendToServer(player, new MasterTableRegionPayload(2, 600, 20));
        MasterConstructionTableBlockEntity entity = menu.table().orElseThrow();
        assertEquals(List.of(4, 512, 20), List.of(entity.radiusX(), entity.radiusY(), entity.radiusZ()));

        player.getInventory().setItem(0, new ItemStack(Items.STONE, 2));
        // Two stone match the two blocks Pillar needs, so the quick build can place both and leave
        // the materials empty, as entity.isEmpty later checks.
        menu.clicked(54 + 108 + 27, 0, ClickType.QUICK_MOVE, player); // hotbar slot 0 into the materials
        send(player, Action.QUICK_BUILD, 0);
        tick(10);
        assertTrue(said(player).containsAll(List.of("Build finished: 2 blocks placed, 0 blocks cleared.",
                "Projection completed.")), said(player).toString());
        assertTrue(level.getBlockState(table.offset(3, 0, 3)).is(Blocks.STONE) && entity.isEmpty());
        host.server.getPlayerList().leave(player);
    }

    @Test
    void buildModeCapturesWhatWasBuiltAndLeavesExcavationMarkers() {
        BlockPos table = table(4700);
        ServerPlayer player = player("T4MasterShaper", table);
        BlockPos dirt = table.offset(3, 0, 3);
        // The dirt is set before build mode starts, so breaking it inside build mode counts as one
        // broken world block and leaves a marker.
        level.setBlock(dirt, Blocks.DIRT.defaultBlockState(), 3);
        MasterConstructionTableBlockEntity entity = open(player, table).table().orElseThrow();
        // Entering build mode is expected to answer with an active BuildModeStatePayload and to
        // switch the player to creative.
        send(player, Action.ENTER_BUILD_MODE, 0);
        assertTrue(last(player, BuildModeStatePayload.class).active());
        assertEquals(GameType.CREATIVE, player.gameMode.getGameModeForPlayer());

        BlockPos first = table.offset(1, 0, 4);
        place(player, first);
        place(player, first.offset(1, 0, 0));
        player.destroyBlock(dirt);
        // This dirt lies twenty blocks east of the table, beyond its region, so destroyBlock
        // returns false and the break stays out of the count of one below.
        level.setBlock(table.offset(20, 0, 0), Blocks.DIRT.defaultBlockState(), 3);
        assertFalse(player.destroyBlock(table.offset(20, 0, 0)), "outside the region");
        NetworkRegistry.sendToServer(player, new BuildModeExitPayload());
        assertTrue(said(player).contains("Left build mode: 2 blocks captured, 1 blocks broken."), said(player).toString());
        assertEquals(GameType.SURVIVAL, player.gameMode.getGameModeForPlayer());
        // Leaving build mode takes the placed stone back out of the world and restores the broken
        // dirt, while keeping the dirt's position as an excavation marker.
        assertTrue(level.getBlockState(first).isAir() && level.getBlockState(dirt).is(Blocks.DIRT));
        assertEquals(List.of(dirt), last(player, BuildModeStatePayload.class).excavatedMarkers());
        ProjectionInstance projection = ProjectionStore.get(host.server).active().stream()
                .filter(p -> p.managerTable().equals(Optional.of(table))).findFirst().orElseThrow();
        // The captured projection is anchored at first, the lower x of the two placed positions,
        // and its blueprint item sits in slot 0 of the table's blueprint container.
        assertEquals(first, projection.anchor());
        assertEquals(Optional.of(projection.blueprintId()), BlueprintItemFactory.blueprintId(entity.blueprintContainer().getItem(0)));

        // Outside build mode, digging the marked block out clears its marker.
        player.destroyBlock(dirt);
        // One tick is enough for the emptied marker list to reach the player.
        tick(1);
        assertEquals(List.of(), last(player, BuildModeStatePayload.class).excavatedMarkers());

        // Cancelling the working projection deletes the blueprint it was captured into.
        open(player, table);
        // Reopening the table and ticking resends its projection list, whose slot 0 is the working
        // projection captured above.
        tick(10);
        send(player, Action.CANCEL_PROJECTION, 0);
        assertTrue(said(player).contains("Working blueprint deleted."));
        assertTrue(BlueprintStore.get(host.server).find(projection.blueprintId()).isEmpty());
        assertTrue(entity.blueprintContainer().isEmpty());
        host.server.getPlayerList().leave(player);
    }

    @Test
    void leavingBuildModeRestoresTheWorldsBlocksAndKeepsWhatWasBuiltOverTheBlueprint() {
        BlockPos table = table(4800);
        ServerPlayer player = player("T4MasterMender", table);
        // matched holds the stone the blueprint wants at its origin, heldBack holds dirt where the
        // blueprint wants mud, and terrain lies outside the blueprint's two positions.
        BlockPos matched = table.offset(2, 0, 2), heldBack = matched.offset(1, 0, 0), terrain = table.offset(-2, 0, -2);
        level.setBlock(matched, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(heldBack, Blocks.DIRT.defaultBlockState(), 3);
        level.setBlock(terrain, Blocks.DIRT.defaultBlockState(), 3);
        UUID id = UUID.randomUUID();
        BlueprintDataStore.get(host.server).put(new BlueprintStructure(id, new WorkspaceSize(2, 1, 1), List.of(
                new BlueprintBlock(BlockPos.ZERO, Blocks.STONE.defaultBlockState()),
                new BlueprintBlock(new BlockPos(1, 0, 0), Blocks.MUD.defaultBlockState()))));
        MasterConstructionTableBlockEntity entity = open(player, table).table().orElseThrow();
        // The working blueprint is anchored at matched, so blueprint (0, 0, 0) is matched and
        // blueprint (1, 0, 0) is heldBack.
        entity.setWorkingBlueprint(id, matched);
        send(player, Action.ENTER_BUILD_MODE, 0);
        player.destroyBlock(matched);
        player.destroyBlock(heldBack);
        place(player, heldBack);
        player.destroyBlock(terrain);
        place(player, terrain);
        // Terrain is broken, built over with stone and broken again, so the net change there is
        // one broken world block and no built block.
        player.destroyBlock(terrain);
        NetworkRegistry.sendToServer(player, new BuildModeExitPayload());
        // On exit the world gets back its stone at matched and its dirt at terrain, while heldBack
        // is expected to be left as air.
        assertTrue(level.getBlockState(matched).is(Blocks.STONE) && level.getBlockState(terrain).is(Blocks.DIRT));
        assertTrue(level.getBlockState(heldBack).isAir());
        // The blueprint is rewritten from the session. The origin was broken and drops out, (1, 0,
        // 0) takes the stone placed over the mud, and terrain adds nothing.
        assertEquals(List.of(new BlueprintBlock(new BlockPos(1, 0, 0), Blocks.STONE.defaultBlockState())),
                BlueprintDataStore.get(host.server).find(id).orElseThrow().blocks());
        host.server.getPlayerList().leave(player);
    }

    @Test
    void breakingTheTableEndsBuildModeAndDropsEveryBlueprint() {
        BlockPos table = table(4900);
        ServerPlayer builder = player("T4MasterGuest", table);
        ServerPlayer breaker = player("T4MasterWrecker", table);
        open(builder, table);
        send(builder, Action.ENTER_BUILD_MODE, 0);
        place(builder, table.offset(1, 0, 3));
        UUID picked = UUID.randomUUID(); // a blueprint taken during the session goes back to the table
        builder.getInventory().setItem(5, BlueprintItemFactory.create(picked, "Picked"));

        // A second player breaks the table while the first is still in build mode.
        breaker.destroyBlock(table);
        assertEquals(GameType.SURVIVAL, builder.gameMode.getGameModeForPlayer());
        // The picked blueprint is pulled from the builder's slot 5, and the stone placed during
        // the session is taken back out of the world.
        assertTrue(builder.getInventory().getItem(5).isEmpty() && level.getBlockState(table.offset(1, 0, 3)).isAir());
        // Drops are gathered from item entities within one block of the table.
        List<ItemStack> drops = level.getEntities(null, new AABB(table).inflate(1), e -> e instanceof ItemEntity).stream()
                .map(e -> ((ItemEntity) e).getItem()).toList();
        assertTrue(drops.stream().anyMatch(s -> s.is(BlueprintContent.MASTER_CONSTRUCTION_TABLE_ITEM.get())));
        List<UUID> blueprints = drops.stream().flatMap(s -> BlueprintItemFactory.blueprintId(s).stream()).toList();
        // Two blueprint items are expected among the drops, one of them the picked item; the
        // message prints every drop if the count is off.
        assertEquals(2, blueprints.size(), drops.toString());
        assertTrue(blueprints.contains(picked));
        // No active projection may still name this table as its manager.
        assertTrue(ProjectionStore.get(host.server).active().stream().noneMatch(p -> p.managerTable().equals(Optional.of(table))));
        host.server.getPlayerList().leave(builder);
        host.server.getPlayerList().leave(breaker);
    }

    private BlockPos table(int x) {
        // Tables sit at y 100 and z 0, so the tests differ only in x.
        BlockPos pos = new BlockPos(x, 100, 0);
        level.setBlock(pos, BlueprintContent.MASTER_CONSTRUCTION_TABLE.get().defaultBlockState(), 3);
        return pos;
    }

    private ServerPlayer player(String name, BlockPos table) {
        ServerPlayer player = host.server.getPlayerList().join(name);
        // The player stands 1.5 blocks west of the table's low x edge, centred on it along z, with
        // yaw and pitch 0.
        player.teleportTo(level, table.getX() - 1.5, table.getY(), table.getZ() + 0.5, Set.of(), 0, 0, false);
        return player;
    }

    private MasterConstructionTableMenu open(ServerPlayer player, BlockPos table) {
        // The cast fails with ClassCastException if the click did not open a
        // MasterConstructionTableMenu.
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.ZERO, Direction.UP, table, false));
        return (MasterConstructionTableMenu) player.containerMenu;
    }

    private static void place(ServerPlayer player, BlockPos at) {
        // Each call restocks hotbar slot 0 with one stone and uses the main hand, so slot 0 must
        // be the selected slot.
        player.getInventory().setItem(0, new ItemStack(Items.STONE));
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.ZERO, Direction.UP, at, false));
    }

    /** A two-stone blueprint projected as one this table manages (as build mode leaves behind). */
    private UUID project(ServerPlayer player, String name, BlockPos anchor, BlockPos table) {
        // The blueprint gets a metadata record with a freshly allocated workspace area, then its
        // two-stone structure. Activation with this table as manager follows, and orElseThrow
        // fails the test if activation is refused.
        WorkspaceSize size = new WorkspaceSize(2, 1, 1);
        UUID id = BlueprintStore.get(host.server).create(player.getUUID(), name,
                WorkspaceSessionStore.get(host.server).allocate(size)).id();
        BlueprintDataStore.get(host.server).put(new BlueprintStructure(id, size, List.of(new BlueprintBlock(BlockPos.ZERO,
                Blocks.STONE.defaultBlockState()), new BlueprintBlock(new BlockPos(1, 0, 0), Blocks.STONE.defaultBlockState()))));
        return ProjectionService.activateFromMasterTable(host.server, player.getUUID(), id, level.dimension().identifier(),
                anchor, ProjectionTransform.IDENTITY, table).orElseThrow().projectionId();
    }

    private static void send(ServerPlayer player, Action action, int slot) {
        NetworkRegistry.sendToServer(player, new MasterTableActionPayload(action, slot, MasterTableActionPayload.NO_TARGET));
    }

    private static List<String> names(ServerPlayer player) {
        // Only the most recent list payload counts; earlier lists are ignored.
        return last(player, MasterTableProjectionsPayload.class).projections().stream().map(e -> e.name()).toList();
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            host.server.tick();
        }
    }

    private static List<String> said(ServerPlayer player) {
        return player.receivedMessages().stream().map(m -> m.getString()).toList();
    }

    private static <T> T last(ServerPlayer player, Class<T> type) {
        // Payloads of the type are kept in arrival order. If none arrived, the assert fails with
        // the type's simple name; otherwise the newest is returned.
        List<T> found = player.connection.receivedPayloads().stream().filter(type::isInstance).map(type::cast).toList();
        assertFalse(found.isEmpty(), type.getSimpleName());
        return found.get(found.size() - 1);
    }
}
