/*
 * Adds the mod's three block items to the vanilla functional blocks tab and its three handheld
 * items to the tools and utilities tab, leaving every other tab untouched.
 */
package io.github.midetia.blueprint.content;

import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

/** Adds Blueprint creative menu entries to normal Minecraft tabs. */
public final class BlueprintCreativeTabEvents {

    private BlueprintCreativeTabEvents() {
    }

    /**
     * Runs once for each tab being built. Each accept appends an entry, so the order of the calls
     * is the order in which the items appear within that tab.
     */
    public static void addCreativeItems(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(BlueprintContent.BLUEPRINT_WORKBENCH_ITEM);
            event.accept(BlueprintContent.BUILDING_CHEST_ITEM);
            event.accept(BlueprintContent.MASTER_CONSTRUCTION_TABLE_ITEM);
        }

        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(BlueprintContent.BLUEPRINT.get());
            event.accept(BlueprintContent.BLUEPRINT_AXE.get());
            event.accept(BlueprintContent.BLUEPRINT_BOOK.get());
        }
    }
}
