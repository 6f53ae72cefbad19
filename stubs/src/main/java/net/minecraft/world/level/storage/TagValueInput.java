// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueInput, written from this mod's callers.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** Reads fields from a CompoundTag; codec values are decoded with registry-aware NBT ops. */
public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    TagValueInput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag tag) {
        this.reporter = reporter;
        this.ops = ops;
        this.tag = tag;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(reporter, registries.createSerializationContext(NbtOps.INSTANCE), tag);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        // A value that fails to decode reads as empty without a report, since this stub never uses
        // reporter; Minecraft's TagValueInput reports the failure to its ProblemReporter.
        return value == null ? Optional.empty() : codec.parse(ops, value).result();
    }

    @Override
    public String getStringOr(String key, String defaultValue) {
        return tag.getStringOr(key, defaultValue);
    }
}
