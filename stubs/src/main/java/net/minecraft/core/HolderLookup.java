// Stand-in for Minecraft's net.minecraft.core.HolderLookup, written from this mod's callers.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;

public interface HolderLookup {
    // Registry-aware serialization context; entries resolve through BuiltInRegistries.
    interface Provider {
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
