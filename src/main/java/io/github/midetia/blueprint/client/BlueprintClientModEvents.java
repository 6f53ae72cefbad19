/*
 * Registers the mod's client-side hooks on the mod event bus, for the client distribution only. It
 * maps three menu types to their screens, attaches renderers to the building chest block entity
 * and the snapshot entity, and gives the building chest item a custom item renderer. It also
 * registers three key mappings. Every handler is static and keeps no state, and the private
 * constructor blocks instantiation.
 */
package io.github.midetia.blueprint.client;

import io.github.midetia.blueprint.client.chest.BuildingChestItemRenderer;
import io.github.midetia.blueprint.client.chest.BuildingChestRenderer;
import io.github.midetia.blueprint.client.workbench.snapshot.BlueprintSnapshotRenderer;
import io.github.midetia.blueprint.content.BlueprintContent;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "mod_blueprint", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BlueprintClientModEvents {
    private BlueprintClientModEvents() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Each factory receives the opened menu, the inventory and the title, and builds a new
        // screen every time a menu of that type opens on the client.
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
        // The constructor references act as provider factories that take a renderer context, so
        // the game builds the renderer instances itself when renderers are created.
        event.registerBlockEntityRenderer(BlueprintContent.BUILDING_CHEST_BLOCK_ENTITY.get(), BuildingChestRenderer::new);
        event.registerEntityRenderer(BlueprintContent.BLUEPRINT_SNAPSHOT_ENTITY.get(), BlueprintSnapshotRenderer::new);
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(
            new IClientItemExtensions() {
                // Created once with the extension object, so every building chest item render
                // reuses this single renderer instance.
                private final BlockEntityWithoutLevelRenderer renderer = new BuildingChestItemRenderer();

                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    return this.renderer;
                }
            },
            BlueprintContent.BUILDING_CHEST_ITEM.get()
        );
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // The mapping objects come from BlueprintClientEvents, and registering them here is what
        // lets the game track and rebind those keys.
        event.register(BlueprintClientEvents.openWorkspaceMenuKey());
        event.register(BlueprintClientEvents.rotateProjectionKey());
        event.register(BlueprintClientEvents.mirrorProjectionKey());
    }
}
