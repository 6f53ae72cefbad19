/*
 * Reads and writes a single codec value stored under one key of a compound tag, using
 * caller-supplied ops.
 */
package io.github.midetia.blueprint.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Reads and writes codec-encoded values under a key of a {@link CompoundTag}.
 */
public final class NbtCodecAdapter {
    private NbtCodecAdapter() {
    }

    public static <T> Optional<T> read(
        final CompoundTag tag,
        final String key,
        final Codec<T> codec,
        final DynamicOps<Tag> ops
    ) {
        final Tag encoded = tag.get(key);
        if (encoded == null) {
            return Optional.empty();
        }
        // A value that fails to parse also yields an empty result, so a failure cannot be told
        // apart from a missing key.
        return codec.parse(ops, encoded).result();
    }

    public static <T> void store(
        final CompoundTag tag,
        final String key,
        final Codec<T> codec,
        final DynamicOps<Tag> ops,
        final T value
    ) {
        // An encoding error throws IllegalStateException, and put replaces any tag already stored
        // under the key.
        tag.put(key, codec.encodeStart(ops, value).getOrThrow(IllegalStateException::new));
    }
}
