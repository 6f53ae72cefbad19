/*
 * Integration tests on a running host server for the building chest. A joined player projects a
 * two-stone blueprint, which places a building chest; the tests open the chest's menu by using it,
 * send construction payloads as if from the client, and tick the server. They then check chat
 * messages, payloads received by the player, placed blocks, facing and dropped items. Each test
 * uses its own x column so their projections and chests stay apart in the shared overworld.
 */
package io.github.midetia.blueprint.construction;

import static org.junit.jupiter.api.Assertions.*;

import io.github.midetia.blueprint.RunningHost;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.*;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.example.BlueprintHost;
import io.github.midetia.blueprint.menu.ConstructionTableMenu;
import io.github.midetia.blueprint.network.construction.ConstructionActionPayload;
import io.github.midetia.blueprint.network.projection.ClearProjectionPayload;
import io.github.midetia.blueprint.network.projection.ConfirmProjectionPayload;
import io.github.midetia.blueprint.network.workbench.*;

import java.util.*;

import net.minecraft.core.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.*;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.*;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.phys.*;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class BuildingChestJobsTest {
    /**
     * The same quick-build request, with arguments 0 and NO_TARGET, is sent for every build
     * attempt.
     */
    private static final ConstructionActionPayload QUICK_BUILD =
            new ConstructionActionPayload(ConstructionActionPayload.Action.QUICK_BUILD, 0, ConstructionActionPayload.NO_TARGET);
    private final BlueprintHost host = RunningHost.get();
    private final ServerLevel level = host.server.overworld();

    @Test
    void theChestOpensItsConstructionMenuAndBuildsFromItsMaterials() {
        ServerPlayer player = player("T4ChestBuilder", 4100);
        BlockPos chest = project(player);
        ConstructionTableMenu menu = open(player, chest);

        // Nothing in the chest yet: the build reports what is missing and leaves the chest.
        NetworkRegistry.sendToServer(player, QUICK_BUILD);
        tick(10);
        // The blueprint needs two stone and the chest is empty, so the build stops at the
        // missing-materials message.
        assertTrue(said(player).stream().anyMatch(s -> s.startsWith("Missing materials: 2×")), said(player).toString());
        assertTrue(level.getBlockState(chest).is(BlueprintContent.BUILDING_CHEST.get()));

        // Stone put into the last of the 81 extra slots is counted and used.
        player.getInventory().setItem(0, new ItemStack(Items.STONE, 3));
        // The player slots follow the table slots, main inventory (27) then hotbar, so TABLE_SLOTS
        // + 27 is hotbar slot 0; this PICKUP lifts the 3 stone onto the cursor.
        menu.clicked(ConstructionTableMenu.TABLE_SLOTS + 27, 0, ClickType.PICKUP, player);
        // The second PICKUP drops the cursor stack into the chest's last slot.
        menu.clicked(ConstructionTableMenu.TABLE_SLOTS - 1, 0, ClickType.PICKUP, player);
        tick(10);
        assertEquals("Arch", last(player, WorkbenchBlueprintDetailPayload.class).header().name());
        // The 2 and 3 line up with the blueprint's two stone blocks and the three stone now in the
        // chest.
        assertEquals(List.of(new WorkbenchBlueprintDetailPayload.MaterialEntry(BuiltInRegistries.ITEM.getKey(Items.STONE), 2, 3)),
                last(player, WorkbenchMaterialRefreshPayload.class).materials());
        NetworkRegistry.sendToServer(player, QUICK_BUILD);
        // Both requests go out before any tick, so the second meets the running build and is
        // refused.
        NetworkRegistry.sendToServer(player, QUICK_BUILD);
        tick(10);
        assertTrue(said(player).containsAll(List.of("A build is already running.",
                "Build finished: 2 blocks placed, 0 blocks cleared.", "The building chest has been removed.")), said(player).toString());
        BlockPos anchor = new BlockPos(4100, 101, 5);
        // Positions are the anchor plus the blueprint offsets ZERO and (1, 0, 0).
        assertTrue(level.getBlockState(anchor).is(Blocks.STONE) && level.getBlockState(anchor.offset(1, 0, 0)).is(Blocks.STONE));
        // After the build the chest drops itself and the leftover stone: 3 held minus 2 used
        // leaves 1.
        assertEquals(List.of("1 building_chest", "1 stone"), drops(chest));

        // Placed again by a player looking east, the chest faces back west toward the player.
        player.setYRot(-90);
        player.getInventory().setItem(0, new ItemStack(BlueprintContent.BUILDING_CHEST_ITEM.get()));
        // The build removed the chest, and the assertion below reads the newly placed chest at the
        // same position.
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.ZERO, Direction.UP, chest, false));
        // Yaw -90 faces east, and getStateForPlacement takes the opposite, WEST.
        assertEquals(Direction.WEST, level.getBlockState(chest).getValue(ChestBlock.FACING));
        // The player leaves so it does not stay on the shared server for later tests.
        host.server.getPlayerList().leave(player);
    }

    @Test
    void removingTheChestCancelsItsProjectionAndDropsTheExtraSlots() {
        ServerPlayer player = player("T4ChestBreaker", 4200);
        BlockPos chest = project(player);
        // The projection is found by its anchor, five blocks along z from the player at x 4200.
        UUID projection = ProjectionStore.get(host.server).active().stream()
                .filter(p -> p.anchor().equals(new BlockPos(4200, 101, 5))).findFirst().orElseThrow().projectionId();
        // Stacks are set straight into the menu's slots, with no click handling.
        open(player, chest).getSlot(0).set(new ItemStack(Items.DIRT, 4));
        player.containerMenu.getSlot(90).set(new ItemStack(Items.STONE, 7));
        player.closeContainer();

        player.destroyBlock(chest);
        assertTrue(ProjectionStore.get(host.server).find(projection).isEmpty());
        assertTrue(player.connection.receivedPayloads().contains(new ClearProjectionPayload(projection)));
        // containsAll is used because drops() lists every item entity near the chest, in no fixed
        // order.
        assertTrue(drops(chest).containsAll(List.of("4 dirt", "7 stone", "1 building_chest")), drops(chest).toString());
        host.server.getPlayerList().leave(player);
    }

    /** Projects a two-stone blueprint five blocks ahead; returns where its building chest was placed. */
    private BlockPos project(ServerPlayer player) {
        // A 2×1×1 workspace, just large enough for the two stone blocks below.
        WorkspaceSize size = new WorkspaceSize(2, 1, 1);
        UUID id = BlueprintStore.get(host.server).create(player.getUUID(), "Arch",
                WorkspaceSessionStore.get(host.server).allocate(size)).id();
        BlueprintDataStore.get(host.server).put(new BlueprintStructure(id, size, List.of(new BlueprintBlock(BlockPos.ZERO,
                Blocks.STONE.defaultBlockState()), new BlueprintBlock(new BlockPos(1, 0, 0), Blocks.STONE.defaultBlockState()))));
        // The blueprint item is held while the projection is confirmed; slot 0 is then emptied so
        // later uses of the main hand start with nothing.
        player.getInventory().setItem(0, BlueprintItemFactory.create(id, "Arch"));
        NetworkRegistry.sendToServer(player, new ConfirmProjectionPayload(id, false, ProjectionTransform.IDENTITY, 5));
        player.getInventory().setItem(0, ItemStack.EMPTY);
        // Scans 25×9×25 = 5625 positions around the player. For example, i = 0 gives offset (-12,
        // -4, -12) and i = 5624 gives (12, 4, 12).
        for (int i = 0; i < 25 * 9 * 25; i++) {
            BlockPos pos = player.blockPosition().offset(i / 225 - 12, i / 25 % 9 - 4, i % 25 - 12);
            if (level.getBlockState(pos).is(BlueprintContent.BUILDING_CHEST.get())) {
                return pos;
            }
        }
        // Failing with the player's chat lines shows why no chest was placed.
        throw new AssertionError("no building chest: " + said(player));
    }

    private ServerPlayer player(String name, int x) {
        ServerPlayer player = host.server.getPlayerList().join(name);
        // Stands the player at the block centre (x + 0.5, z 0.5) at y 100 with yaw 0, which fixes
        // where the projection lands.
        player.teleportTo(level, x + 0.5, 100, 0.5, Set.of(), 0, 0, false);
        return player;
    }

    private static ConstructionTableMenu open(ServerPlayer player, BlockPos chest) {
        // A right click on the chest's top face; the main hand is empty after project, so the
        // click reaches the block and opens its menu.
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.ZERO, Direction.UP, chest, false));
        // The cast throws if no construction menu opened.
        return (ConstructionTableMenu) player.containerMenu;
    }

    private List<String> drops(BlockPos pos) {
        // Collects item entities in the chest's block box grown by one in each direction, each
        // written as count and item path, for example "1 stone".
        return level.getEntities(null, new AABB(pos).inflate(1), e -> e instanceof ItemEntity).stream()
                .map(e -> ((ItemEntity) e).getItem())
                .map(s -> s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList();
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Each loop runs one server tick, giving sent payloads and running builds time to
            // advance.
            host.server.tick();
        }
    }

    private static List<String> said(ServerPlayer player) {
        return player.receivedMessages().stream().map(m -> m.getString()).toList();
    }

    private static <T> T last(ServerPlayer player, Class<T> type) {
        // All payloads of the type the player has received; at least one must exist, and the most
        // recent is returned.
        List<T> found = player.connection.receivedPayloads().stream().filter(type::isInstance).map(type::cast).toList();
        assertFalse(found.isEmpty(), type.getSimpleName());
        return found.get(found.size() - 1);
    }
}
