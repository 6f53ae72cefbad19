// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent, written from this mod's callers.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

/**
 * Posted by the host on the mod bus once per registry, e.g.
 * {@code modBus.post(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK))}, in dependency order:
 * BLOCK, ITEM, DATA_COMPONENT_TYPE, MENU, BLOCK_ENTITY_TYPE, ENTITY_TYPE (items need blocks, block
 * entity types need blocks). Listeners add their entries with register(...).
 */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public <T> RegisterEvent(ResourceKey<? extends Registry<T>> registryKey, Registry<T> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Adds id -> value to this event's registry if registryKey is this event's key; returns the value or null. */
    @SuppressWarnings("unchecked")
    public <T> T register(ResourceKey<? extends Registry<T>> registryKey, Identifier id, Supplier<T> value) {
        if (!registryKey.equals(this.registryKey)) {
            return null;
        }
        // Returns the value or null here, unlike NeoForge, whose register returns void.
        return Registry.register((Registry<T>) registry, id, value.get());
    }
}
