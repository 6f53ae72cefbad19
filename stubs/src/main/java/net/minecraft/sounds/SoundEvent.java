// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent, written from this mod's callers.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A named sound (e.g. what SoundType.getPlaceSound returns); only its id is kept. */
public record SoundEvent(Identifier location) {
}
