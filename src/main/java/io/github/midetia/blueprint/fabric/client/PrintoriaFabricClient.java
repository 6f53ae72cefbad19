/*
 * Client entry point that Fabric calls once to set up the mod's client side. It first registers
 * the networking receivers, then the input, overlay and world rendering hooks. Last, it binds the
 * mod's menu types, block entity and entity to their screens and renderers, and logs a start
 * message.
 */
package io.github.midetia.blueprint.fabric.client;

import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.fabric.client.chest.FabricBuildingChestRenderer;
import io.github.midetia.blueprint.fabric.client.projection.FabricProjectionClientRendering;
import io.github.midetia.blueprint.fabric.client.screen.FabricBlueprintWorkbenchScreen;
import io.github.midetia.blueprint.fabric.client.screen.FabricConstructionTableScreen;
import io.github.midetia.blueprint.fabric.client.screen.FabricMasterConstructionTableScreen;
import io.github.midetia.blueprint.fabric.client.screen.snapshot.FabricBlueprintSnapshotRenderer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrintoriaFabricClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Printoria/Client");

    @Override
    public void onInitializeClient() {
        // Networking receivers come first. Each register() call installs the static handlers for
        // one area.
        FabricProjectionClientNetworking.register();
        FabricWorkbenchClientNetworking.register();
        FabricBlueprintFileExchange.register();
        FabricWorkspaceClientNetworking.register();
        FabricProjectionClientInput.register();
        FabricBlueprintBookInventoryOverlay.register();
        FabricBuildModeClientRendering.register();
        FabricBlueprintCaptureRendering.register();
        FabricProjectionClientRendering.register();
        // The building chest menu opens FabricConstructionTableScreen. That is the screen whose
        // presence sends master table detail payloads to the construction table state.
        MenuScreens.register(
                BlueprintContent.BUILDING_CHEST_MENU,
                FabricConstructionTableScreen::new
        );
        MenuScreens.register(
                BlueprintContent.MASTER_CONSTRUCTION_TABLE_MENU,
                FabricMasterConstructionTableScreen::new
        );
        MenuScreens.register(
                BlueprintContent.BLUEPRINT_WORKBENCH_MENU,
                FabricBlueprintWorkbenchScreen::new
        );
        // Renderers are passed as constructor references, which the registries use as factories.
        BlockEntityRenderers.register(
                BlueprintContent.BUILDING_CHEST_BLOCK_ENTITY,
                FabricBuildingChestRenderer::new
        );
        EntityRendererRegistry.register(
                BlueprintContent.BLUEPRINT_SNAPSHOT_ENTITY,
                FabricBlueprintSnapshotRenderer::new
        );
        LOGGER.info("Starting Printoria Fabric client support");
    }
}
