// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppedEvent, written from this mod's callers.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Posted on NeoForge.EVENT_BUS once the server has stopped and its levels are closed. */
public class ServerStoppedEvent extends Event {
    /**
     * The server argument is dropped here, unlike NeoForge, whose event keeps it for getServer().
     */
    public ServerStoppedEvent(MinecraftServer server) {
    }
}
