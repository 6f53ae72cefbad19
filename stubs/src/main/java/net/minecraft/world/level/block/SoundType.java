// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType, written from this mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

// The sounds a block makes; only the place sound is asked for.
public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");

    private final SoundEvent placeSound;

    private SoundType(String material) {
        this.placeSound = new SoundEvent(Identifier.withDefaultNamespace("block." + material + ".place"));
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }
}
