// Stand-in helper for Minecraft's language table (no Minecraft counterpart in this package), written from this mod's callers.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * en_us translations: every assets/NAMESPACE/lang/en_us.json on the classpath (flat JSON objects
 * of strings), read once on first use. Also formats %s, %d, %N$s, %N$d and %% with arguments.
 */
final class Translations {
    private static final String LANG = "en_us";
    private static volatile Map<String, String> table;

    private Translations() {
    }

    static String lookup(String key) {
        String value = table().get(key);
        return value == null ? key : value;
    }

    private static Map<String, String> table() {
        Map<String, String> loaded = table;
        if (loaded == null) {
            synchronized (Translations.class) {
                if (table == null) {
                    table = load();
                }
                loaded = table;
            }
        }
        return loaded;
    }

    static String format(String template, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c != '%' || i + 1 >= template.length()) {
                out.append(c);
                continue;
            }
            if (template.charAt(i + 1) == '%') {
                out.append('%');
                i++;
                continue;
            }
            int j = i + 1;
            while (j < template.length() && Character.isDigit(template.charAt(j))) {
                j++;
            }
            int index;
            if (j > i + 1 && j < template.length() && template.charAt(j) == '$') {
                index = Integer.parseInt(template.substring(i + 1, j)) - 1;
                j++;
            } else {
                j = i + 1;
                index = next++;
            }
            if (j < template.length() && (template.charAt(j) == 's' || template.charAt(j) == 'd')
                    && index >= 0 && index < args.length) {
                Object arg = args[index];
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
                i = j;
            } else {
                // An unknown letter or an index outside args leaves that placeholder as plain text
                // while the rest is still filled in; Minecraft's translatable text counts this as
                // a format error and shows the template unfilled.
                out.append(c);
            }
        }
        return out.toString();
    }

    private static Map<String, String> load() {
        Map<String, String> result = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Translations.class.getClassLoader();
        }
        Set<String> files = new LinkedHashSet<>();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> namespaces = Files.list(Paths.get(root.toURI()))) {
                        namespaces.forEach(ns -> {
                            Path file = ns.resolve("lang").resolve(LANG + ".json");
                            if (Files.isRegularFile(file)) {
                                files.add(file.toUri().toString());
                            }
                        });
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    String jarUrl = root.toString().substring(0, root.toString().indexOf("!/") + 2);
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String name = e.nextElement().getName();
                        if (name.matches("assets/[^/]+/lang/" + LANG + "\\.json")) {
                            files.add(jarUrl + name);
                        }
                    }
                }
            }
            Enumeration<URL> mod = loader.getResources("assets/mod_blueprint/lang/" + LANG + ".json");
            while (mod.hasMoreElements()) {
                files.add(mod.nextElement().toString());
            }
        } catch (Exception e) {
            System.err.println("[stand-in] could not list language files: " + e);
        }
        for (String file : files) {
            try (InputStream in = new URL(file).openStream()) {
                result.putAll(parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException | RuntimeException e) {
                System.err.println("[stand-in] skipped language file " + file + ": " + e);
            }
        }
        return result;
    }

    /** Reads a flat JSON object; string values are kept, other values are skipped. */
    static Map<String, String> parseObject(String json) {
        Map<String, String> out = new HashMap<>();
        int[] pos = {json.startsWith("\uFEFF") ? 1 : 0};
        skipSpace(json, pos);
        expect(json, pos, '{');
        skipSpace(json, pos);
        if (peek(json, pos) == '}') {
            return out;
        }
        while (true) {
            skipSpace(json, pos);
            String key = readString(json, pos);
            skipSpace(json, pos);
            expect(json, pos, ':');
            skipSpace(json, pos);
            if (peek(json, pos) == '"') {
                out.put(key, readString(json, pos));
            } else {
                skipValue(json, pos);
            }
            skipSpace(json, pos);
            char c = json.charAt(pos[0]++);
            if (c == '}') {
                return out;
            }
            if (c != ',') {
                throw new IllegalArgumentException("expected , or } at " + (pos[0] - 1));
            }
        }
    }

    private static void skipValue(String json, int[] pos) {
        int depth = 0;
        while (pos[0] < json.length()) {
            char c = json.charAt(pos[0]);
            if (c == '"') {
                readString(json, pos);
                continue;
            }
            if (depth == 0 && (c == ',' || c == '}')) {
                return;
            }
            if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
            pos[0]++;
        }
    }

    private static String readString(String json, int[] pos) {
        expect(json, pos, '"');
        StringBuilder out = new StringBuilder();
        while (true) {
            char c = json.charAt(pos[0]++);
            if (c == '"') {
                return out.toString();
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = json.charAt(pos[0]++);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    out.append((char) Integer.parseInt(json.substring(pos[0], pos[0] + 4), 16));
                    pos[0] += 4;
                }
                default -> out.append(e);
            }
        }
    }

    private static void skipSpace(String json, int[] pos) {
        while (pos[0] < json.length() && Character.isWhitespace(json.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    private static char peek(String json, int[] pos) {
        return json.charAt(pos[0]);
    }

    private static void expect(String json, int[] pos, char c) {
        if (pos[0] >= json.length() || json.charAt(pos[0]) != c) {
            throw new IllegalArgumentException("expected " + c + " at " + pos[0]);
        }
        pos[0]++;
    }
}
