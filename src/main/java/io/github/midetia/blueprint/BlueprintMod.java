/*
 * Mod entry point that does all of its wiring in the constructor. Content, network and the
 * creative-tab listener are registered on the mod event bus passed in. The workspace lifecycle,
 * projection, construction, build-mode and capture services are each set up through their static
 * register() calls. Registration happens only here and once, so any new service needs a call added
 * to this constructor to become active.
 */
package io.github.midetia.blueprint;

import io.github.midetia.blueprint.capture.BlueprintCaptureService;
import io.github.midetia.blueprint.construction.BuildModeService;
import io.github.midetia.blueprint.construction.ConstructionTableService;
import io.github.midetia.blueprint.construction.MasterTableService;
import io.github.midetia.blueprint.content.BlueprintContent;
import io.github.midetia.blueprint.content.BlueprintCreativeTabEvents;
import io.github.midetia.blueprint.network.BlueprintNetwork;
import io.github.midetia.blueprint.projection.ProjectionAnchorService;
import io.github.midetia.blueprint.projection.ProjectionMatchService;
import io.github.midetia.blueprint.projection.ProjectionSyncService;
import io.github.midetia.blueprint.workspace.WorkspaceLifecycleEvents;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/**
 * Blueprint 主类，并注册当前模块的初始内容。
 */
@Mod(BlueprintMod.MOD_ID)
public final class BlueprintMod {
    public static final String MOD_ID = "mod_blueprint";

    public BlueprintMod(IEventBus modEventBus, ModContainer modContainer) {
        BlueprintContent.register(modEventBus);
        BlueprintNetwork.register(modEventBus);
        modEventBus.addListener(BlueprintCreativeTabEvents::addCreativeItems);

        WorkspaceLifecycleEvents.register();
        ProjectionSyncService.register();
        ProjectionAnchorService.register();
        ProjectionMatchService.register();
        ConstructionTableService.register();
        MasterTableService.register();
        BuildModeService.register();
        BlueprintCaptureService.register();
    }
}
