/*
 * Stored descriptor of one blueprint: its id, owner, display name and workspace area. A name of 1
 * to 48 characters is enforced when decoding and again on construction.
 */
package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record BlueprintMetadata(UUID id, UUID ownerId, String name, WorkspaceArea workspace) {
    public static final int MAX_NAME_LENGTH = 48;

    public static final Codec<BlueprintMetadata> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(BlueprintMetadata::id),
            UUIDUtil.CODEC.fieldOf("owner_id").forGetter(BlueprintMetadata::ownerId),
            Codec.string(1, MAX_NAME_LENGTH).fieldOf("name").forGetter(BlueprintMetadata::name),
            WorkspaceArea.CODEC.fieldOf("workspace").forGetter(BlueprintMetadata::workspace)
    ).apply(instance, BlueprintMetadata::new));

    public BlueprintMetadata {
        // The constructor also rejects whitespace-only names such as "   ", which the codec's
        // length range alone would accept.
        if (name.isBlank() || name.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("蓝图名称长度无效");
        }
    }
}
