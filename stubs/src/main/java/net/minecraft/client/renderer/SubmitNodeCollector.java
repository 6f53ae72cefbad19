// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector, written from this mod's callers.
package net.minecraft.client.renderer;

/** Receives the draw submissions of one frame; the mod only passes it on to model states. */
public interface SubmitNodeCollector {
}
