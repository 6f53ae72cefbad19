// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: a mutable id <-> value map filled by registration.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultKey;
    private final Runnable bootstrap;
    private volatile boolean bootstrapped;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> idByValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null, null);
    }

    // defaultKey may be null; bootstrap (may be null) runs once before the first lookup, so that the
    // class holding the vanilla entries has registered them.
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultKey, Runnable bootstrap) {
        this.key = key;
        this.defaultKey = defaultKey;
        this.bootstrap = bootstrap;
    }

    /**
     * Minecraft fills its registries at startup and freezes them; this stub loads the entry class
     * on first lookup instead and never freezes, so register is accepted at any time.
     */
    private void ensureBootstrapped() {
        if (!bootstrapped) {
            bootstrapped = true;
            if (bootstrap != null) {
                bootstrap.run();
            }
        }
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Identifier id = entryKey.identifier();
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key.identifier());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value registered twice in " + key.identifier() + ": " + id);
        }
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byId.put(id, holder);
        byValue.put(value, holder);
        idByValue.put(value, byIndex.size());
        byIndex.add(value);
        return holder;
    }

    @Override
    public Identifier getKey(T value) {
        ensureBootstrapped();
        synchronized (this) {
            Holder.Reference<T> holder = byValue.get(value);
            return holder != null ? holder.key().identifier() : defaultKey;
        }
    }

    @Override
    public int getId(T value) {
        ensureBootstrapped();
        synchronized (this) {
            return idByValue.getOrDefault(value, -1);
        }
    }

    @Override
    public T byId(int id) {
        ensureBootstrapped();
        synchronized (this) {
            if (id >= 0 && id < byIndex.size()) {
                return byIndex.get(id);
            }
        }
        return defaultKey == null ? null : getValue(defaultKey);
    }

    @Override
    public Stream<T> stream() {
        ensureBootstrapped();
        synchronized (this) {
            return List.copyOf(byIndex).stream();
        }
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        ensureBootstrapped();
        synchronized (this) {
            return Optional.ofNullable(byId.get(id));
        }
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        return get(id).map(Holder.Reference::value);
    }

    @Override
    public boolean containsKey(Identifier id) {
        return get(id).isPresent();
    }

    @Override
    public T getValue(Identifier id) {
        Optional<Holder.Reference<T>> holder = get(id);
        if (holder.isEmpty() && defaultKey != null) {
            holder = get(defaultKey);
        }
        return holder.map(Holder.Reference::value).orElse(null);
    }
}
