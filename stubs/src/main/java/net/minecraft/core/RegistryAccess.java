// Stand-in for Minecraft's net.minecraft.core.RegistryAccess, written from this mod's callers.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    // The only registries in this stand-in are the built-in ones, so one shared access serves every level.
    RegistryAccess BUILT_IN = new RegistryAccess() {
    };
}
