// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder, written from this mod's callers.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry entry that DeferredRegister binds when the host posts the RegisterEvent for its registry. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    /** The registered value; throws if its RegisterEvent has not been posted yet. */
    @Override
    public T get() {
        if (value == null) {
            throw new IllegalStateException("Registry entry not bound yet: " + key);
        }
        return value;
    }

    public Identifier getId() {
        return key.identifier();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    void bind(T value) {
        if (this.value != null) {
            throw new IllegalStateException("Registry entry bound twice: " + key);
        }
        this.value = value;
    }

    @Override
    public String toString() {
        return "DeferredHolder[" + key + "]";
    }
}
