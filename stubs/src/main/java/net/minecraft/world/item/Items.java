// Stand-in for Minecraft's net.minecraft.world.item.Items, written from this mod's callers.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The built-in items the mod names, plus the items of the stand-in's vanilla blocks; loading this class registers them. */
public final class Items {
    /**
     * Only these items are registered in this stub. Vanilla registers every built-in item, so any
     * other id, for example one read by ItemStack.CODEC, is unknown here.
     */
    public static final Item AIR = register("air", 64);
    /**
     * These items, like SPAWNER below, are plain Items in this stub, so use and useOn pass. In
     * vanilla, the armor stand, frame, painting and minecart items place their entity, and the
     * spawner item places its block.
     */
    public static final Item ARMOR_STAND = register("armor_stand", 16);
    public static final Item ITEM_FRAME = register("item_frame", 64);
    public static final Item GLOW_ITEM_FRAME = register("glow_item_frame", 64);
    public static final Item PAINTING = register("painting", 64);
    public static final Item MINECART = register("minecart", 1);
    public static final Item CHEST_MINECART = register("chest_minecart", 1);
    public static final Item FURNACE_MINECART = register("furnace_minecart", 1);
    public static final Item HOPPER_MINECART = register("hopper_minecart", 1);
    public static final Item TNT_MINECART = register("tnt_minecart", 1);
    public static final Item COMMAND_BLOCK_MINECART = register("command_block_minecart", 1);
    public static final Item SPAWNER = register("spawner", 64);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item COARSE_DIRT = block(Blocks.COARSE_DIRT);
    public static final Item PODZOL = block(Blocks.PODZOL);
    public static final Item ROOTED_DIRT = block(Blocks.ROOTED_DIRT);
    public static final Item MYCELIUM = block(Blocks.MYCELIUM);
    public static final Item DIRT_PATH = block(Blocks.DIRT_PATH);
    public static final Item FARMLAND = block(Blocks.FARMLAND);
    public static final Item MUD = block(Blocks.MUD);
    public static final Item PACKED_MUD = block(Blocks.PACKED_MUD);
    public static final Item SNOW_BLOCK = block(Blocks.SNOW_BLOCK);
    public static final Item BEDROCK = block(Blocks.BEDROCK);
    public static final Item SHORT_GRASS = block(Blocks.SHORT_GRASS);
    public static final Item IRON_CHAIN = block(Blocks.IRON_CHAIN);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item LECTERN = block(Blocks.LECTERN);
    public static final Item OAK_STAIRS = block(Blocks.OAK_STAIRS);
    public static final Item FLOWER_POT = block(Blocks.FLOWER_POT);
    public static final Item RED_BED = register(BuiltInRegistries.BLOCK.getKey(Blocks.RED_BED),
            properties -> new BedItem(Blocks.RED_BED, properties.stacksTo(1)));

    private Items() {
    }

    private static Item register(String name, int maxStackSize) {
        return register(Identifier.withDefaultNamespace(name), properties -> new Item(properties.stacksTo(maxStackSize)));
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block), properties -> new BlockItem(block, properties));
    }

    private static Item register(Identifier id, Function<Item.Properties, Item> factory) {
        Item item = factory.apply(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)));
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }
}
