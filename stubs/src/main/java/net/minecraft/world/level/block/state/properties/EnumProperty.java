// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty, written from this mod's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;
import net.minecraft.util.StringRepresentable;

public final class EnumProperty<E extends Enum<E> & StringRepresentable> extends Property<E> {
    private final List<E> values;

    /**
     * Serialized names are not checked for duplicates here, unlike Minecraft's EnumProperty, which
     * throws when two values share a name; here getValue gives the first match in list order.
     */
    private EnumProperty(String name, Class<E> valueClass, List<E> values) {
        super(name, valueClass);
        if (values.isEmpty()) {
            throw new IllegalArgumentException("No values for " + name);
        }
        this.values = List.copyOf(values);
    }

    public static <E extends Enum<E> & StringRepresentable> EnumProperty<E> create(String name, Class<E> valueClass) {
        return new EnumProperty<>(name, valueClass, List.of(valueClass.getEnumConstants()));
    }

    @SafeVarargs
    public static <E extends Enum<E> & StringRepresentable> EnumProperty<E> create(String name, Class<E> valueClass, E... values) {
        return new EnumProperty<>(name, valueClass, List.of(values));
    }

    @Override
    public List<E> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(E value) {
        return value.getSerializedName();
    }

    @Override
    public Optional<E> getValue(String name) {
        for (E value : values) {
            if (value.getSerializedName().equals(name)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
