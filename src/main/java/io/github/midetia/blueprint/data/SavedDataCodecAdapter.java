/*
 * Converts a whole saved-data compound to and from a codec value. It builds registry-aware NBT ops
 * from the provider, so registry references inside the value can be encoded and decoded.
 */
package io.github.midetia.blueprint.data;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;

public final class SavedDataCodecAdapter {
    private SavedDataCodecAdapter() {
    }

    public static <T> T decode(final Codec<T> codec, final CompoundTag root, final HolderLookup.Provider registries) {
        final RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        // Unlike NbtCodecAdapter.read, a parse failure throws IllegalStateException here instead
        // of returning an empty result.
        return codec.parse(ops, root).getOrThrow(IllegalStateException::new);
    }

    public static <T> CompoundTag encode(
        final Codec<T> codec,
        final T value,
        final CompoundTag destination,
        final HolderLookup.Provider registries
    ) {
        final RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        final Tag encoded = codec.encodeStart(ops, value).getOrThrow(IllegalStateException::new);
        // Only a compound result can be merged into the destination, so a codec that encodes to
        // any other tag type is rejected.
        if (!(encoded instanceof CompoundTag compound)) {
            throw new IllegalStateException("Saved data codec did not encode a compound tag");
        }
        // The merge copies the encoded keys into the destination and overwrites any with the same
        // name, keeping its other keys; the same destination object is returned.
        destination.merge(compound);
        return destination;
    }
}
