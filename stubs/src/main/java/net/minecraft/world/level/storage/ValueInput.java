// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput, written from this mod's callers.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

/** Where an object reads its saved fields back; absent or undecodable fields read as empty. */
public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    String getStringOr(String key, String defaultValue);
}
