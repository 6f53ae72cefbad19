/*
 * Turns the bytes of a Litematica schematic into a blueprint structure, or into a failure that
 * carries a message key and its arguments. parse bounds the input size, reads the compressed NBT
 * root and passes it to decode. decode makes two passes over the regions. The first checks the
 * version, each region's geometry, the total volume and every palette block id, gathering all
 * unknown ids before failing. The second builds block states, unpacks the bit-packed palette
 * indices and merges the regions into one set of blocks placed relative to the combined bounds.
 * Validation errors travel as a private checked FormatException that parse converts into a
 * Failure.
 */
package io.github.midetia.blueprint.data.blueprint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class LitematicFileCodec {
    public static final String EXTENSION = ".litematic";

    /**
     * Versions 5 through 7 are accepted; the sub-version limit applies only to version 7, so 7.2
     * is rejected while 6.3 passes.
     */
    private static final int MIN_VERSION = 5;
    private static final int MAX_VERSION = 7;
    private static final int MAX_SUB_VERSION = 1;
    private static final int MAX_REGIONS = 256;
    /**
     * 65536 entries at most, so a palette index needs no more than 16 bits in readPaletteIndex.
     */
    private static final int MAX_PALETTE_SIZE = 1 << 16;
    /**
     * Caps the summed volume of all regions, counted before any overlap is merged, so overlapping
     * regions count twice.
     */
    private static final long MAX_TOTAL_REGION_VOLUME = 4_194_304L;
    /**
     * Old vanilla ids are rewritten through resolveLegacyBlockId in both the first-pass registry
     * check and decodePalette, so the two passes agree on which blocks exist.
     */
    private static final Map<String, String> LEGACY_VANILLA_BLOCK_IDS = Map.of(
        "minecraft:chain", "minecraft:iron_chain",
        "minecraft:grass", "minecraft:short_grass"
    );

    private LitematicFileCodec() {
    }

    /**
     * Empty or oversized input fails before decompression. FormatException keeps its own key and
     * arguments, while anything else, such as an ArithmeticException from the exact-math checks,
     * is reported as a corrupt file.
     */
    public static BlueprintFileCodec.ParseResult parse(byte[] fileBytes, String fallbackName) {
        if (fileBytes.length == 0 || fileBytes.length > BlueprintFileCodec.MAX_FILE_BYTES) {
            return new BlueprintFileCodec.ParseResult.Failure("message.mod_blueprint.transfer.file_too_big", List.of());
        }
        try {
            CompoundTag root = CompressedBlueprintNbt.read(fileBytes, BlueprintFileCodec.MAX_DECOMPRESSED_BYTES);
            return decode(root, fallbackName);
        } catch (FormatException exception) {
            return new BlueprintFileCodec.ParseResult.Failure(exception.messageKey, exception.args);
        } catch (Exception exception) {
            return new BlueprintFileCodec.ParseResult.Failure("message.mod_blueprint.transfer.file_corrupt", List.of());
        }
    }

    private static BlueprintFileCodec.ParseResult decode(CompoundTag root, String fallbackName) throws FormatException {
        // A missing Version reads as -1, which is below the minimum and is shown as "-1" in the
        // message.
        int version = root.getIntOr("Version", -1);
        int subVersion = root.getIntOr("SubVersion", 0);
        if (version < MIN_VERSION || version > MAX_VERSION || subVersion < 0
            || (version == MAX_VERSION && subVersion > MAX_SUB_VERSION)) {
            // Example: version 7 with sub-version 2 displays as "7.2", and version 4 with
            // sub-version 0 displays as "4".
            String displayVersion = subVersion == 0 ? Integer.toString(version) : version + "." + subVersion;
            throw failure("message.mod_blueprint.transfer.litematic_unsupported_version", displayVersion);
        }

        CompoundTag regionsTag = root.getCompound("Regions").orElseThrow(() -> failure("message.mod_blueprint.transfer.file_corrupt"));
        if (regionsTag.keySet().isEmpty() || regionsTag.keySet().size() > MAX_REGIONS) {
            throw failure("message.mod_blueprint.transfer.file_corrupt");
        }

        // Sorting the names makes the processing order, and so the first reported overlap,
        // independent of the tag's key order.
        List<String> regionNames = new ArrayList<>(regionsTag.keySet());
        regionNames.sort(String::compareTo);
        List<RegionInput> regions = new ArrayList<>(regionNames.size());
        Bounds bounds = new Bounds();
        // Insertion-ordered sets drop repeats across regions and keep first-seen order for the
        // error message.
        Set<String> missingNamespaces = new LinkedHashSet<>();
        Set<String> missingBlockIds = new LinkedHashSet<>();
        long ignoredBlockEntities = 0;
        long ignoredEntities = 0;
        long ignoredTicks = 0;
        long totalRegionVolume = 0;

        for (String regionName : regionNames) {
            CompoundTag region = regionsTag.getCompound(regionName)
                .orElseThrow(() -> failure("message.mod_blueprint.transfer.file_corrupt"));
            RegionGeometry geometry = readGeometry(region);
            bounds.include(geometry);
            // Overflow throws ArithmeticException, which parse reports as a corrupt file; the
            // limit check then stops before any state is decoded.
            totalRegionVolume = Math.addExact(totalRegionVolume, geometry.volume);
            if (totalRegionVolume > MAX_TOTAL_REGION_VOLUME) {
                throw failure("message.mod_blueprint.transfer.litematic_too_complex");
            }

            ListTag paletteTags = region.getList("BlockStatePalette")
                .orElseThrow(() -> failure("message.mod_blueprint.transfer.file_corrupt"));
            if (paletteTags.isEmpty() || paletteTags.size() > MAX_PALETTE_SIZE) {
                throw failure("message.mod_blueprint.transfer.file_corrupt");
            }
            // This pass only checks that ids parse and are registered. Block states are built
            // later, so a file that needs several mods reports all their namespaces at once
            // instead of only the first one it reaches.
            for (int index = 0; index < paletteTags.size(); index++) {
                CompoundTag paletteEntry = paletteTags.getCompound(index)
                    .orElseThrow(() -> failure("message.mod_blueprint.transfer.file_corrupt"));
                String rawName = paletteEntry.getStringOr("Name", "");
                Identifier blockId = resolveLegacyBlockId(Identifier.tryParse(rawName));
                if (blockId == null) {
                    throw failure("message.mod_blueprint.transfer.litematic_invalid_state", rawName, "invalid block id");
                }
                if (!BuiltInRegistries.BLOCK.containsKey(blockId)) {
                    missingNamespaces.add(blockId.getNamespace());
                    missingBlockIds.add(blockId.toString());
                }
            }

            long[] packedStates = region.getLongArray("BlockStates")
                .orElseThrow(() -> failure("message.mod_blueprint.transfer.file_corrupt"));
            // Block entities, entities and scheduled ticks are not imported; they are only counted
            // for the warning built at the end.
            ignoredBlockEntities += region.getListOrEmpty("TileEntities").size();
            ignoredEntities += region.getListOrEmpty("Entities").size();
            ignoredTicks += region.getListOrEmpty("PendingBlockTicks").size();
            ignoredTicks += region.getListOrEmpty("PendingFluidTicks").size();
            regions.add(new RegionInput(regionName, geometry, paletteTags, packedStates));
        }
        // When only vanilla ids are unknown, the exact ids are listed, because naming the mod
        // "minecraft" would not help. Any other namespace switches the message to the list of
        // missing mods.
        if (!missingNamespaces.isEmpty()) {
            if (missingNamespaces.size() == 1 && missingNamespaces.contains("minecraft")) {
                throw failure(
                    "message.mod_blueprint.transfer.litematic_unknown_vanilla_blocks",
                    String.join(", ", missingBlockIds)
                );
            }
            throw failure("message.mod_blueprint.transfer.missing_mods", String.join(", ", missingNamespaces));
        }

        // These are inclusive extents of the union of all regions, and are measured only after
        // every region has been included.
        int width = bounds.width();
        int height = bounds.height();
        int length = bounds.length();
        if (width > WorkspaceSize.MAX_WIDTH || height > WorkspaceSize.MAX_HEIGHT || length > WorkspaceSize.MAX_LENGTH) {
            throw failure(
                "message.mod_blueprint.capture.selection_too_large",
                WorkspaceSize.MAX_WIDTH,
                WorkspaceSize.MAX_LENGTH,
                WorkspaceSize.MAX_HEIGHT
            );
        }

        Map<Long, BlueprintBlock> occupied = new HashMap<>();
        for (RegionInput region : regions) {
            List<BlockState> palette = decodePalette(region.paletteTags);
            // The width is the bit count of the largest index, with a floor of 2. Example: 5
            // entries give max index 4, so 3 bits; 1 or 2 entries still use 2 bits.
            int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
            long volume = region.geometry.volume();
            // This is the number of longs, rounded up, that holds volume*bits bits. Example: a
            // 10x10x10 region at 3 bits needs 3000 bits, so (3000+63)/64 = 47 longs. Matching this
            // count exactly also keeps every read in readPaletteIndex inside the array.
            long expectedLongs = (Math.addExact(Math.multiplyExact(volume, bits), 63L) / 64L);
            if (expectedLongs != region.packedStates.length) {
                throw failure("message.mod_blueprint.transfer.file_corrupt");
            }
            // Entries are stored with X varying fastest, then Z, then Y.
            for (long packedIndex = 0; packedIndex < volume; packedIndex++) {
                int paletteIndex = readPaletteIndex(region.packedStates, packedIndex, bits);
                // Packed fields can hold values up to 2^bits-1, which may exceed the palette size,
                // so out-of-range values are rejected.
                if (paletteIndex < 0 || paletteIndex >= palette.size()) {
                    throw failure("message.mod_blueprint.transfer.file_corrupt");
                }
                BlockState state = palette.get(paletteIndex);
                // Air is dropped, so it never occupies a position or conflicts with a block from
                // another region.
                if (state.isAir()) {
                    continue;
                }
                // Example: with sizeX=4 and sizeZ=3, packed index 17 gives localX=1 and yz=4,
                // hence localZ=1 and localY=1.
                int localX = (int) (packedIndex % region.geometry.sizeX);
                long yz = packedIndex / region.geometry.sizeX;
                int localZ = (int) (yz % region.geometry.sizeZ);
                int localY = (int) (yz / region.geometry.sizeZ);
                // Bounds minima are at most each region's minima, so relative coordinates start at
                // 0.
                int relativeX = Math.toIntExact(region.geometry.minX + localX - bounds.minX);
                int relativeY = Math.toIntExact(region.geometry.minY + localY - bounds.minY);
                int relativeZ = Math.toIntExact(region.geometry.minZ + localZ - bounds.minZ);
                BlockPos relativePosition = new BlockPos(relativeX, relativeY, relativeZ);
                long key = relativePosition.asLong();
                // Overlapping regions may agree on a block; only differing non-air states at the
                // same position fail.
                BlueprintBlock previous = occupied.get(key);
                if (previous != null && !previous.state().equals(state)) {
                    throw failure("message.mod_blueprint.transfer.litematic_overlap", relativeX, relativeY, relativeZ);
                }
                // When the states are equal, the first entry is kept.
                occupied.putIfAbsent(key, new BlueprintBlock(relativePosition, state));
            }
        }

        List<BlueprintBlock> blocks = new ArrayList<>(occupied.values());
        // The Y, then Z, then X order makes the output independent of HashMap iteration order.
        blocks.sort(Comparator.comparingInt((BlueprintBlock block) -> block.relativePosition().getY())
            .thenComparingInt(block -> block.relativePosition().getZ())
            .thenComparingInt(block -> block.relativePosition().getX()));
        // The WorkspaceSize constructor takes width, length, height in that order.
        WorkspaceSize size = new WorkspaceSize(width, length, height);
        BlueprintStructure structure = new BlueprintStructure(UUID.randomUUID(), size, blocks);
        String metadataName = root.getCompoundOrEmpty("Metadata").getStringOr("Name", "").trim();
        // A non-blank Metadata name wins over the caller's fallback; both go through sanitizeName.
        String name = sanitizeName(metadataName.isBlank() ? fallbackName : metadataName);
        List<BlueprintFileCodec.ImportWarning> warnings = List.of();
        // The warning arguments are ordered as block entities, entities, ticks.
        if (ignoredBlockEntities > 0 || ignoredEntities > 0 || ignoredTicks > 0) {
            warnings = List.of(new BlueprintFileCodec.ImportWarning(
                "message.mod_blueprint.transfer.litematic_ignored_data",
                List.of(ignoredBlockEntities, ignoredEntities, ignoredTicks)
            ));
        }
        return new BlueprintFileCodec.ParseResult.Success(name, structure, warnings);
    }

    /**
     * Builds a region's inclusive long-valued box from its Position and signed Size. A zero size
     * is rejected, and so is Integer.MIN_VALUE, whose Math.abs would stay negative.
     */
    private static RegionGeometry readGeometry(CompoundTag region) throws FormatException {
        CompoundTag position = region.getCompound("Position").orElseThrow(() -> failure("message.mod_blueprint.transfer.file_corrupt"));
        CompoundTag size = region.getCompound("Size").orElseThrow(() -> failure("message.mod_blueprint.transfer.file_corrupt"));
        int positionX = coordinate(position, "x", "X");
        int positionY = coordinate(position, "y", "Y");
        int positionZ = coordinate(position, "z", "Z");
        int signedX = coordinate(size, "x", "X");
        int signedY = coordinate(size, "y", "Y");
        int signedZ = coordinate(size, "z", "Z");
        if (signedX == 0 || signedY == 0 || signedZ == 0
            || signedX == Integer.MIN_VALUE || signedY == Integer.MIN_VALUE || signedZ == Integer.MIN_VALUE) {
            throw failure("message.mod_blueprint.transfer.file_corrupt");
        }
        int sizeX = Math.abs(signedX);
        int sizeY = Math.abs(signedY);
        int sizeZ = Math.abs(signedZ);
        // A negative size extends the region from the position towards lower coordinates.
        long minX = positionX + (signedX < 0 ? signedX + 1L : 0L);
        long minY = positionY + (signedY < 0 ? signedY + 1L : 0L);
        long minZ = positionZ + (signedZ < 0 ? signedZ + 1L : 0L);
        long maxX = Math.addExact(minX, sizeX - 1L);
        long maxY = Math.addExact(minY, sizeY - 1L);
        long maxZ = Math.addExact(minZ, sizeZ - 1L);
        // Volume uses long exact multiplication, so a huge region throws rather than wrapping
        // before the total-volume limit is checked.
        long volume = Math.multiplyExact(Math.multiplyExact((long) sizeX, sizeY), sizeZ);
        return new RegionGeometry(minX, minY, minZ, maxX, maxY, maxZ, sizeX, sizeY, sizeZ, volume);
    }

    /**
     * Looks up the lowercase key first, then the uppercase one; if neither yields an int, the file
     * is reported as corrupt.
     */
    private static int coordinate(CompoundTag vector, String lower, String upper) throws FormatException {
        Optional<Integer> value = vector.getInt(lower).or(() -> vector.getInt(upper));
        return value.orElseThrow(() -> failure("message.mod_blueprint.transfer.file_corrupt"));
    }

    /**
     * Each entry starts from the block's default state and applies its listed properties in sorted
     * name order; unlisted properties keep their defaults. An unknown block, an unknown property,
     * a non-string value or an unparsable value fails with the block name and the offending part.
     */
    private static List<BlockState> decodePalette(ListTag paletteTags) throws FormatException {
        List<BlockState> palette = new ArrayList<>(paletteTags.size());
        for (int index = 0; index < paletteTags.size(); index++) {
            CompoundTag paletteEntry = paletteTags.getCompound(index)
                .orElseThrow(() -> failure("message.mod_blueprint.transfer.file_corrupt"));
            String rawName = paletteEntry.getStringOr("Name", "");
            Identifier blockId = resolveLegacyBlockId(Identifier.tryParse(rawName));
            Block block = blockId == null ? null : BuiltInRegistries.BLOCK.getOptional(blockId).orElse(null);
            if (block == null) {
                throw failure("message.mod_blueprint.transfer.litematic_invalid_state", rawName, "unknown block");
            }
            BlockState state = block.defaultBlockState();
            CompoundTag properties = paletteEntry.getCompoundOrEmpty("Properties");
            List<String> propertyNames = new ArrayList<>(properties.keySet());
            propertyNames.sort(String::compareTo);
            for (String propertyName : propertyNames) {
                Property<?> property = block.getStateDefinition().getProperty(propertyName);
                String propertyValue = properties.getString(propertyName)
                    .orElseThrow(() -> failure("message.mod_blueprint.transfer.litematic_invalid_state", rawName, propertyName));
                if (property == null) {
                    throw failure("message.mod_blueprint.transfer.litematic_invalid_state", rawName, propertyName + "=" + propertyValue);
                }
                state = setProperty(state, property, propertyValue, rawName);
            }
            palette.add(state);
        }
        return palette;
    }

    /**
     * The type parameter ties the parsed value to its Property so setValue type-checks; a value
     * the property rejects becomes an invalid-state failure.
     */
    private static <T extends Comparable<T>> BlockState setProperty(
        BlockState state,
        Property<T> property,
        String value,
        String blockName
    ) throws FormatException {
        T parsedValue = property.getValue(value)
            .orElseThrow(() -> failure(
                "message.mod_blueprint.transfer.litematic_invalid_state",
                blockName,
                property.getName() + "=" + value
            ));
        return state.setValue(property, parsedValue);
    }

    // Entries are tightly packed and may straddle two adjacent longs.
    private static int readPaletteIndex(long[] packedStates, long index, int bits) {
        long bitStart = index * bits;
        int longIndex = (int) (bitStart >>> 6);
        int bitOffset = (int) (bitStart & 63L);
        long value = packedStates[longIndex] >>> bitOffset;
        if (bitOffset + bits > Long.SIZE) {
            value |= packedStates[longIndex + 1] << (Long.SIZE - bitOffset);
        }
        long mask = (1L << bits) - 1L;
        return (int) (value & mask);
    }

    /**
     * A null id passes through as null; a listed legacy id is replaced, and any other id is
     * re-parsed from its own string.
     */
    private static Identifier resolveLegacyBlockId(Identifier blockId) {
        if (blockId == null) {
            return null;
        }
        return Identifier.tryParse(LEGACY_VANILLA_BLOCK_IDS.getOrDefault(blockId.toString(), blockId.toString()));
    }

    /**
     * A null or blank name becomes "litematic"; otherwise the name is trimmed and cut to the
     * metadata name limit.
     */
    private static String sanitizeName(String rawName) {
        String cleaned = rawName == null ? "" : rawName.trim();
        if (cleaned.isBlank()) {
            return "litematic";
        }
        return cleaned.substring(0, Math.min(BlueprintMetadata.MAX_NAME_LENGTH, cleaned.length()));
    }

    private static FormatException failure(String messageKey, Object... args) {
        return new FormatException(messageKey, List.of(args));
    }

    /**
     * A checked exception that only carries a translation key and its arguments; parse reads both
     * fields directly.
     */
    private static final class FormatException extends Exception {
        private final String messageKey;
        private final List<Object> args;

        private FormatException(String messageKey, List<Object> args) {
            this.messageKey = messageKey;
            this.args = args;
        }
    }

    /**
     * Min and max are inclusive and stored as long so offsets from int positions cannot overflow;
     * the sizes are absolute values.
     */
    private record RegionGeometry(
        long minX,
        long minY,
        long minZ,
        long maxX,
        long maxY,
        long maxZ,
        int sizeX,
        int sizeY,
        int sizeZ,
        long volume
    ) {
    }

    /**
     * Holds the first pass's results so the second pass can decode them once the combined bounds
     * are final.
     */
    private record RegionInput(String name, RegionGeometry geometry, ListTag paletteTags, long[] packedStates) {
    }

    /**
     * Starts at inverted extremes so the first include sets every field; decode always includes at
     * least one region, because empty Regions are rejected.
     */
    private static final class Bounds {
        private long minX = Long.MAX_VALUE;
        private long minY = Long.MAX_VALUE;
        private long minZ = Long.MAX_VALUE;
        private long maxX = Long.MIN_VALUE;
        private long maxY = Long.MIN_VALUE;
        private long maxZ = Long.MIN_VALUE;

        private void include(RegionGeometry geometry) {
            minX = Math.min(minX, geometry.minX);
            minY = Math.min(minY, geometry.minY);
            minZ = Math.min(minZ, geometry.minZ);
            maxX = Math.max(maxX, geometry.maxX);
            maxY = Math.max(maxY, geometry.maxY);
            maxZ = Math.max(maxZ, geometry.maxZ);
        }

        private int width() throws FormatException {
            return dimension(minX, maxX);
        }

        private int height() throws FormatException {
            return dimension(minY, maxY);
        }

        private int length() throws FormatException {
            return dimension(minZ, maxZ);
        }

        /**
         * Counts inclusive cells as max-min+1; a span beyond int range is reported as a corrupt
         * file.
         */
        private static int dimension(long minimum, long maximum) throws FormatException {
            try {
                return Math.toIntExact(Math.addExact(Math.subtractExact(maximum, minimum), 1L));
            } catch (ArithmeticException exception) {
                throw failure("message.mod_blueprint.transfer.file_corrupt");
            }
        }
    }
}
