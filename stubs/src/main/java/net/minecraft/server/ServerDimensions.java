// Stand-in helper for the stand-in MinecraftServer (no Minecraft counterpart): finds the dimensions mods ship as data files.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

/**
 * Reads every data/NAMESPACE/dimension/PATH.json on the classpath: the dimension id NAMESPACE:PATH,
 * and the height range of its "type" (data/NS/dimension_type/P.json "min_y"/"height"; vanilla
 * types and missing files: the overworld's -64 and 384).
 */
final class ServerDimensions {
    record Dimension(Identifier id, int minY, int height) {
    }

    private ServerDimensions() {
    }

    static List<Dimension> find(ClassLoader loader) {
        Map<Identifier, Dimension> found = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                for (String name : jsonNames(roots.nextElement())) {
                    // name: NAMESPACE/dimension/PATH.json
                    String[] parts = name.split("/", 3);
                    if (parts.length == 3 && parts[1].equals("dimension")) {
                        Identifier id = Identifier.fromNamespaceAndPath(parts[0], parts[2].substring(0, parts[2].length() - 5));
                        found.putIfAbsent(id, read(loader, id, "data/" + name));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list dimension files", e);
        }
        return new ArrayList<>(found.values());
    }

    private static List<String> jsonNames(URL root) throws IOException {
        List<String> names = new ArrayList<>();
        if (root.getProtocol().equals("file")) {
            Path dir;
            try {
                dir = Paths.get(root.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(p -> p.toString().endsWith(".json"))
                        .forEach(p -> names.add(dir.relativize(p).toString().replace('\\', '/')));
            }
        } else if (root.openConnection() instanceof JarURLConnection connection) {
            try (JarFile jar = connection.getJarFile()) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    String entry = entries.nextElement().getName();
                    if (entry.startsWith("data/") && entry.endsWith(".json")) {
                        names.add(entry.substring(5));
                    }
                }
            }
        }
        return names;
    }

    private static Dimension read(ClassLoader loader, Identifier id, String resource) {
        Object type = json(loader, resource).get("type");
        // Only a string type naming a dimension_type file is followed here. Minecraft's dimension
        // files may also give the type as an inline object, but here that yields no typeId and so
        // the defaults below.
        Identifier typeId = type instanceof String text ? Identifier.tryParse(text) : null;
        Map<String, Object> typeJson = typeId == null ? Map.of()
                : json(loader, "data/" + typeId.getNamespace() + "/dimension_type/" + typeId.getPath() + ".json");
        // These defaults apply to any type whose file is not on the classpath, including the
        // vanilla nether and end types. In Minecraft those two have min_y 0 and height 256, not
        // -64 and 384.
        int minY = typeJson.get("min_y") instanceof Number n ? n.intValue() : -64;
        int height = typeJson.get("height") instanceof Number n ? n.intValue() : 384;
        return new Dimension(id, minY, height);
    }

    /** The top-level object of a JSON resource; empty if absent. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(ClassLoader loader, String resource) {
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                return Map.of();
            }
            Object value = new Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
            return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + resource, e);
        }
    }

    /** A minimal JSON reader: objects, arrays, strings, numbers, true/false/null. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (!consume('}')) {
                    skip();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                    consume(',');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (!consume(']')) {
                    list.add(value());
                    consume(',');
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            int start = at;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return switch (word) {
                case "true" -> Boolean.TRUE;
                case "false" -> Boolean.FALSE;
                case "null" -> null;
                default -> Double.parseDouble(word);
            };
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (text.charAt(at) != '"') {
                char c = text.charAt(at++);
                if (c == '\\') {
                    char e = text.charAt(at++);
                    out.append(switch (e) {
                        case 'n' -> '\n';
                        case 't' -> '\t';
                        case 'r' -> '\r';
                        case 'b' -> '\b';
                        case 'f' -> '\f';
                        case 'u' -> (char) Integer.parseInt(text.substring(at, at += 4), 16);
                        default -> e;
                    });
                } else {
                    out.append(c);
                }
            }
            at++;
            return out.toString();
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private boolean consume(char c) {
            skip();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!consume(c)) {
                throw new IllegalArgumentException("JSON: expected '" + c + "' at " + at);
            }
        }
    }
}
