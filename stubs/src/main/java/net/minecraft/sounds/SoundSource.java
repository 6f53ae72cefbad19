// Stand-in for Minecraft's net.minecraft.sounds.SoundSource, written from this mod's callers.
package net.minecraft.sounds;

/** Sound categories (volume sliders); playing sounds does nothing in the stand-in. */
public enum SoundSource {
    /**
     * Only BLOCKS exists here; Minecraft has many more categories.
     */
    BLOCKS
}
