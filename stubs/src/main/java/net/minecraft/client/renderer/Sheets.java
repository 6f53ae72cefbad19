// Stand-in for Minecraft's net.minecraft.client.renderer.Sheets, written from this mod's callers.
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.sprite.SpriteMapper;
import net.minecraft.resources.Identifier;

/** Texture atlases and the sprite mappers that place ids in them. */
public final class Sheets {
    public static final SpriteMapper CHEST_MAPPER =
            new SpriteMapper(Identifier.withDefaultNamespace("textures/atlas/chest.png"), "entity/chest");

    private Sheets() {
    }
}
