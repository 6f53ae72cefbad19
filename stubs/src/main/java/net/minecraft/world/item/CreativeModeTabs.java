// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs, written from this mod's callers.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the vanilla creative tabs (interned, so == works); the host posts one contents event per key. */
public final class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("creative_mode_tab"));

    /**
     * Only two keys here; Minecraft defines many more vanilla tabs.
     */
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = key("functional_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name));
    }

    public static List<ResourceKey<CreativeModeTab>> allTabs() {
        return List.of(FUNCTIONAL_BLOCKS, TOOLS_AND_UTILITIES);
    }
}
