// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity, written from this mod's callers.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

// Extra data living at one block position. Life cycle, driven by the level: made by the block's
// EntityBlock.newBlockEntity (or loadStatic), setLevel, onLoad; on removal preRemoveSideEffects, then setRemoved.
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    protected Level level;
    protected boolean remove;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        if (!type.isValid(state)) {
            throw new IllegalStateException("Invalid block entity " + type + " for state " + state + " at " + pos);
        }
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    // The level calls this when the state at the position changes but the block (and so this entity) stays.
    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    // After the entity joined its level (placed or loaded).
    public void onLoad() {
    }

    public boolean isRemoved() {
        return remove;
    }

    // Removed from the level or unloaded with it.
    public void setRemoved() {
        remove = true;
    }

    // The block at pos is about to be replaced by another block; level is still set.
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    // Marks the data as changed; the stand-in level saves every block entity, so nothing more is needed.
    public void setChanged() {
    }

    protected void loadAdditional(ValueInput input) {
    }

    protected void saveAdditional(ValueOutput output) {
    }

    public final void loadWithComponents(ValueInput input) {
        loadAdditional(input);
    }

    // The fields plus "id" (the type's key) and "x", "y", "z", as loadStatic reads them.
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveAdditional(output);
        output.putString("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).toString());
        output.store("x", Codec.INT, worldPosition.getX());
        output.store("y", Codec.INT, worldPosition.getY());
        output.store("z", Codec.INT, worldPosition.getZ());
        return output.buildResult();
    }

    // Empty for an unknown id or a type that does not fit the state.
    public static Optional<BlockEntity> loadStatic(BlockPos pos, BlockState state, CompoundTag tag,
            HolderLookup.Provider registries) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        if (type == null || !type.isValid(state)) {
            return Optional.empty();
        }
        BlockEntity blockEntity = type.create(pos, state);
        blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
        return Optional.of(blockEntity);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + " at " + worldPosition + "}";
    }
}
