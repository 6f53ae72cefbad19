// Stand-in for Minecraft's net.minecraft.util.Util, written from this mod's callers.
package net.minecraft.util;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Platform helpers: the running OS and "open this path in the file manager" (recorded, nothing is launched). */
public final class Util {
    private static final List<Path> OPENED = Collections.synchronizedList(new ArrayList<>());

    private Util() {
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return OS.WINDOWS;
        }
        if (name.contains("mac")) {
            return OS.OSX;
        }
        if (name.contains("linux") || name.contains("unix")) {
            return OS.LINUX;
        }
        return OS.UNKNOWN;
    }

    /** Host/tests: the paths openPath was asked to open, oldest first. */
    public static List<Path> openedPaths() {
        return OPENED;
    }

    public enum OS {
        LINUX,
        WINDOWS,
        OSX,
        UNKNOWN;

        /** Would open the path in the OS file manager; the stand-in only records it. */
        public void openPath(Path path) {
            OPENED.add(path);
        }
    }
}
