package io.github.midetia.blueprint.data.blueprint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.UUID;

/**
 * Codecs shared by the saved-data stores.
 */
public final class BlueprintCodecs {
    /** A UUID written as its string form, used as the key of the stores' maps. */
    public static final Codec<UUID> UUID_STRING = Codec.STRING.comapFlatMap(BlueprintCodecs::parseUuid, UUID::toString);

    private BlueprintCodecs() {
    }

    /**
     * A malformed string becomes an error result instead of an exception, so decoding a store
     * reports it as a failed DataResult. Encoding always succeeds.
     */
    private static DataResult<UUID> parseUuid(String value) {
        try {
            return DataResult.success(UUID.fromString(value));
        } catch (IllegalArgumentException exception) {
            return DataResult.error(() -> "Not a UUID: " + value);
        }
    }
}
