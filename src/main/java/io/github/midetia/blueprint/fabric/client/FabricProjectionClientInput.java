/*
 * Handles client input for blueprint projection, capture and build mode. Item and block use events
 * send blueprint books and blueprint items either to confirming an existing preview or to starting
 * one, and send blueprint axe clicks as capture corners. An end-of-tick handler resets client
 * state when the world or dimension changes and drops a stale book selection. The same handler
 * resolves the exit key in priority order, keeps the player inside the build-mode box, and applies
 * the rotate and mirror keys to the preview.
 */
package io.github.midetia.blueprint.fabric.client;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.midetia.blueprint.book.FabricBlueprintBookService;
import io.github.midetia.blueprint.client.projection.ProjectionClientState;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.data.component.BlueprintReference;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.fabric.client.screen.FabricBlueprintBookScreen;
import io.github.midetia.blueprint.fabric.client.screen.FabricBlueprintWorkspaceScreen;
import io.github.midetia.blueprint.fabric.network.book.FabricBookConfirmProjectionPayload;
import io.github.midetia.blueprint.fabric.network.capture.FabricCancelCaptureSelectionPayload;
import io.github.midetia.blueprint.fabric.network.capture.FabricCaptureCornerPayload;
import io.github.midetia.blueprint.fabric.network.capture.FabricSaveCapturedBlueprintPayload;
import io.github.midetia.blueprint.fabric.network.construction.FabricBuildModeExitPayload;
import io.github.midetia.blueprint.fabric.workspace.BlueprintWorkspaceDimensions;
import io.github.midetia.blueprint.network.projection.ConfirmProjectionPayload;
import io.github.midetia.blueprint.network.projection.RequestProjectionPreviewPayload;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class FabricProjectionClientInput {
    /**
     * Holds the level seen on the previous tick; a different instance means a world or dimension
     * switch, which invalidates the book selection.
     */
    private static Level lastClientLevel;
    /**
     * Defaults to B. What a press does depends on context, as resolved in handleBuildModeInput.
     */
    private static final KeyMapping EXIT_BUILD_MODE = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.mod_blueprint.exit_build_mode",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_B,
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("mod_blueprint", "blueprint"))
    ));

    private static final KeyMapping ROTATE_PROJECTION = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.mod_blueprint.rotate_projection",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_R,
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("mod_blueprint", "blueprint"))
    ));

    private static final KeyMapping MIRROR_PROJECTION = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.mod_blueprint.mirror_projection",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_M,
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("mod_blueprint", "blueprint"))
    ));

    private FabricProjectionClientInput() {
    }

    static void register() {
        UseItemCallback.EVENT.register((player, level, hand) -> useBlueprint(player, level, hand));
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            ItemStack stack = player.getItemInHand(hand);
            // The axe claims every block click on both sides, but only the client sends the
            // clicked position as a capture corner.
            if (stack.is(BlueprintContent.BLUEPRINT_AXE)) {
                if (level.isClientSide()) {
                    ClientPlayNetworking.send(new FabricCaptureCornerPayload(hit.getBlockPos()));
                }
                return InteractionResult.SUCCESS;
            }
            // Returning PASS lets the workbench's own use handling run instead of opening or
            // confirming a blueprint.
            if (level.getBlockState(hit.getBlockPos()).is(BlueprintContent.BLUEPRINT_WORKBENCH)) {
                return InteractionResult.PASS;
            }
            // Any other block click acts the same as using the item in the air.
            return useBlueprint(player, level, hand);
        });
        ClientTickEvents.END_CLIENT_TICK.register(FabricProjectionClientInput::handleBuildModeInput);
    }

    private static void handleBuildModeInput(Minecraft minecraft) {
        // With no player or world, all build, workspace and book state is dropped so that nothing
        // carries into the next session.
        if (minecraft.player == null || minecraft.level == null) {
            FabricBuildModeClientState.clear();
            FabricWorkspaceClientState.clear();
            FabricBookProjectionClientState.clear();
            lastClientLevel = null;
            return;
        }
        if (lastClientLevel != minecraft.level) {
            FabricBookProjectionClientState.clear();
            lastClientLevel = minecraft.level;
        }
        // A pending book choice lasts only while that exact book stays in the recorded hand;
        // switching items or hands clears it.
        if (FabricBookProjectionClientState.hasPendingBook() && !isHoldingSelectedBook(minecraft.player)) {
            FabricBookProjectionClientState.clear();
        }
        // Workspace state applies only inside the workspace dimension.
        if (!minecraft.level.dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) {
            FabricWorkspaceClientState.clear();
        }
        // The exit key is read only when no screen is open, and one press does a single action,
        // tried in this order: save a complete axe selection, cancel a partial one, cancel a
        // projection preview, leave build mode, or open the workspace screen when in the workspace
        // dimension.
        if (minecraft.gui.screen() == null && EXIT_BUILD_MODE.consumeClick()) {
            if (minecraft.player.getMainHandItem().is(BlueprintContent.BLUEPRINT_AXE)
                    || minecraft.player.getOffhandItem().is(BlueprintContent.BLUEPRINT_AXE)) {
                // The axe branches return early, so a press that saves or cancels a selection also
                // skips the clamp and the preview keys for this tick.
                if (FabricBlueprintCaptureClientState.hasCompleteSelection()) {
                    ClientPlayNetworking.send(new FabricSaveCapturedBlueprintPayload());
                    return;
                }
                if (FabricBlueprintCaptureClientState.hasSelection()) {
                    ClientPlayNetworking.send(new FabricCancelCaptureSelectionPayload());
                    return;
                }
            }
            if (ProjectionClientState.hasPreview()) {
                ProjectionClientState.cancelPreview();
                FabricBookProjectionClientState.clear();
            } else if (FabricBuildModeClientState.active()) {
                ClientPlayNetworking.send(new FabricBuildModeExitPayload());
            } else if (minecraft.level.dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) {
                minecraft.gui.setScreen(new FabricBlueprintWorkspaceScreen());
            }
        }
        // Outside build mode only the preview keys are handled and no position clamp applies.
        if (!FabricBuildModeClientState.active()) {
            handleProjectionPreviewInput(minecraft);
            return;
        }

        // The player is clamped into the build box plus a margin. With centre x 10 and radiusX 3,
        // x stays within 6.7 to 14.3, and y ranges from minY to maxY + 2.
        BlockPos center = FabricBuildModeClientState.tablePosition();
        double x = Mth.clamp(
                minecraft.player.getX(),
                center.getX() - FabricBuildModeClientState.radiusX() - 0.3,
                center.getX() + FabricBuildModeClientState.radiusX() + 1.3
        );
        double y = Mth.clamp(
                minecraft.player.getY(),
                FabricBuildModeClientState.minY(),
                FabricBuildModeClientState.maxY() + 2.0
        );
        double z = Mth.clamp(
                minecraft.player.getZ(),
                center.getZ() - FabricBuildModeClientState.radiusZ() - 0.3,
                center.getZ() + FabricBuildModeClientState.radiusZ() + 1.3
        );
        // The position is set only when the clamp actually moved it, so a player inside the box is
        // not repositioned every tick.
        if (x != minecraft.player.getX() || y != minecraft.player.getY() || z != minecraft.player.getZ()) {
            minecraft.player.setPos(x, y, z);
        }
        handleProjectionPreviewInput(minecraft);
    }

    private static void handleProjectionPreviewInput(Minecraft minecraft) {
        if (minecraft.gui.screen() != null) {
            return;
        }

        // The loops drain every click queued since the last tick, so two quick presses rotate
        // twice.
        while (ROTATE_PROJECTION.consumeClick()) {
            ProjectionClientState.rotatePreview();
        }
        while (MIRROR_PROJECTION.consumeClick()) {
            ProjectionClientState.mirrorPreview();
        }
    }

    private static InteractionResult useBlueprint(Player player,
                                                  Level level,
                                                  InteractionHand hand) {
        // Only the client side acts; on the server this handler passes through.
        if (!level.isClientSide()) {
            return InteractionResult.PASS;
        }

        ItemStack stack = player.getItemInHand(hand);
        if (stack.is(BlueprintContent.BLUEPRINT_BOOK)) {
            // Confirming needs a selected blueprint with an active preview, and the held book and
            // hand must match the recorded selection. Otherwise the book screen opens.
            UUID selected = FabricBookProjectionClientState.blueprintId().orElse(null);
            Optional<ProjectionTransform> transform = selected == null
                    ? Optional.empty()
                    : ProjectionClientState.previewTransform(selected);
            if (selected != null && transform.isPresent()) {
                Optional<UUID> bookId = FabricBlueprintBookService.bookId(stack);
                Optional<UUID> pendingBookId = bookId.flatMap(value -> FabricBookProjectionClientState.bookFor(
                        value,
                        selected,
                        hand == InteractionHand.OFF_HAND));
                if (pendingBookId.isPresent()) {
                    ClientPlayNetworking.send(new FabricBookConfirmProjectionPayload(
                            pendingBookId.get(),
                            selected,
                            hand == InteractionHand.OFF_HAND,
                            transform.get(),
                            ProjectionClientState.previewDistance()
                    ));
                    // Clearing after sending means the next use of the book opens its screen again
                    // instead of resending.
                    FabricBookProjectionClientState.clear();
                    return InteractionResult.SUCCESS;
                }
            }

            Minecraft.getInstance().gui.setScreen(new FabricBlueprintBookScreen(stack, hand));
            return InteractionResult.SUCCESS;
        }

        // Only a blueprint item that carries a reference component counts; anything else passes on
        // to normal use.
        BlueprintReference reference = stack.is(BlueprintContent.BLUEPRINT)
                ? stack.get(BlueprintContent.BLUEPRINT_REFERENCE)
                : null;
        if (reference == null) {
            return InteractionResult.PASS;
        }

        boolean offHand = hand == InteractionHand.OFF_HAND;
        // If a preview is already showing for this blueprint, it is confirmed with its transform
        // and distance. If none is showing, one is requested from the server, so the first use
        // previews and the second confirms.
        Optional<ProjectionTransform> transform = ProjectionClientState.previewTransform(reference.blueprintId());
        if (transform.isPresent()) {
            ClientPlayNetworking.send(new ConfirmProjectionPayload(
                    reference.blueprintId(),
                    offHand,
                    transform.get(),
                    ProjectionClientState.previewDistance()
            ));
            // Either way, using a blueprint item cancels any pending book selection.
            FabricBookProjectionClientState.clear();
        } else {
            FabricBookProjectionClientState.clear();
            ClientPlayNetworking.send(new RequestProjectionPreviewPayload(reference.blueprintId(), offHand));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * True when either hand holds the recorded book in the recorded hand: the main hand is checked
     * with offHand false and the off hand with true.
     */
    private static boolean isHoldingSelectedBook(Player player) {
        return FabricBlueprintBookService.bookId(player.getMainHandItem())
                .map(bookId -> FabricBookProjectionClientState.matchesHeldBook(bookId, false))
                .orElse(false)
                || FabricBlueprintBookService.bookId(player.getOffhandItem())
                .map(bookId -> FabricBookProjectionClientState.matchesHeldBook(bookId, true))
                .orElse(false);
    }
}
