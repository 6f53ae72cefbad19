// Stand-in for Minecraft's net.minecraft.world.item.ItemStack, written from this mod's callers.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

/**
 * An amount of one item plus its data components. Air or a count below 1 is empty.
 * CODEC writes {id, count (left out when 1), components: {type id: value}} with each type's save codec
 * (types without one are not saved) and refuses empty stacks, unknown ids/types and counts outside 1..99;
 * OPTIONAL_CODEC also accepts an empty stack (written as an empty map).
 * STREAM_CODEC sends count, raw item id and the network-synchronized components; OPTIONAL_STREAM_CODEC
 * sends an empty stack as count 0.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private static final Codec<Item> ITEM_CODEC = Identifier.CODEC.comapFlatMap(
            id -> BuiltInRegistries.ITEM.getOptional(id)
                    .filter(item -> item != Items.AIR)
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown item: " + id)),
            item -> BuiltInRegistries.ITEM.getKey(item));

    /**
     * Values are saved as a full map of what is set on the stack. Vanilla saves a
     * DataComponentPatch against the item's defaults, which can also hold "!"-prefixed removal
     * keys; this parse refuses those as unknown types.
     */
    private static final Codec<Map<DataComponentType<?>, Object>> COMPONENTS_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<DataComponentType<?>, Object> components) {
            Map<String, T> encoded = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> entry : components.entrySet()) {
                if (entry.getKey().codec() == null) {
                    continue;
                }
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
                if (id == null) {
                    return DataResult.error(() -> "Unregistered component type " + entry.getKey());
                }
                DataResult<T> value = encodeValue(ops, entry.getKey(), entry.getValue());
                if (value.isError()) {
                    return DataResult.error(() -> "Component " + id + ": " + value.error().get().message());
                }
                encoded.put(id.toString(), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(encoded));
        }

        @Override
        public <T> DataResult<Map<DataComponentType<?>, Object>> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
                for (Map.Entry<String, T> entry : map.entrySet()) {
                    Identifier id = Identifier.tryParse(entry.getKey());
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type == null || type.codec() == null) {
                        return DataResult.error(() -> "Unknown component type " + entry.getKey());
                    }
                    DataResult<?> value = type.codec().parse(ops, entry.getValue());
                    if (value.isError()) {
                        return DataResult.error(() -> "Component " + id + ": " + value.error().get().message());
                    }
                    components.put(type, value.getOrThrow());
                }
                return DataResult.success(components);
            });
        }
    };

    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.<ItemStack>create(instance -> instance.group(
            ITEM_CODEC.fieldOf("id").forGetter(ItemStack::getItem),
            Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            COMPONENTS_CODEC.optionalFieldOf("components", Map.of()).forGetter(stack -> stack.components)
    ).apply(instance, ItemStack::new)).validate(stack -> stack.isEmpty()
            ? DataResult.error(() -> "Item stack must not be empty") : DataResult.success(stack));

    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            return stack.isEmpty() ? DataResult.success(ops.createMap(Map.of())) : CODEC.encodeStart(ops, stack);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            DataResult<Map<String, T>> map = ops.getMap(input);
            return map.isSuccess() && map.getOrThrow().isEmpty() ? DataResult.success(EMPTY) : CODEC.parse(ops, input);
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            ItemStack::write, ItemStack::read);

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    throw new EncoderException("Empty ItemStack not allowed");
                }
                write(buf, stack);
            },
            buf -> {
                ItemStack stack = read(buf);
                if (stack.isEmpty()) {
                    throw new DecoderException("Empty ItemStack not allowed");
                }
                return stack;
            });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    /**
     * A null item makes an empty stack in this stub, while vanilla's constructor calls asItem() on
     * it and throws.
     */
    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, Map.of());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeValue(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    @SuppressWarnings("unchecked")
    private static <V> void writeValue(RegistryFriendlyByteBuf buf, DataComponentType<V> type, Object value) {
        type.streamCodec().encode(buf, (V) value);
    }

    private static void write(RegistryFriendlyByteBuf buf, ItemStack stack) {
        if (stack.isEmpty()) {
            ByteBufCodecs.writeVarInt(buf, 0);
            return;
        }
        ByteBufCodecs.writeVarInt(buf, stack.getCount());
        ByteBufCodecs.writeVarInt(buf, BuiltInRegistries.ITEM.getId(stack.getItem()));
        Map<DataComponentType<?>, Object> synced = new LinkedHashMap<>();
        stack.components.forEach((type, value) -> {
            if (type.streamCodec() != null) {
                synced.put(type, value);
            }
        });
        // Only one entry count is written. Vanilla's patch codec writes an added count and a
        // removed count, so these bytes do not match a vanilla stream.
        ByteBufCodecs.writeVarInt(buf, synced.size());
        synced.forEach((type, value) -> {
            ByteBufCodecs.writeVarInt(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(type));
            writeValue(buf, type, value);
        });
    }

    private static ItemStack read(RegistryFriendlyByteBuf buf) {
        int count = ByteBufCodecs.readVarInt(buf);
        if (count <= 0) {
            return EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.byId(ByteBufCodecs.readVarInt(buf));
        if (item == null) {
            throw new DecoderException("Unknown item id");
        }
        ItemStack stack = new ItemStack(item, count);
        int size = ByteBufCodecs.readVarInt(buf);
        for (int i = 0; i < size; i++) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(ByteBufCodecs.readVarInt(buf));
            if (type == null || type.streamCodec() == null) {
                throw new DecoderException("Unknown component type");
            }
            stack.components.put(type, type.streamCodec().decode(buf));
        }
        return stack;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Takes up to {@code amount} items off this stack into a new stack with the same components. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copy();
        part.setCount(taken);
        shrink(taken);
        return taken > 0 ? part : EMPTY;
    }

    /**
     * This stub always returns the item's default. Vanilla reads the stack's max stack size
     * component, so a stack that sets its own limit is ignored here.
     */
    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    /**
     * Only values set on this stack are seen here, and getOrDefault and has work the same way.
     * Vanilla also falls back to the item's default components, so defaults such as max stack size
     * or rarity are missed in this stub.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value == null ? defaultValue : value;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets (null: removes) the value; returns the previous one. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** The custom name if set, else the item's name. */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components);
    }

    /** Same item and equal components; counts are not compared. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) {
            return a.isEmpty() && b.isEmpty();
        }
        return a.getItem() == b.getItem() && Objects.equals(a.components, b.components);
    }

    /** Same item, count and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (components.isEmpty() ? "" : " " + components);
    }
}
