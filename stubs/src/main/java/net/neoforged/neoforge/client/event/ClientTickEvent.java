// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent, written from this mod's callers.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Game bus, every client tick (Minecraft.tick): Pre at the start, Post at the end. */
public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}
