/*
 * Turns a BlueprintStructure into gzip-compressed NBT bytes, and reads those bytes back into a
 * ParseResult. The NBT root holds a header (format version, name, author, creation time, game
 * version, namespaces) and the encoded structure. toBytes encodes the structure with its codec.
 * parse first checks the raw size, then decompresses through CompressedBlueprintNbt with a
 * separate cap. It then hands the root to decodeRoot, which checks the version, picks a name,
 * decodes the structure and checks registry ids. Parse failures come back as a Failure with a
 * translation key and arguments, not as an exception.
 */
package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.DynamicOps;

import io.github.midetia.blueprint.BlueprintBuildInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/**
 * Portable single-file export format for a blueprint snapshot.
 */
public final class BlueprintFileCodec {
    public static final String EXTENSION = ".blueprint";
    public static final int FORMAT_VERSION = 1;
    /**
     * 16 MiB, or 16,777,216 bytes, checked against the compressed input before any decompression
     * starts.
     */
    public static final int MAX_FILE_BYTES = 16 * 1024 * 1024;
    /**
     * A cap on the decompressed NBT of 48 MiB, three times the file limit, passed to
     * CompressedBlueprintNbt.read.
     */
    static final long MAX_DECOMPRESSED_BYTES = 48L * 1024L * 1024L;

    private BlueprintFileCodec() {
    }

    public static byte[] toBytes(BlueprintStructure structure, String name, String author) throws IOException {
        DynamicOps<Tag> ops = NbtOps.INSTANCE;
        // getOrThrow turns an encoding error into an unchecked IllegalStateException, which
        // escapes toBytes alongside the declared IOException.
        Tag structureTag = BlueprintStructure.CODEC.encodeStart(ops, structure)
                .getOrThrow(IllegalStateException::new);
        CompoundTag root = new CompoundTag();
        root.putInt("format_version", FORMAT_VERSION);
        root.putString("name", name);
        root.putString("author", author);
        // Epoch milliseconds at export time; decodeRoot never reads it back.
        root.putLong("created_at", System.currentTimeMillis());
        root.putString("game_version", BlueprintBuildInfo.minecraftVersion());
        ListTag namespaces = new ListTag();
        // Namespaces are written in first-seen order with no duplicates; import does not trust
        // this list and checks the registries itself.
        for (String namespace : collectNamespaces(structure)) {
            namespaces.add(StringTag.valueOf(namespace));
        }
        root.put("namespaces", namespaces);
        root.put("structure", structureTag);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        NbtIo.writeCompressed(root, buffer);
        return buffer.toByteArray();
    }

    public static ParseResult parse(byte[] fileBytes) {
        return parse(fileBytes, "blueprint");
    }

    public static ParseResult parse(byte[] fileBytes, String fallbackName) {
        // An empty array gets the same file_too_big key as one over 16 MiB.
        if (fileBytes.length == 0 || fileBytes.length > MAX_FILE_BYTES) {
            return new ParseResult.Failure("message.mod_blueprint.transfer.file_too_big", List.of());
        }
        CompoundTag root;
        try {
            root = CompressedBlueprintNbt.read(fileBytes, MAX_DECOMPRESSED_BYTES);
        } catch (Exception ignored) {
            return new ParseResult.Failure("message.mod_blueprint.transfer.file_corrupt", List.of());
        }
        // A second catch reports anything thrown while decoding, such as a constructor rejecting
        // out-of-bounds coordinates, as a corrupt file.
        try {
            return decodeRoot(root, fallbackName);
        } catch (Exception ignored) {
            return new ParseResult.Failure("message.mod_blueprint.transfer.file_corrupt", List.of());
        }
    }

