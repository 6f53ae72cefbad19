/*
 * Checks that starting the shared host registers exactly the mod's expected blocks, items, menus,
 * block entity types, entity types and data component types. It also checks for a workbench_action
 * payload and the mod's entries in two creative tabs. Registry ids are compared sorted, while
 * creative tab entries keep the order the tab event collected them in, so those assertions also
 * fix that order.
 */
package io.github.midetia.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.midetia.blueprint.example.BlueprintHost;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class BlueprintModStartTest {
    @Test
    void startRegistersTheModsContent() {
        // The host comes from RunningHost, so this test sees whatever the one shared start
        // registered.
        BlueprintHost host = RunningHost.get();

        // Each list holds the mod-namespace paths sorted alphabetically, so the order of
        // registration does not affect the comparison.
        assertEquals(List.of("blueprint_workbench", "building_chest", "master_construction_table"), ids(BuiltInRegistries.BLOCK));
        assertEquals(List.of("blueprint", "blueprint_axe", "blueprint_book", "blueprint_workbench", "building_chest",
                "master_construction_table"), ids(BuiltInRegistries.ITEM));
        assertEquals(List.of("blueprint_workbench", "building_chest", "master_construction_table"), ids(BuiltInRegistries.MENU));
        assertEquals(List.of("blueprint_workbench", "building_chest", "master_construction_table"),
                ids(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(List.of("blueprint_snapshot", "projection_anchor"), ids(BuiltInRegistries.ENTITY_TYPE));
        assertEquals(List.of("blueprint_book_reference", "blueprint_reference"), ids(BuiltInRegistries.DATA_COMPONENT_TYPE));
        // Only that the payload type is registered is checked, not how it is handled.
        assertTrue(NetworkRegistry.get(Identifier.fromNamespaceAndPath("mod_blueprint", "workbench_action")) != null);
        assertEquals(List.of("blueprint_workbench", "building_chest", "master_construction_table"),
                tab(host, CreativeModeTabs.FUNCTIONAL_BLOCKS));
        assertEquals(List.of("blueprint", "blueprint_axe", "blueprint_book"), tab(host, CreativeModeTabs.TOOLS_AND_UTILITIES));
    }

    private static <T> List<String> ids(Registry<T> registry) {
        // Keeps only the mod_blueprint namespace and compares bare paths, sorted, so vanilla
        // content never appears in the result.
        return registry.stream().map(registry::getKey).filter(id -> id.getNamespace().equals("mod_blueprint"))
                .map(Identifier::getPath).sorted().toList();
    }

    private static List<String> tab(BlueprintHost host, ResourceKey<CreativeModeTab> tab) {
        // Reads the tab's event captured at start and maps each collected stack to its item's
        // registry path, keeping the event's order.
        return host.creativeTabs.get(tab).getEntries().stream()
                .map(ItemStack::getItem).map(item -> BuiltInRegistries.ITEM.getKey(item).getPath()).toList();
    }
}
