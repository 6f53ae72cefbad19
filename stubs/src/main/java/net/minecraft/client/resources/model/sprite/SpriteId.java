// Stand-in for Minecraft's net.minecraft.client.resources.model.sprite.SpriteId, written from this mod's callers.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

/** A sprite: the atlas it lives in and its texture id within that atlas. */
public record SpriteId(Identifier atlasLocation, Identifier texture) {
}
