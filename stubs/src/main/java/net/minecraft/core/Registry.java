// Stand-in for Minecraft's net.minecraft.core.Registry, written from this mod's callers.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> {
    ResourceKey<? extends Registry<T>> key();

    // Defaulted registries answer their default key for an unregistered value; others answer null.
    Identifier getKey(T value);

    Optional<Holder.Reference<T>> get(Identifier id);

    Optional<T> getOptional(Identifier id);

    boolean containsKey(Identifier id);

    // Defaulted registries answer their default value for an unknown id; others answer null.
    T getValue(Identifier id);

    // Numeric ids follow registration order; -1 / null (or the default value) when absent.
    int getId(T value);

    T byId(int id);

    // Values in registration order.
    Stream<T> stream();

    Holder.Reference<T> register(ResourceKey<T> key, T value);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }
}
