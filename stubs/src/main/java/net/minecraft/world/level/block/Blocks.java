// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: a small set of vanilla blocks, registered into
// BuiltInRegistries.BLOCK when this class initializes. Only blocks the mod names (in code or strings) are here.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()));
    public static final Block GRASS_BLOCK = register("grass_block", new SnowyDirtBlock(BlockBehaviour.Properties.of()));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of()));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(BlockBehaviour.Properties.of()));
    public static final Block PODZOL = register("podzol", new SnowyDirtBlock(BlockBehaviour.Properties.of()));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(BlockBehaviour.Properties.of()));
    public static final Block MYCELIUM = register("mycelium", new SnowyDirtBlock(BlockBehaviour.Properties.of()));
    public static final Block DIRT_PATH = register("dirt_path", new Block(BlockBehaviour.Properties.of()));
    public static final Block FARMLAND = register("farmland", new FarmBlock(BlockBehaviour.Properties.of()));
    public static final Block MUD = register("mud", new Block(BlockBehaviour.Properties.of()));
    public static final Block PACKED_MUD = register("packed_mud", new Block(BlockBehaviour.Properties.of()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(BlockBehaviour.Properties.of()));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of()));
    // A plant: stands only on a soil block.
    public static final Block SHORT_GRASS = register("short_grass", new Block(BlockBehaviour.Properties.of()) {
        // Minecraft's short grass is a TallGrassBlock that accepts any dirt-tagged block or
        // farmland below; this stub checks a fixed list of the blocks registered here instead.
        @Override
        protected boolean canSurvive(BlockState state, Level level, BlockPos pos) {
            Block below = level.getBlockState(pos.below()).getBlock();
            return below == GRASS_BLOCK || below == DIRT || below == COARSE_DIRT || below == PODZOL
                    || below == ROOTED_DIRT || below == MYCELIUM || below == FARMLAND || below == MUD;
        }
    });
    public static final Block IRON_CHAIN = register("iron_chain", new ChainBlock(BlockBehaviour.Properties.of()));
    /**
     * A plain Block here, not Minecraft's CraftingTableBlock, which supplies the crafting menu.
     */
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(BlockBehaviour.Properties.of().sound(SoundType.WOOD)));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().sound(SoundType.WOOD)));
    public static final Block LECTERN = register("lectern", new LecternBlock(BlockBehaviour.Properties.of().sound(SoundType.WOOD)));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(BlockBehaviour.Properties.of().sound(SoundType.WOOD)));
    public static final Block FLOWER_POT = register("flower_pot", new FlowerPotBlock(AIR, BlockBehaviour.Properties.of()));
    public static final Block RED_BED = register("red_bed", new BedBlock(BlockBehaviour.Properties.of().sound(SoundType.WOOD)));

    private Blocks() {
    }

    /**
     * Unlike Minecraft's registration, the block is built before it is registered and no id is set
     * in its properties.
     */
    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
