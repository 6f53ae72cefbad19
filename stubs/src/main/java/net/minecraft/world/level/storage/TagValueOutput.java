// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueOutput, written from this mod's callers.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** Writes fields into a CompoundTag; codec values are encoded with registry-aware NBT ops. */
public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    TagValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag tag) {
        this.reporter = reporter;
        this.ops = ops;
        this.tag = tag;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput(reporter, registries.createSerializationContext(NbtOps.INSTANCE), new CompoundTag());
    }

    /**
     * The reporter is never used here; Minecraft reports an encode failure to it.
     */
    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        // A value that fails to encode is left out, like other unreportable problems.
        codec.encodeStart(ops, value).result().ifPresent(encoded -> tag.put(key, encoded));
    }

    @Override
    public void putString(String key, String value) {
        tag.putString(key, value);
    }

    public CompoundTag buildResult() {
        return tag;
    }
}
