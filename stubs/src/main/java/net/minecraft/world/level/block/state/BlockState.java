// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState, written from this mod's callers.
// States are canonical (one instance per block and values), so identity equality is value equality.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public class BlockState {
    // {Name: "ns:path", Properties: {name: value, ...}}; the name must be in the BLOCK registry. Missing
    // properties keep the block's default, unknown property names are ignored, bad values are an error.
    private record Serialized(Identifier name, Map<String, String> properties) {
    }

    private static final Codec<Serialized> SERIALIZED_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("Name").forGetter(Serialized::name),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(Serialized::properties)
    ).apply(instance, Serialized::new));

    public static final Codec<BlockState> CODEC = SERIALIZED_CODEC.comapFlatMap(BlockState::fromSerialized, BlockState::toSerialized);

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    private static DataResult<BlockState> fromSerialized(Serialized serialized) {
        Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(serialized.name());
        if (block.isEmpty()) {
            return DataResult.error(() -> "Unknown block: " + serialized.name());
        }
        BlockState state = block.get().defaultBlockState();
        for (Map.Entry<String, String> entry : serialized.properties().entrySet()) {
            Property<?> property = block.get().getStateDefinition().getProperty(entry.getKey());
            if (property == null) {
                continue;
            }
            Optional<BlockState> updated = state.withParsed(property, entry.getValue());
            if (updated.isEmpty()) {
                return DataResult.error(() -> "Invalid value " + entry.getValue() + " for property " + entry.getKey()
                        + " of " + serialized.name());
            }
            state = updated.get();
        }
        return DataResult.success(state);
    }

    private <T extends Comparable<T>> Optional<BlockState> withParsed(Property<T> property, String value) {
        return property.getValue(value).map(parsed -> setValue(property, parsed));
    }

    private Serialized toSerialized() {
        Map<String, String> properties = new LinkedHashMap<>();
        for (Property<?> property : values.keySet()) {
            properties.put(property.getName(), valueName(property));
        }
        return new Serialized(BuiltInRegistries.BLOCK.getKey(owner), properties);
    }

    private <T extends Comparable<T>> String valueName(Property<T> property) {
        return property.getName(getValue(property));
    }

    public Block getBlock() {
        return owner;
    }

    public boolean isAir() {
        return owner.isAir;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    // Whether setting this state should give the position a block entity (see EntityBlock).
    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public boolean canSurvive(Level level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public MenuProvider getMenuProvider(Level level, BlockPos pos) {
        return owner.getMenuProvider(this, level, pos);
    }

    public SoundType getSoundType() {
        return owner.getSoundType(this);
    }

    // Entry points for the interaction code: a right click holding an item, then with the empty hand.
    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand,
            BlockHitResult hitResult) {
        return owner.useItemOn(stack, this, level, hitResult.getBlockPos(), player, hand, hitResult);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
        return owner.useWithoutItem(this, level, hitResult.getBlockPos(), player, hitResult);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + owner);
        }
        if (current.equals(value)) {
            return this;
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> updated = new LinkedHashMap<>(values);
        updated.put(property, value);
        return owner.getStateDefinition().getOrCreate(updated);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public BlockState mirror(Mirror mirror) {
        return owner.mirror(this, mirror);
    }

    @Override
    public String toString() {
        String text = owner.toString();
        if (!values.isEmpty()) {
            text += values.keySet().stream().map(p -> p.getName() + "=" + valueName(p)).collect(Collectors.joining(",", "[", "]"));
        }
        return text;
    }
}
