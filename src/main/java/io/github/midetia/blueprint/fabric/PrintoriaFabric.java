/*
 * Bootstraps the mod on Fabric. onInitialize is the common entry point and runs a fixed sequence
 * of static registrations: game content and creative tabs first, then network payload types and
 * handlers, then the workspace, projection, construction, build-mode, master-table and capture
 * services. It ends by logging a start message.
 */
package io.github.midetia.blueprint.fabric;

import io.github.midetia.blueprint.capture.FabricBlueprintCaptureService;
import io.github.midetia.blueprint.construction.FabricBuildModeService;
import io.github.midetia.blueprint.construction.FabricConstructionTableDetailService;
import io.github.midetia.blueprint.construction.FabricConstructionTableService;
import io.github.midetia.blueprint.construction.FabricMasterTableRegistry;
import io.github.midetia.blueprint.construction.FabricMasterTableService;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.BlueprintCreativeTabEvents;
import io.github.midetia.blueprint.fabric.network.FabricProjectionNetworking;
import io.github.midetia.blueprint.fabric.network.FabricWorkbenchNetworking;
import io.github.midetia.blueprint.fabric.network.FabricWorkspaceNetworking;
import io.github.midetia.blueprint.fabric.workbench.FabricWorkbenchDetailSyncService;
import io.github.midetia.blueprint.fabric.workspace.FabricWorkspaceAutoSaveAccess;
import io.github.midetia.blueprint.fabric.workspace.FabricWorkspaceLifecycle;
import io.github.midetia.blueprint.projection.FabricProjectionAnchorService;
import io.github.midetia.blueprint.projection.FabricProjectionMatchService;
import io.github.midetia.blueprint.projection.FabricProjectionSyncService;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrintoriaFabric implements ModInitializer {
    /**
     * Namespace identifier; the same prefix appears in translation keys such as those the client
     * file exchange uses for its chat messages.
     */
    public static final String MOD_ID = "mod_blueprint";
    /**
     * Shared logger, named after the display name rather than after MOD_ID.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("Printoria");

    @Override
    public void onInitialize() {
        BlueprintContent.initialize();
        BlueprintCreativeTabEvents.register();
        // Payload types are registered before any of the networking and service registrations that
        // follow.
        FabricProjectionNetworking.registerPayloadTypes();
        FabricWorkbenchNetworking.register();
        FabricWorkspaceNetworking.register();
        FabricWorkbenchDetailSyncService.register();
        FabricWorkspaceLifecycle.register();
        FabricWorkspaceAutoSaveAccess.register();
        FabricProjectionSyncService.register();
        FabricProjectionAnchorService.register();
        FabricProjectionMatchService.register();
        FabricConstructionTableService.register();
        FabricConstructionTableDetailService.register();
        FabricBuildModeService.register();
        // The master-table registry hooks its lifecycle before the master-table service itself
        // registers.
        FabricMasterTableRegistry.registerLifecycle();
        FabricMasterTableService.register();
        FabricBlueprintCaptureService.register();
        LOGGER.info("Starting Printoria Fabric for Minecraft 26.2");
    }
}
