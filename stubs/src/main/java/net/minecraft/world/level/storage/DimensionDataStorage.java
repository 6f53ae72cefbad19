// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage, written from this mod's callers.
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Keeps one instance per saved-data id. Each is stored as gzip NBT in {@code <dir>/<namespace>_<path>.dat},
 * with the codec's encoding (any tag type, e.g. a list) under the root key "data".
 * A file that cannot be read or decoded throws instead of silently starting empty.
 */
public class DimensionDataStorage {
    private final Path dataDir;
    private final HolderLookup.Provider registries;
    private final Map<Identifier, Entry<?>> loaded = new LinkedHashMap<>();

    private record Entry<T extends SavedData>(SavedDataType<T> type, T value) {
    }

    public DimensionDataStorage(Path dataDir, HolderLookup.Provider registries) {
        this.dataDir = dataDir;
        this.registries = registries;
    }

    private Path file(Identifier id) {
        return dataDir.resolve(id.toString().replace(':', '_').replace('/', '_') + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Entry<?> entry = loaded.get(type.id());
        if (entry == null) {
            T value = read(type);
            entry = new Entry<>(type, value == null ? type.constructor().get() : value);
            loaded.put(type.id(), entry);
        } else if (!entry.type().equals(type)) {
            throw new IllegalStateException("Saved data " + type.id() + " requested with a different type");
        }
        return (T) entry.value();
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type.id());
        if (!Files.exists(file)) {
            return null;
        }
        CompoundTag root;
        try (InputStream in = Files.newInputStream(file);
             DataInputStream data = new DataInputStream(new GZIPInputStream(in))) {
            root = NbtIo.read(data);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read saved data " + file, e);
        }
        Tag encoded = root.get("data");
        if (encoded == null) {
            throw new IllegalStateException("Saved data " + file + " has no \"data\" entry");
        }
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        return type.codec().parse(ops, encoded)
                .getOrThrow(message -> new IllegalStateException("Could not decode saved data " + type.id() + ": " + message));
    }

    /** Writes every dirty instance to its file and marks it clean. */
    public void save() {
        for (Entry<?> entry : loaded.values()) {
            if (entry.value().isDirty()) {
                write(entry);
                entry.value().setDirty(false);
            }
        }
    }

    private <T extends SavedData> void write(Entry<T> entry) {
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        Tag encoded = entry.type().codec().encodeStart(ops, entry.value())
                .getOrThrow(message -> new IllegalStateException("Could not encode saved data " + entry.type().id() + ": " + message));
        // Only the "data" entry is written; Minecraft also stores a data version beside it and
        // upgrades older files on read, which this stub does not.
        CompoundTag root = new CompoundTag();
        root.put("data", encoded);
        Path file = file(entry.type().id());
        try {
            Files.createDirectories(dataDir);
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(temp)) {
                NbtIo.writeCompressed(root, out);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write saved data " + file, e);
        }
    }
}
