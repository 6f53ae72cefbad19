// Stand-in for Minecraft's net.minecraft.world.level.Level, written from this mod's callers.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData.RespawnData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/**
 * A dimension: its key, registries, height range, blocks (air where unset), the block entities of
 * EntityBlock states, its entities and a spawn point. A Level that is not a
 * ServerLevel is a client's view (isClientSide).
 */
public abstract class Level implements BlockGetter {
    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = ResourceKey.codec(Registries.DIMENSION);
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final HolderLookup.Provider registries;
    private final int minY;
    private final int height;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private RespawnData respawnData;

    protected Level(ResourceKey<Level> dimension, HolderLookup.Provider registries) {
        this(dimension, registries, -64, 384);
    }

    protected Level(ResourceKey<Level> dimension, HolderLookup.Provider registries, int minY, int height) {
        this.dimension = dimension;
        this.registries = registries;
        this.minY = minY;
        this.height = height;
        this.respawnData = RespawnData.of(dimension, new BlockPos(0, Math.max(minY, Math.min(64, minY + height - 1)), 0), 0f, 0f);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public HolderLookup.Provider registryAccess() {
        return registries;
    }

    public boolean isClientSide() {
        return true;
    }

    /** The server running this level; null on a client. */
    public MinecraftServer getServer() {
        return null;
    }

    public int getMinY() {
        return minY;
    }

    /** The highest block y (inclusive). */
    public int getMaxY() {
        return minY + height - 1;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        // Minecraft accepts an x or z of -30,000,000; this absolute-value test refuses it.
        return pos.getY() >= minY && pos.getY() <= getMaxY()
                && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    public RespawnData getRespawnData() {
        return respawnData;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the height range this gives plain air, where Minecraft gives void air.
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Stores the state (air clears the position); false if nothing changed or pos is out of bounds.
     * When the block (not just its state) changes, the old block entity's preRemoveSideEffects runs
     * and it is removed; a new EntityBlock gets its block entity (level set, then onLoad). Flags are ignored.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) {
            return false;
        }
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old.equals(state)) {
            return false;
        }
        BlockEntity oldEntity = blockEntities.get(at);
        boolean sameBlock = old.getBlock() == state.getBlock();
        if (oldEntity != null && !sameBlock) {
            oldEntity.preRemoveSideEffects(at, old);
        }
        if (state.isAir()) {
            blocks.remove(at);
        } else {
            blocks.put(at, state);
        }
        if (oldEntity != null) {
            if (sameBlock && state.hasBlockEntity()) {
                oldEntity.setBlockState(state);
                return true;
            }
            blockEntities.remove(at);
            oldEntity.setRemoved();
        }
        if (state.hasBlockEntity() && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(at, state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(at, created);
                created.onLoad();
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always air here, and isMoving is ignored; Minecraft leaves the position's fluid, such as
        // water, in place.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /** Removes the block; with dropBlock a server level first drops what the block yields. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock && this instanceof ServerLevel serverLevel) {
            // Drops follow Block.getDrops' fixed rule, not loot tables, and no break particles
            // follow as in Minecraft.
            for (ItemStack drop : Block.getDrops(state, serverLevel, pos, getBlockEntity(pos))) {
                Block.popResource(this, pos, drop);
            }
        }
        return removeBlock(pos, false);
    }

    /** Neighbour updates: the stand-in's blocks do not react to neighbours. */
    public void updateNeighboursOnBlockSet(BlockPos pos, BlockState oldState) {
    }

    /** Client updates: clients read the server's blocks directly, so nothing is sent. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Sounds are not played. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** Adds an entity made for this level; refused if it was removed or its UUID is already present. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entity.level() != this) {
            return false;
        }
        for (Entity other : entities) {
            if (other == entity || other.getUUID().equals(entity.getUUID())) {
                return false;
            }
        }
        entities.add(entity);
        return true;
    }

    /** Entities whose bounding box intersects the area, except {@code except}, that pass the predicate. */
    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && entity.getBoundingBox().intersects(area) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** Every entity in the level (a snapshot). */
    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    /** Called by Entity when it is removed or leaves the level. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /**
     * Writes the blocks ("palette" of states, "positions" and "states" as palette indices), the block
     * entities and the entities whose type saves (not players).
     */
    public void save(ValueOutput output) {
        // Minecraft's Level has no save or load; this format is the stub's own, read back only by
        // load below.
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        List<Long> positions = new ArrayList<>();
        List<Integer> states = new ArrayList<>();
        blocks.forEach((pos, state) -> {
            positions.add(pos.asLong());
            states.add(palette.computeIfAbsent(state, s -> palette.size()));
        });
        output.store("palette", BlockState.CODEC.listOf(), List.copyOf(palette.keySet()));
        output.store("positions", Codec.LONG.listOf(), positions);
        output.store("states", Codec.INT.listOf(), states);
        List<CompoundTag> savedBlockEntities = new ArrayList<>();
        blockEntities.values().forEach(be -> savedBlockEntities.add(be.saveWithFullMetadata(registries)));
        output.store("block_entities", CompoundTag.CODEC.listOf(), savedBlockEntities);
        List<CompoundTag> savedEntities = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.getType().canSerialize() && entity.getType() != EntityType.PLAYER) {
                TagValueOutput entityOutput = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
                entity.saveWithoutId(entityOutput);
                entityOutput.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
                savedEntities.add(entityOutput.buildResult());
            }
        }
        output.store("entities", CompoundTag.CODEC.listOf(), savedEntities);
    }

    /** Reads what save wrote into this (empty) level; block entities get the level and onLoad. */
    public void load(ValueInput input) {
        List<BlockState> palette = input.read("palette", BlockState.CODEC.listOf()).orElse(List.of());
        List<Long> positions = input.read("positions", Codec.LONG.listOf()).orElse(List.of());
        List<Integer> states = input.read("states", Codec.INT.listOf()).orElse(List.of());
        for (int i = 0; i < Math.min(positions.size(), states.size()); i++) {
            if (states.get(i) >= 0 && states.get(i) < palette.size() && !palette.get(states.get(i)).isAir()) {
                blocks.put(BlockPos.of(positions.get(i)), palette.get(states.get(i)));
            }
        }
        for (CompoundTag tag : input.read("block_entities", CompoundTag.CODEC.listOf()).orElse(List.of())) {
            BlockPos pos = new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
            BlockEntity.loadStatic(pos, getBlockState(pos), tag, registries).ifPresent(be -> {
                be.setLevel(this);
                blockEntities.put(pos, be);
                be.onLoad();
            });
        }
        for (CompoundTag tag : input.read("entities", CompoundTag.CODEC.listOf()).orElse(List.of())) {
            Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
            EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            if (type != null) {
                EntityType.create(type, TagValueInput.create(ProblemReporter.DISCARDING, registries, tag), this,
                        EntitySpawnReason.LOAD).ifPresent(this::addFreshEntity);
            }
        }
    }

    /** The level shuts down: every block entity is told it is removed (unloaded). */
    public void close() {
        blockEntities.values().forEach(BlockEntity::setRemoved);
    }
}
