// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput, written from this mod's callers.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Where an object writes its saved fields. */
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    void putString(String key, String value);
}
