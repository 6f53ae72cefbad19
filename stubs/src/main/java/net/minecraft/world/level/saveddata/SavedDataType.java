// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType, written from this mod's callers.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

/** Names a kind of saved data: its id (also its file name), how to make an empty one, and its codec. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec) {
}
