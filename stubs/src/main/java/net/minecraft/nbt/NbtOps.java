// Stand-in for Minecraft's net.minecraft.nbt.NbtOps, written from this mod's callers.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** The NBT format for codecs. Lists of only bytes, ints or longs become the matching array tag. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    public Tag empty() {
        return EndTag.INSTANCE;
    }

    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf((byte) (value ? 1 : 0));
    }

    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number
            ? DataResult.success(number.box())
            : DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<Boolean> getBooleanValue(Tag input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string
            ? DataResult.success(string.value())
            : DataResult.error(() -> "Not a string: " + input);
    }

    public Tag createList(Stream<Tag> elements) {
        List<Tag> list = elements.filter(tag -> tag.getId() != Tag.TAG_END).collect(Collectors.toList());
        if (!list.isEmpty() && list.stream().allMatch(tag -> tag instanceof ByteTag)) {
            byte[] values = new byte[list.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = ((ByteTag) list.get(i)).value();
            }
            return new ByteArrayTag(values);
        }
        if (!list.isEmpty() && list.stream().allMatch(tag -> tag instanceof IntTag)) {
            return new IntArrayTag(list.stream().mapToInt(tag -> ((IntTag) tag).value()).toArray());
        }
        if (!list.isEmpty() && list.stream().allMatch(tag -> tag instanceof LongTag)) {
            return new LongArrayTag(list.stream().mapToLong(tag -> ((LongTag) tag).value()).toArray());
        }
        return new ListTag(list);
    }

    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            return DataResult.success(new ArrayList<>(list).stream());
        } else if (input instanceof ByteArrayTag array) {
            byte[] values = array.getAsByteArray();
            return DataResult.success(IntStream.range(0, values.length).mapToObj(i -> ByteTag.valueOf(values[i])));
        } else if (input instanceof IntArrayTag array) {
            return DataResult.success(Arrays.stream(array.getAsIntArray()).mapToObj(IntTag::valueOf));
        } else if (input instanceof LongArrayTag array) {
            return DataResult.success(Arrays.stream(array.getAsLongArray()).mapToObj(LongTag::valueOf));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    public Tag createIntList(IntStream values) {
        return new IntArrayTag(values.toArray());
    }

    public DataResult<IntStream> getIntStream(Tag input) {
        if (input instanceof IntArrayTag array) {
            return DataResult.success(Arrays.stream(array.getAsIntArray()));
        }
        return numbers(input).map(list -> list.stream().mapToInt(Number::intValue));
    }

    public Tag createLongList(LongStream values) {
        return new LongArrayTag(values.toArray());
    }

    public DataResult<LongStream> getLongStream(Tag input) {
        if (input instanceof LongArrayTag array) {
            return DataResult.success(Arrays.stream(array.getAsLongArray()));
        }
        return numbers(input).map(list -> list.stream().mapToLong(Number::longValue));
    }

    private DataResult<List<Number>> numbers(Tag input) {
        return getStream(input).flatMap(stream -> {
            List<Tag> tags = stream.collect(Collectors.toList());
            List<Number> numbers = new ArrayList<>(tags.size());
            for (Tag tag : tags) {
                if (!(tag instanceof NumericTag number)) {
                    return DataResult.error(() -> "Some elements are not numbers: " + input);
                }
                numbers.add(number.box());
            }
            return DataResult.success(numbers);
        });
    }

    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach((key, value) -> {
            if (value.getId() != Tag.TAG_END) {
                compound.put(key, value);
            }
        });
        return compound;
    }

    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        Map<String, Tag> entries = new LinkedHashMap<>();
        for (String key : compound.keySet()) {
            entries.put(key, compound.get(key));
        }
        return DataResult.success(entries);
    }

    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) {
            @SuppressWarnings("unchecked")
            U copy = (U) input.copy();
            return copy;
        }
        if (input instanceof ByteTag tag) {
            return outOps.createByte(tag.value());
        } else if (input instanceof ShortTag tag) {
            return outOps.createShort(tag.value());
        } else if (input instanceof IntTag tag) {
            return outOps.createInt(tag.value());
        } else if (input instanceof LongTag tag) {
            return outOps.createLong(tag.value());
        } else if (input instanceof FloatTag tag) {
            return outOps.createFloat(tag.value());
        } else if (input instanceof DoubleTag tag) {
            return outOps.createDouble(tag.value());
        } else if (input instanceof StringTag tag) {
            return outOps.createString(tag.value());
        } else if (input instanceof ByteArrayTag tag) {
            byte[] values = tag.getAsByteArray();
            return outOps.createList(IntStream.range(0, values.length).mapToObj(i -> outOps.createByte(values[i])));
        } else if (input instanceof IntArrayTag tag) {
            return outOps.createIntList(Arrays.stream(tag.getAsIntArray()));
        } else if (input instanceof LongArrayTag tag) {
            return outOps.createLongList(Arrays.stream(tag.getAsLongArray()));
        } else if (input instanceof ListTag tag) {
            return outOps.createList(tag.stream().map(element -> convertTo(outOps, element)));
        } else if (input instanceof CompoundTag tag) {
            Map<String, U> entries = new LinkedHashMap<>();
            for (String key : tag.keySet()) {
                entries.put(key, convertTo(outOps, tag.get(key)));
            }
            return outOps.createMap(entries);
        }
        return outOps.empty();
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
