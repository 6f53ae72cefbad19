// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries, written from this mod's callers.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    // Each registry initializes the class holding its vanilla entries before its first lookup.
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK,
            Identifier.withDefaultNamespace("air"), () -> init("net.minecraft.world.level.block.Blocks"));
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM,
            Identifier.withDefaultNamespace("air"), () -> init("net.minecraft.world.item.Items"));
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE,
            Identifier.withDefaultNamespace("pig"), () -> init("net.minecraft.world.entity.EntityType"));
    /**
     * The menu registry starts with no entries, no default and no init class in this stub, unlike
     * Minecraft, where it holds the vanilla menu types.
     */
    public static final Registry<MenuType<?>> MENU = new MappedRegistry<>(Registries.MENU);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE,
            null, () -> init("net.minecraft.world.level.block.entity.BlockEntityType"));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE,
            null, () -> init("net.minecraft.core.component.DataComponents"));

    private BuiltInRegistries() {
    }

    private static void init(String className) {
        try {
            Class.forName(className, true, BuiltInRegistries.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {
            // No vanilla entries for this registry.
        }
    }
}
