/*
 * Exercises projections from a held blueprint item on the running host: previews requested by
 * payload, placement by ConfirmProjectionPayload with its anchor entity and building chest,
 * progress reports as blocks are placed, and material swaps sent from the building chest's menu.
 * Each test joins a player at its own x (3300 to 3700) at y 64 facing yaw 0 and gives it a stored
 * two-block blueprint, stone then dirt along x. Results are read from the player's received
 * payloads and messages and from ProjectionStore, with server ticks wherever a sync has to go out.
 */
package io.github.midetia.blueprint.projection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.midetia.blueprint.RunningHost;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.block.entity.BuildingChestBlockEntity;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceArea;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSessionStore;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.data.projection.ProjectionBlockVisualStatus;
import io.github.midetia.blueprint.data.projection.ProjectionInstance;
import io.github.midetia.blueprint.data.projection.ProjectionMirror;
import io.github.midetia.blueprint.data.projection.ProjectionRotation;
import io.github.midetia.blueprint.data.projection.ProjectionStore;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.example.BlueprintHost;
import io.github.midetia.blueprint.menu.ConstructionTableMenu;
import io.github.midetia.blueprint.network.construction.ConstructionActionPayload;
import io.github.midetia.blueprint.network.projection.ClearProjectionPayload;
import io.github.midetia.blueprint.network.projection.ConfirmProjectionPayload;
import io.github.midetia.blueprint.network.projection.ProjectionBlockStatus;
import io.github.midetia.blueprint.network.projection.ProjectionStatusBatchPayload;
import io.github.midetia.blueprint.network.projection.ProjectionSyncBatchPayload;
import io.github.midetia.blueprint.network.projection.ProjectionSyncStartPayload;
import io.github.midetia.blueprint.network.projection.RequestProjectionPreviewPayload;
import io.github.midetia.blueprint.projection.entity.ProjectionAnchorEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ProjectionJobsTest {
    /**
     * A quarter turn clockwise with no mirror maps blueprint +x onto world +z, as the stone and
     * dirt positions in the placing test show.
     */
    private static final ProjectionTransform TURNED = new ProjectionTransform(ProjectionRotation.CLOCKWISE_90, ProjectionMirror.NONE);
    private final BlueprintHost host = RunningHost.get();

    @Test
    void previewSendsTheHeldBlueprintsBlocks() {
        ServerPlayer player = playerAt("PreviewT3", 3300);
        UUID id = blueprintInHand(player);

        // A joining player is also sent the active projections; previews are the ones without placement.
        NetworkRegistry.sendToServer(player, new RequestProjectionPreviewPayload(UUID.randomUUID(), false));
        // Neither the request for an unknown blueprint id nor the one for the held id with the
        // flag set to true is expected to yield a preview start.
        NetworkRegistry.sendToServer(player, new RequestProjectionPreviewPayload(id, true));
        assertEquals(List.of(), previewStarts(player));
        NetworkRegistry.sendToServer(player, new RequestProjectionPreviewPayload(id, false));
        // The tick lets the server send the preview for the request just made.
        host.server.tick();

        // Exactly one preview start is expected, and its empty placement is what marks it as a
        // preview.
        assertEquals(List.of(new ProjectionSyncStartPayload(id, 2, 1, 1, 2, Optional.empty())), previewStarts(player));
        // The preview's batch is the one with no projection id; it carries the blueprint id and
        // both blocks at their blueprint positions.
        ProjectionSyncBatchPayload batch = payloads(player, ProjectionSyncBatchPayload.class).stream()
                .filter(b -> b.projectionId().isEmpty()).findFirst().orElseThrow();
        assertEquals(id, batch.blueprintId());
        assertEquals(Map.of(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState(), new BlockPos(1, 0, 0),
                Blocks.DIRT.defaultBlockState()), states(batch));
        host.server.getPlayerList().leave(player);
    }

    @Test
    void confirmPlacesTheProjectionWithAnchorAndBuildingChest() {
        ServerPlayer player = playerAt("PlaceT3", 3500);
        UUID id = blueprintInHand(player);

        // 40 blocks away is clamped to 24; a quarter turn makes the footprint 1 wide and 2 long.
        NetworkRegistry.sendToServer(player, new ConfirmProjectionPayload(id, false, TURNED, 40));
        // Yaw 0 faces +z, so from the player at z 0.5 the clamped distance puts the anchor at z
        // 24, in the player's x column and one block above the feet.
        BlockPos anchor = new BlockPos(3500, 65, 24);
        ProjectionInstance placed = projectionOf(id);
        assertEquals(anchor, placed.anchor());
        assertEquals(TURNED, placed.transform());
        assertTrue(saw(player, "message.mod_blueprint.projection.activated"));
        assertTrue(saw(player, "message.mod_blueprint.construction.table_spawned"));
        // An anchor entity must stand at the anchor, and the building chest must be bound to the
        // blueprint, anchor and transform.
        assertTrue(anchorEntityAt(player.level(), anchor));
        BuildingChestBlockEntity chest = chestNear(player.level(), 3500);
        assertEquals(new BuildingChestBlockEntity.Binding(id, anchor, TURNED), chest.binding().orElseThrow());
        // The tick sends the placed projection's sync start, whose placement names this projection
        // and anchor.
        host.server.tick();
        assertTrue(payloads(player, ProjectionSyncStartPayload.class).stream().anyMatch(start -> start.placement()
                .filter(at -> at.projectionId().equals(placed.projectionId()) && at.anchor().equals(anchor)).isPresent()));

        // Confirming the same blueprint again is refused with already_active, leaving one active
        // projection for it.
        NetworkRegistry.sendToServer(player, new ConfirmProjectionPayload(id, false, TURNED, 30));
        assertTrue(saw(player, "message.mod_blueprint.projection.already_active"));
        assertEquals(1, ProjectionStore.get(host.server).active().stream().filter(p -> p.blueprintId().equals(id)).count());
        host.server.getPlayerList().leave(player);
    }

    @Test
    void placingTheProjectedBlocksReportsProgressAndCompletes() {
        ServerPlayer player = playerAt("BuildT3", 3600);
        UUID id = blueprintInHand(player);
        // A distance of 5 puts the anchor at (3600, 65, 5). With the quarter turn, blueprint (0,
        // 0, 0) is stoneAt and blueprint (1, 0, 0) lands one step along +z at dirtAt.
        NetworkRegistry.sendToServer(player, new ConfirmProjectionPayload(id, false, TURNED, 5));
        UUID projection = projectionOf(id).projectionId();
        BlockPos stoneAt = new BlockPos(3600, 65, 5);
        BlockPos dirtAt = new BlockPos(3600, 65, 6);
        host.server.tick();

        // Statuses are keyed by blueprint position, so the dirt at stoneAt shows up as WRONG at
        // BlockPos.ZERO.
        place(player, Items.DIRT, stoneAt);
        host.server.tick();
        assertEquals(ProjectionBlockVisualStatus.WRONG, statuses(player, projection).get(BlockPos.ZERO));
        // Breaking the wrong block sets that position back to NORMAL without ending the
        // projection.
        player.destroyBlock(stoneAt);
        host.server.tick();
        assertEquals(ProjectionBlockVisualStatus.NORMAL, statuses(player, projection).get(BlockPos.ZERO));
        assertTrue(ProjectionStore.get(host.server).find(projection).isPresent());

        // With both blocks right, both positions become MATCHED and the projection completes. It
        // is cleared on the client, dropped from the store, and its anchor entity is removed.
        place(player, Items.STONE, stoneAt);
        place(player, Items.DIRT, dirtAt);
        host.server.tick();
        assertEquals(Map.of(BlockPos.ZERO, ProjectionBlockVisualStatus.MATCHED, new BlockPos(1, 0, 0),
                ProjectionBlockVisualStatus.MATCHED), statuses(player, projection));
        assertTrue(saw(player, "message.mod_blueprint.projection.completed"));
        assertTrue(payloads(player, ClearProjectionPayload.class).contains(new ClearProjectionPayload(projection)));
        assertTrue(ProjectionStore.get(host.server).find(projection).isEmpty());
        assertFalse(anchorEntityAt(player.level(), new BlockPos(3600, 65, 5)));
        host.server.getPlayerList().leave(player);
    }

    @Test
    void materialSwapFromTheBuildingChestChangesTheProjection() {
        ServerPlayer player = playerAt("SwapT3", 3700);
        UUID id = blueprintInHand(player);
        NetworkRegistry.sendToServer(player, new ConfirmProjectionPayload(id, false, ProjectionTransform.IDENTITY, 5));
        UUID projection = projectionOf(id).projectionId();
        BuildingChestBlockEntity chest = chestNear(player.level(), 3700);
        // Slot 1 is empty, so the chest is clicked without using the blueprint item in slot 0; the
        // click must open ConstructionTableMenu.
        player.getInventory().setSelectedSlot(1);
        player.useItemOn(InteractionHand.MAIN_HAND, hit(chest.getBlockPos()));
        assertTrue(player.containerMenu instanceof ConstructionTableMenu);
        // The action names the material by its raw item registry id.
        int stone = BuiltInRegistries.ITEM.getId(Items.STONE);

        // A painting has no block, so the swap is refused and the projection's replacement map
        // stays empty.
        NetworkRegistry.sendToServer(player, new ConstructionActionPayload(ConstructionActionPayload.Action.REPLACE_MATERIAL,
                stone, Identifier.parse("minecraft:painting")));
        assertTrue(saw(player, "message.mod_blueprint.construction.replace_requires_block"));
        assertEquals(Map.of(), ProjectionStore.get(host.server).find(projection).orElseThrow().replacements());

        // Clearing the received payloads makes findFirst below pick the resync after the swap
        // rather than the batch from the first sync.
        player.connection.receivedPayloads().clear();
        NetworkRegistry.sendToServer(player, new ConstructionActionPayload(ConstructionActionPayload.Action.REPLACE_MATERIAL,
                stone, Identifier.parse("minecraft:crafting_table")));
        // Replacements are keyed by the original block's id and hold the new block state.
        assertEquals(Map.of(Identifier.parse("minecraft:stone"), Blocks.CRAFTING_TABLE.defaultBlockState()),
                ProjectionStore.get(host.server).find(projection).orElseThrow().replacements());
        host.server.tick();
        ProjectionSyncBatchPayload resync = payloads(player, ProjectionSyncBatchPayload.class).stream()
                .filter(batch -> batch.projectionId().equals(Optional.of(projection))).findFirst().orElseThrow();
        // The resync shows the crafting table at the blueprint position that held stone.
        assertEquals(Blocks.CRAFTING_TABLE.defaultBlockState(), states(resync).get(BlockPos.ZERO));
        host.server.getPlayerList().leave(player);
    }

    private ServerPlayer playerAt(String name, int x) {
        ServerPlayer player = host.server.getPlayerList().join(name);
        // Players stand at the block centre of x, at y 64 and z 0.5, with yaw and pitch 0.
        player.teleportTo(host.server.overworld(), x + 0.5, 64, 0.5, Set.of(), 0F, 0F, false);
        return player;
    }

    /** A stored 2x1x1 blueprint (stone, then dirt along x) held in the main hand. */
    private UUID blueprintInHand(ServerPlayer player) {
        WorkspaceSize size = new WorkspaceSize(2, 1, 1);
        // The allocated area gives the metadata its workspace and the structure its workspace
        // minimum.
        WorkspaceArea area = WorkspaceSessionStore.get(host.server).allocate(size);
        UUID id = BlueprintStore.get(host.server).create(player.getUUID(), "Wall", area).id();
        BlueprintDataStore.get(host.server).put(new BlueprintStructure(id, size, List.of(
                new BlueprintBlock(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState()),
                new BlueprintBlock(new BlockPos(1, 0, 0), Blocks.DIRT.defaultBlockState())), Optional.of(area.origin())));
        // Selecting slot 0 is what puts the item in the main hand.
        player.getInventory().setItem(0, BlueprintItemFactory.create(id, "Wall"));
        player.getInventory().setSelectedSlot(0);
        return id;
    }

    private ProjectionInstance projectionOf(UUID blueprintId) {
        // The first active projection for the blueprint is taken, and orElseThrow fails the test
        // if there is none.
        return ProjectionStore.get(host.server).active().stream()
                .filter(p -> p.blueprintId().equals(blueprintId)).findFirst().orElseThrow();
    }

    private static void place(ServerPlayer player, Item item, BlockPos at) {
        // Slot 1 is used so the blueprint item in slot 0 stays in place.
        player.getInventory().setItem(1, new ItemStack(item));
        player.getInventory().setSelectedSlot(1);
        // When the clicked position holds a replaceable block such as air, Minecraft places into
        // that position rather than on its top face; the assert checks that the block ended up at
        // at.
        player.useItemOn(InteractionHand.MAIN_HAND, hit(at));
        assertEquals(item, player.level().getBlockState(at).getBlock().asItem());
    }

    private static BlockHitResult hit(BlockPos pos) {
        // The hit point is the centre of the block's top face.
        return new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
    }

    private static boolean saw(ServerPlayer player, String key) {
        // The key is turned into the text of a translatable component and compared with each whole
        // received message.
        String text = Component.translatable(key).getString();
        return player.receivedMessages().stream().anyMatch(m -> m.getString().equals(text));
    }

    private static <T> List<T> payloads(ServerPlayer player, Class<T> type) {
        // Payloads come back in arrival order, including those from earlier steps unless the list
        // was cleared.
        return player.connection.receivedPayloads().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static List<ProjectionSyncStartPayload> previewStarts(ServerPlayer player) {
        return payloads(player, ProjectionSyncStartPayload.class).stream().filter(p -> p.placement().isEmpty()).toList();
    }

    private static Map<BlockPos, BlockState> states(ProjectionSyncBatchPayload batch) {
        Map<BlockPos, BlockState> states = new HashMap<>();
        // Each block state id is decoded with Block.stateById and stored under its relative
        // position.
        batch.blocks().forEach(block -> states.put(block.relativePosition(), Block.stateById(block.blockStateId())));
        return states;
    }

    /** The latest status the player was told for each blueprint position; NORMAL ones are dropped. */
    private static Map<BlockPos, ProjectionBlockVisualStatus> statuses(ServerPlayer player, UUID projection) {
        // Batches are read in arrival order, so a later status overwrites an earlier one for the
        // same position. Batches for other projections are skipped.
        Map<BlockPos, ProjectionBlockVisualStatus> statuses = new HashMap<>();
        for (ProjectionStatusBatchPayload batch : payloads(player, ProjectionStatusBatchPayload.class)) {
            if (batch.projectionId().equals(projection)) {
                for (ProjectionBlockStatus status : batch.blocks()) {
                    statuses.put(status.relativePosition(), status.status());
                }
            }
        }
        return statuses;
    }

    private static boolean anchorEntityAt(ServerLevel level, BlockPos anchor) {
        for (Entity entity : level.getAllEntities()) {
            // Any anchor entity whose block position equals the anchor counts.
            if (entity instanceof ProjectionAnchorEntity && entity.blockPosition().equals(anchor)) {
                return true;
            }
        }
        return false;
    }

    private static BuildingChestBlockEntity chestNear(ServerLevel level, int x) {
        // The search box spans 17 blocks in x (x - 8 to x + 8), 17 in y (56 to 72) and 41 in z (-8
        // to 32). For example, i = 300 gives x + 3, y 56 and z -7.
        for (int i = 0; i < 17 * 17 * 41; i++) {
            BlockPos pos = new BlockPos(x - 8 + i % 17, 56 + i / 17 % 17, -8 + i / 289);
            // Both the block entity type and the block itself must be the building chest.
            if (level.getBlockEntity(pos) instanceof BuildingChestBlockEntity chest
                    && level.getBlockState(pos).is(BlueprintContent.BUILDING_CHEST.get())) {
                return chest;
            }
        }
        // Reaching the end of the box without finding a chest fails the test.
        throw new AssertionError("no building chest near x=" + x);
    }
}
