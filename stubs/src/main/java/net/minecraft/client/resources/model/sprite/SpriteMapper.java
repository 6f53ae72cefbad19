// Stand-in for Minecraft's sprite mapper (used as Sheets.CHEST_MAPPER), written from this mod's callers.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

/** Maps a short id to a sprite in one atlas: "ns:name" becomes texture "ns:prefix/name". */
public final class SpriteMapper {
    private final Identifier atlas;
    private final String prefix;

    public SpriteMapper(Identifier atlas, String prefix) {
        this.atlas = atlas;
        this.prefix = prefix;
    }

    public SpriteId apply(Identifier id) {
        return new SpriteId(atlas, Identifier.fromNamespaceAndPath(id.getNamespace(), prefix + "/" + id.getPath()));
    }
}
