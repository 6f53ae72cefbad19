// Stand-in for Minecraft's net.minecraft.world.level.block.Block, written from this mod's callers.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public class Block extends BlockBehaviour {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    // setBlock flags.
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
    public static final int UPDATE_KNOWN_SHAPE = 16;

    // Numeric state ids: every state of every registered block, blocks in registration order (air first),
    // each block's states in StateDefinition order. Ids never change once given out.
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> ID_BY_STATE = new IdentityHashMap<>();
    private static final Map<Block, Boolean> INDEXED = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    // Blocks keep no state but their properties, so decoding builds a fresh block from default properties.
    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    // The state a block item places: the default one, unless a block overrides it.
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    // The item with the same id as this block (air if there is none).
    public Item asItem() {
        return BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(this));
    }

    // The block with the same id as the item (air if there is none).
    public static Block byItem(Item item) {
        if (item == null) {
            return Blocks.AIR;
        }
        return BuiltInRegistries.BLOCK.getValue(BuiltInRegistries.ITEM.getKey(item));
    }

    public String getDescriptionId() {
        Identifier id = properties.id() != null ? properties.id().identifier() : BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public static synchronized int getId(BlockState state) {
        if (state == null) {
            return 0;
        }
        Integer id = ID_BY_STATE.get(state);
        if (id == null) {
            indexRegistered();
            index(state.getBlock());
            id = ID_BY_STATE.get(state);
        }
        return id;
    }

    // Air for an unknown id.
    public static synchronized BlockState stateById(int id) {
        if (id < 0 || id >= STATES_BY_ID.size()) {
            indexRegistered();
        }
        return id >= 0 && id < STATES_BY_ID.size() ? STATES_BY_ID.get(id) : Blocks.AIR.defaultBlockState();
    }

    private static void indexRegistered() {
        index(Blocks.AIR);
        BuiltInRegistries.BLOCK.stream().forEach(Block::index);
    }

    private static void index(Block block) {
        if (INDEXED.put(block, Boolean.TRUE) == null) {
            for (BlockState state : block.stateDefinition.getPossibleStates()) {
                ID_BY_STATE.put(state, STATES_BY_ID.size());
                STATES_BY_ID.add(state);
            }
        }
    }

    // What breaking the block yields: its item, once per block (beds from the head, two-block-high blocks
    // from the lower half), a potted plant also its plant. Container contents drop separately.
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        List<ItemStack> drops = new ArrayList<>();
        if (state.hasProperty(BlockStateProperties.BED_PART) && state.getValue(BlockStateProperties.BED_PART) != BedPart.HEAD
                || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != DoubleBlockHalf.LOWER) {
            return drops;
        }
        if (state.getBlock() instanceof FlowerPotBlock pot) {
            drops.add(new ItemStack(Items.FLOWER_POT, 1));
            Item plant = pot.getPotted().asItem();
            if (plant != Items.AIR) {
                drops.add(new ItemStack(plant, 1));
            }
            return drops;
        }
        Item item = state.getBlock().asItem();
        if (item != Items.AIR) {
            drops.add(new ItemStack(item, 1));
        }
        return drops;
    }

    // Drops the stack as an item entity at the centre of the block.
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (!stack.isEmpty()) {
            level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
