/*
 * Drives the capture flow on a running server. The blueprint axe sets two corners through block
 * uses. A SaveCapturedBlueprintPayload, sent as if from the client, asks the server to save the
 * region, and a few server ticks let the save finish. The first test traces a 3x2x2 region into a
 * stored blueprint item and data entry. The second checks that saving is refused without a
 * selection, and that an oversized selection does not count as one.
 */
package io.github.midetia.blueprint.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.midetia.blueprint.RunningHost;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.blueprint.BlueprintBlock;
import io.github.midetia.blueprint.data.blueprint.BlueprintDataStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStore;
import io.github.midetia.blueprint.data.blueprint.BlueprintStructure;
import io.github.midetia.blueprint.data.blueprint.WorkspaceSize;
import io.github.midetia.blueprint.example.BlueprintHost;
import io.github.midetia.blueprint.network.capture.CaptureSelectionPayload;
import io.github.midetia.blueprint.network.capture.SaveCapturedBlueprintPayload;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class CaptureJobTest {
    @Test
    void axeCornersThenSaveGiveABlueprintOfTheRegion() {
        BlueprintHost host = RunningHost.get();
        ServerLevel level = host.server.overworld();
        ServerPlayer player = playerWithAxe(host, "CaptureT3");
        // The corners differ by 2, 1 and 1 on x, y and z, so the inclusive region is 3 x 2 x 2;
        // the crafting table sits inside it, between the two corners.
        BlockPos first = new BlockPos(3000, 70, 0);
        BlockPos second = new BlockPos(3002, 71, 1);
        level.setBlock(first, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(second, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(new BlockPos(3001, 70, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);

        // The second position is clicked first, so the selection payload sent to the player lists
        // it as the first corner, and the size message follows the later click.
        click(player, second);
        click(player, first);
        assertTrue(player.connection.receivedPayloads().contains(
                new CaptureSelectionPayload(Optional.of(second), Optional.of(first))));
        assertTrue(saw(player, Component.translatable("message.mod_blueprint.capture.second_corner_set", 3, 2, 2)));
        // The save goes through the network registry like a client packet; the three ticks give
        // the server time to handle it before the inventory is read.
        NetworkRegistry.sendToServer(player, new SaveCapturedBlueprintPayload());
        for (int i = 0; i < 3; i++) {
            host.server.tick();
        }

        // Slot 0 holds the axe, so the new blueprint item is expected in slot 1.
        UUID id = BlueprintItemFactory.blueprintId(player.getInventory().getItem(1)).orElseThrow();
        BlueprintStructure structure = BlueprintDataStore.get(host.server).find(id).orElseThrow();
        assertEquals(new WorkspaceSize(3, 2, 2), structure.size());
        // Positions are relative to the lowest corner (3000, 70, 0): the crafting table at (3001,
        // 70, 1) becomes (1, 0, 1) and the dirt at (3002, 71, 1) becomes (2, 1, 1); only these
        // three blocks are stored for the twelve cells.
        assertEquals(List.of(
                new BlueprintBlock(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState()),
                new BlueprintBlock(new BlockPos(1, 0, 1), Blocks.CRAFTING_TABLE.defaultBlockState()),
                new BlueprintBlock(new BlockPos(2, 1, 1), Blocks.DIRT.defaultBlockState())), structure.blocks());
        assertEquals("Captured Blueprint", BlueprintStore.get(host.server).find(id).orElseThrow().name());
        List<?> payloads = player.connection.receivedPayloads();
        // After saving, the last payload sent to the player clears both corners.
        assertEquals(new CaptureSelectionPayload(Optional.empty(), Optional.empty()), payloads.get(payloads.size() - 1));
        // The message carries the 3 x 2 x 2 size and the count of 3 stored blocks.
        assertTrue(saw(player, Component.translatable("message.mod_blueprint.capture.saved", 3, 2, 2, 3)));
        host.server.getPlayerList().leave(player);
    }

    @Test
    void saveNeedsTwoCornersWithinTheSizeLimits() {
        BlueprintHost host = RunningHost.get();
        ServerPlayer player = playerWithAxe(host, "CaptureLimitsT3");
        Component required = Component.translatable("message.mod_blueprint.capture.selection_required");

        NetworkRegistry.sendToServer(player, new SaveCapturedBlueprintPayload());
        assertTrue(saw(player, required));

        // Clearing here means the later match of the same required message proves a second
        // refusal, not the first one.
        player.receivedMessages().clear();
        click(player, new BlockPos(3100, 64, 0));
        // Corners 128 apart span 129 blocks on x; this selection is rejected, and the message
        // carries 128, 128 and 64.
        click(player, new BlockPos(3100 + 128, 64, 0));
        assertTrue(saw(player, Component.translatable("message.mod_blueprint.capture.selection_too_large", 128, 128, 64)));
        NetworkRegistry.sendToServer(player, new SaveCapturedBlueprintPayload());
        // The rejected selection is not kept, so saving still reports that a selection is needed,
        // and slot 1 stays empty after the ticks.
        assertTrue(saw(player, required));
        for (int i = 0; i < 3; i++) {
            host.server.tick();
        }
        assertTrue(player.getInventory().getItem(1).isEmpty());
        host.server.getPlayerList().leave(player);
    }

    private static ServerPlayer playerWithAxe(BlueprintHost host, String name) {
        ServerPlayer player = host.server.getPlayerList().join(name);
        player.getInventory().setItem(0, new ItemStack(BlueprintContent.BLUEPRINT_AXE.get()));
        player.getInventory().setSelectedSlot(0);
        return player;
    }

    private static void click(ServerPlayer player, BlockPos pos) {
        // Aims at the centre of the block's top face, as a click from above would.
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false));
    }

    private static boolean saw(ServerPlayer player, Component message) {
        // Compares resolved text, so a message matches when its translated string and arguments
        // read the same, whatever object built it.
        return player.receivedMessages().stream().anyMatch(m -> m.getString().equals(message.getString()));
    }
}
