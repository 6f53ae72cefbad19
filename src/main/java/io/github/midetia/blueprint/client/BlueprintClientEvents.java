/*
 * Registers the mod's client screens, renderers and three key mappings, and turns player input
 * into capture, build-mode and projection actions. Each client tick, one press of the workspace
 * key is dispatched by priority to saving a capture, leaving build mode, opening the workspace
 * screen or cancelling a preview; rotate and mirror act on the preview only when no screen is
 * open. Use-item input while holding a blueprint or a matching blueprint book first asks the
 * server for a preview, and once ProjectionClientState has a transform for that blueprint,
 * confirms it with that transform and the current distance. Scrolling while a preview exists
 * changes its distance instead.
 */
package io.github.midetia.blueprint.client;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.midetia.blueprint.book.BlueprintBookService;
import io.github.midetia.blueprint.client.book.BlueprintBookClientState;
import io.github.midetia.blueprint.client.capture.BlueprintCaptureClientState;
import io.github.midetia.blueprint.client.chest.BuildingChestRenderer;
import io.github.midetia.blueprint.client.construction.BuildModeClientState;
import io.github.midetia.blueprint.client.projection.ProjectionClientState;
import io.github.midetia.blueprint.client.workbench.snapshot.BlueprintSnapshotRenderer;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.item.BlueprintItemFactory;
import io.github.midetia.blueprint.data.projection.ProjectionTransform;
import io.github.midetia.blueprint.network.book.ConfirmBookProjectionPayload;
import io.github.midetia.blueprint.network.book.RequestBookProjectionPayload;
import io.github.midetia.blueprint.network.capture.SaveCapturedBlueprintPayload;
import io.github.midetia.blueprint.network.construction.BuildModeExitPayload;
import io.github.midetia.blueprint.network.projection.ConfirmProjectionPayload;
import io.github.midetia.blueprint.network.projection.RequestProjectionPreviewPayload;
import io.github.midetia.blueprint.workspace.BlueprintDimensions;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "mod_blueprint", value = Dist.CLIENT)
public final class BlueprintClientEvents {
    /**
     * Shared by all three mappings; registerKeyMappings registers it ahead of the mappings that
     * use it.
     */
    private static final KeyMapping.Category KEY_CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("mod_blueprint", "blueprint"));
    /**
     * Default key is B; the string is the translation key shown in the controls menu.
     */
    private static final KeyMapping OPEN_WORKSPACE_MENU = new KeyMapping(
            "key.mod_blueprint.open_workspace_menu",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_B,
            KEY_CATEGORY
    );
    private static final KeyMapping ROTATE_PROJECTION = new KeyMapping(
            "key.mod_blueprint.rotate_projection",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            KEY_CATEGORY
    );
    private static final KeyMapping MIRROR_PROJECTION = new KeyMapping(
            "key.mod_blueprint.mirror_projection",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_M,
            KEY_CATEGORY
    );

    private BlueprintClientEvents() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Each registration ties a menu type to the screen built when the server opens that menu;
        // the building chest menu opens ConstructionTableScreen.
        event.register(
                BlueprintContent.BLUEPRINT_WORKBENCH_MENU.get(),
                (menu, inventory, title) -> new BlueprintWorkbenchScreen(menu, inventory, title)
        );
        event.register(
                BlueprintContent.BUILDING_CHEST_MENU.get(),
                (menu, inventory, title) -> new ConstructionTableScreen(menu, inventory, title)
        );
        event.register(
                BlueprintContent.MASTER_CONSTRUCTION_TABLE_MENU.get(),
                (menu, inventory, title) -> new MasterConstructionTableScreen(menu, inventory, title)
        );
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The building chest block entity and the snapshot entity get their own renderers here.
        event.registerBlockEntityRenderer(
                BlueprintContent.BUILDING_CHEST_BLOCK_ENTITY.get(),
                BuildingChestRenderer::new
        );
        event.registerEntityRenderer(
                BlueprintContent.BLUEPRINT_SNAPSHOT_ENTITY.get(),
                BlueprintSnapshotRenderer::new
        );
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.registerCategory(KEY_CATEGORY);
        event.register(OPEN_WORKSPACE_MENU);
        event.register(ROTATE_PROJECTION);
        event.register(MIRROR_PROJECTION);
    }

    @SubscribeEvent
    public static void openWorkspaceMenu(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // consumeClick takes one queued press, and only the first matching branch runs. For
        // example, holding the blueprint axe with a selection inside the workspace dimension saves
        // the capture and does not open the workspace screen. The press is consumed even when a
        // screen is open, in which case no branch matches and it is dropped.
        if (OPEN_WORKSPACE_MENU.consumeClick()) {
            if (minecraft.gui.screen() == null
                    && minecraft.player != null
                    && BlueprintCaptureClientState.hasSelection()
                    && (minecraft.player.getMainHandItem().is(BlueprintContent.BLUEPRINT_AXE.get())
                    || minecraft.player.getOffhandItem().is(BlueprintContent.BLUEPRINT_AXE.get()))) {
                // The axe may be in either hand, and a selection must exist, for the key to mean
                // saving the capture.
                ClientPacketDistributor.sendToServer(new SaveCapturedBlueprintPayload());
            } else if (minecraft.gui.screen() == null && BuildModeClientState.active()) {
                // Build mode exit needs no player or level check, only that the client believes
                // build mode is active.
                ClientPacketDistributor.sendToServer(new BuildModeExitPayload());
            } else if (minecraft.gui.screen() == null
                    && minecraft.player != null
                    && minecraft.level != null
                    && minecraft.level.dimension().equals(BlueprintDimensions.WORKSPACE_LEVEL)) {
                // The workspace screen opens only when the player is in the workspace dimension
                // and neither earlier branch applied.
                minecraft.gui.setScreen(new BlueprintWorkspaceScreen());
            } else if (minecraft.gui.screen() == null && ProjectionClientState.hasPreview()) {
                // Otherwise the key cancels a pending projection preview.
                ProjectionClientState.cancelPreview();
                // Clearing the book source as well means a later book use no longer matches the
                // book branch until a new source is set.
                BlueprintBookClientState.clearProjectionSource();
            }
        }
        // Because of the short-circuit, consumeClick is reached only with no screen open, unlike
        // the workspace key above.
        if (minecraft.gui.screen() == null && ROTATE_PROJECTION.consumeClick()) {
            ProjectionClientState.rotatePreview();
        }
        if (minecraft.gui.screen() == null && MIRROR_PROJECTION.consumeClick()) {
            ProjectionClientState.mirrorPreview();
        }
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() == null && ProjectionClientState.hasPreview()) {
            // The scroll delta is negated, so scrolling up by 1.0 passes -1.0 and shortens the
            // distance. Cancelling keeps the scroll from reaching its normal handling.
            ProjectionClientState.adjustPreviewDistance(-event.getScrollDeltaY());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void useBlueprintForProjection(InputEvent.InteractionKeyMappingTriggered event) {
        // Only the use key matters here; attack and pick inputs pass through untouched.
        if (!event.isUseItem()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.gui.screen() != null) {
            return;
        }
        // Uses aimed at the workbench go to the block instead of arming a projection.
        if (targetsWorkbench(minecraft)) {
            return;
        }
        // The hand that fired the event decides which stack is checked, so off-hand blueprints
        // work too.
        ItemStack heldStack = minecraft.player.getItemInHand(event.getHand());
        Optional<UUID> heldBookId = BlueprintBookService.bookId(heldStack);
        Optional<BlueprintBookClientState.ProjectionSource> bookSource =
                BlueprintBookClientState.pendingProjection();
        // The book branch runs only for a blueprint book while a pending book projection exists,
        // and when the held book has no id or the same id as that source. With a source from book
        // A and book B in hand, control falls through to the plain blueprint path below.
        if (heldStack.is(BlueprintContent.BLUEPRINT_BOOK.get())
                && bookSource.isPresent()
                && (heldBookId.isEmpty() || heldBookId.get().equals(bookSource.get().bookId()))) {
            // Cancelling without a swing stops the normal item use and the hand animation.
            event.setCanceled(true);
            event.setSwingHand(false);
            // With a transform already present for this blueprint, the use confirms the
            // projection; otherwise it asks the server for a preview, so the first use requests
            // and a later one confirms.
            Optional<ProjectionTransform> transform =
                    ProjectionClientState.previewTransform(bookSource.get().blueprintId());
            if (transform.isPresent()) {
                ClientPacketDistributor.sendToServer(new ConfirmBookProjectionPayload(
                        bookSource.get().bookId(),
                        bookSource.get().blueprintId(),
                        event.getHand() == InteractionHand.OFF_HAND,
                        transform.get(),
                        ProjectionClientState.previewDistance()
                ));
                // The source is cleared only after confirming; after a request it stays, so the
                // next use can confirm.
                BlueprintBookClientState.clearProjectionSource();
            } else {
                ClientPacketDistributor.sendToServer(new RequestBookProjectionPayload(
                        bookSource.get().bookId(),
                        bookSource.get().blueprintId()
                ));
            }
            return;
        }
        // Any held item carrying a blueprint id takes this path; items without one leave the event
        // untouched.
        BlueprintItemFactory.blueprintId(minecraft.player.getItemInHand(event.getHand())).ifPresent(blueprintId -> {
            event.setCanceled(true);
            event.setSwingHand(false);
            Optional<ProjectionTransform> transform = ProjectionClientState.previewTransform(blueprintId);
            if (transform.isPresent()) {
                ClientPacketDistributor.sendToServer(new ConfirmProjectionPayload(
                        blueprintId,
                        event.getHand() == InteractionHand.OFF_HAND,
                        transform.get(),
                        ProjectionClientState.previewDistance()
                ));
            } else {
                // Unlike the book request, the plain preview request also tells the server which
                // hand holds the blueprint.
                ClientPacketDistributor.sendToServer(new RequestProjectionPreviewPayload(
                        blueprintId,
                        event.getHand() == InteractionHand.OFF_HAND
                ));
            }
        });
    }

    /**
     * hitResult can be a miss or an entity hit, and only block hits are checked. level is non-null
     * here because the caller returns early when it is null.
     */
    private static boolean targetsWorkbench(Minecraft minecraft) {
        return minecraft.hitResult instanceof BlockHitResult hit
                && minecraft.level.getBlockState(hit.getBlockPos()).is(BlueprintContent.BLUEPRINT_WORKBENCH.get());
    }
}
