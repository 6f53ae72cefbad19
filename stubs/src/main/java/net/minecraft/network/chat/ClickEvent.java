// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent, written from this mod's callers.
package net.minecraft.network.chat;

import java.io.File;

/** What clicking a piece of chat text does. */
public interface ClickEvent {
    /** Opens a local file or folder; path is kept as text. */
    record OpenFile(String path) implements ClickEvent {
        public OpenFile(File file) {
            this(file.toString());
        }
    }
}