    private static ParseResult decodeRoot(CompoundTag root, String fallbackName) {
        // A missing format_version defaults to the current one, so only an explicit other value
        // fails; for example, 2 gives unsupported_version with argument [2].
        int version = root.getIntOr("format_version", FORMAT_VERSION);
        if (version != FORMAT_VERSION) {
            return new ParseResult.Failure("message.mod_blueprint.transfer.unsupported_version", List.of(version));
        }
        String embeddedName = root.getStringOr("name", "").trim();
        // The embedded name wins unless it is blank, in which case the name derived from the file
        // is used; either way it is trimmed and truncated.
        String name = sanitizeImportedName(embeddedName.isBlank() ? fallbackName : embeddedName);
        Tag structureTag = root.get("structure");
        if (structureTag == null) {
            return new ParseResult.Failure("message.mod_blueprint.transfer.file_corrupt", List.of());
        }
        // resultOrPartial discards the error text and keeps a partial result if the codec produced
        // one; the Optional is empty only when nothing could be decoded.
        Optional<BlueprintStructure> parsed = BlueprintStructure.CODEC.parse(NbtOps.INSTANCE, structureTag)
                .resultOrPartial(error -> { });
        if (parsed.isEmpty()) {
            return new ParseResult.Failure("message.mod_blueprint.transfer.file_corrupt", List.of());
        }
        BlueprintStructure structure = parsed.get();
        // A LinkedHashSet reports each missing namespace once, in the order first met.
        Set<String> missing = new LinkedHashSet<>();
        for (BlueprintBlock block : structure.blocks()) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block.state().getBlock());
            if (BuiltInRegistries.BLOCK.get(id).isEmpty()) {
                missing.add(id.getNamespace());
            }
        }
        for (BlueprintEntity entity : structure.entities()) {
            // Entity types in the minecraft namespace are never reported missing.
            if (!entity.typeId().getNamespace().equals("minecraft")
                    && BuiltInRegistries.ENTITY_TYPE.get(entity.typeId()).isEmpty()) {
                missing.add(entity.typeId().getNamespace());
            }
        }
        if (!missing.isEmpty()) {
            return new ParseResult.Failure("message.mod_blueprint.transfer.missing_mods", List.copyOf(missing));
        }
        // A fresh random blueprint id is assigned, so an imported file never carries over the id
        // it was exported with.
        BlueprintStructure rewrapped = new BlueprintStructure(
                UUID.randomUUID(),
                structure.size(),
                structure.blocks(),
                structure.entities(),
                structure.removals(),
                structure.workspaceMinimum()
        );
        return new ParseResult.Success(name, rewrapped);
    }

    /**
     * A null or blank name becomes "blueprint"; otherwise the name is cut to
     * BlueprintMetadata.MAX_NAME_LENGTH, so a 60-character name keeps its first 48 characters and
     * passes the metadata check.
     */
    private static String sanitizeImportedName(String rawName) {
        String cleaned = rawName == null ? "" : rawName.trim();
        if (cleaned.isBlank()) {
            return "blueprint";
        }
        return cleaned.substring(0, Math.min(BlueprintMetadata.MAX_NAME_LENGTH, cleaned.length()));
    }

    private static Set<String> collectNamespaces(BlueprintStructure structure) {
        Set<String> namespaces = new LinkedHashSet<>();
        for (BlueprintBlock block : structure.blocks()) {
            namespaces.add(BuiltInRegistries.BLOCK.getKey(block.state().getBlock()).getNamespace());
        }
        for (BlueprintEntity entity : structure.entities()) {
            namespaces.add(entity.typeId().getNamespace());
        }
        return namespaces;
    }

    /**
     * Exactly two outcomes: a named structure with optional warnings, or a message key with its
     * format arguments.
     */
    public sealed interface ParseResult permits ParseResult.Success, ParseResult.Failure {
        record Success(String name, BlueprintStructure structure, List<ImportWarning> warnings)
                implements ParseResult {
            public Success {
                // List.copyOf rejects a null list or null elements, and later changes to the
                // caller's list do not reach the result.
                warnings = List.copyOf(warnings);
            }

            /** Creates a successful result without warnings. */
            public Success(String name, BlueprintStructure structure) {
                this(name, structure, List.of());
            }
        }

        /**
         * args fill the message, for example the rejected version number or the list of missing
         * namespaces.
         */
        record Failure(String messageKey, List<Object> args) implements ParseResult {
        }
    }

    /** Non-fatal import information attached to a successful result. */
    public record ImportWarning(String messageKey, List<Object> args) {
        public ImportWarning {
            args = List.copyOf(args);
        }
    }
}
