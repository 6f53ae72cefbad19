/*
 * Picks a parser by file suffix, ignoring case: ".blueprint" goes to BlueprintFileCodec and
 * ".litematic" to LitematicFileCodec. Any other suffix gets an unsupported_file_type Failure
 * naming the file. The fallback name passed on is the file name with its directories and extension
 * removed.
 */
package io.github.midetia.blueprint.data.blueprint;

import java.util.List;
import java.util.Locale;

/** Dispatches transfer files to the native codec or the Litematic converter. */
public final class BlueprintImportCodec {
    private BlueprintImportCodec() {
    }

    public static BlueprintFileCodec.ParseResult parse(byte[] bytes, String fileName) {
        String lowerName = fileName.toLowerCase(Locale.ROOT);
        if (lowerName.endsWith(BlueprintFileCodec.EXTENSION)) {
            return BlueprintFileCodec.parse(bytes, baseName(fileName, BlueprintFileCodec.EXTENSION));
        }
        if (lowerName.endsWith(".litematic")) {
            return LitematicFileCodec.parse(bytes, baseName(fileName, ".litematic"));
        }
        return new BlueprintFileCodec.ParseResult.Failure(
                "message.mod_blueprint.transfer.unsupported_file_type",
                List.of(fileName)
        );
    }

    public static boolean isSupportedFileName(String fileName) {
        String lowerName = fileName.toLowerCase(Locale.ROOT);
        return lowerName.endsWith(BlueprintFileCodec.EXTENSION) || lowerName.endsWith(".litematic");
    }

    /**
     * Both '/' and '\\' count as separators. The extension is cut by length from the name in its
     * original case, so "saves\\House.Blueprint" gives "House".
     */
    private static String baseName(String fileName, String extension) {
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        String simpleName = fileName.substring(slash + 1);
        return simpleName.substring(0, simpleName.length() - extension.length());
    }
}
