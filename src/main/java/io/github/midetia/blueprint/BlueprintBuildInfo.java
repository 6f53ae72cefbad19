/*
 * Reads the Minecraft version once, when the class initializes, from the bundled
 * blueprint-build.properties resource, and serves the cached string through minecraftVersion(). A
 * missing resource, a read failure, or an absent or blank minecraftVersion key each throw
 * IllegalStateException, so the class fails to initialize instead of handing out an empty version.
 */
package io.github.midetia.blueprint;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取资源文件中声明的蓝图构建版本。
 */
public final class BlueprintBuildInfo {
    private static final String MINECRAFT_VERSION = loadMinecraftVersion();

    private BlueprintBuildInfo() {
    }

    public static String minecraftVersion() {
        return MINECRAFT_VERSION;
    }

    private static String loadMinecraftVersion() {
        Properties properties = new Properties();
        try (InputStream input = BlueprintBuildInfo.class.getResourceAsStream("/blueprint-build.properties")) {
            if (input == null) {
                throw new IllegalStateException("缺少 blueprint-build.properties");
            }
            properties.load(input);
        } catch (IOException exception) {
            throw new IllegalStateException("无法读取蓝图构建版本", exception);
        }

        // The value is trimmed first, so a key that holds only whitespace counts as undeclared.
        String version = properties.getProperty("minecraftVersion", "").trim();
        if (version.isEmpty()) {
            throw new IllegalStateException("蓝图构建未声明 Minecraft 版本");
        }
        return version;
    }
}
