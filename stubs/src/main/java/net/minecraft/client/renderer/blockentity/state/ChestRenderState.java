// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.state.ChestRenderState, written from this mod's callers.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.world.level.block.state.properties.ChestType;

/** A chest as captured for one frame: which part of a (double) chest it is and the texture to draw. */
public class ChestRenderState {
    public ChestType type = ChestType.SINGLE;
    public SpriteId sprite;
}
