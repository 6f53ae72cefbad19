// Stand-in for Minecraft's net.minecraft.client.ClientRecipeBook, written from this mod's callers.
package net.minecraft.client;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.world.inventory.RecipeBookType;

/** The local player's recipe book: which book panels are open (all closed at first; the host may open one). */
public class ClientRecipeBook {
    private final Set<RecipeBookType> open = EnumSet.noneOf(RecipeBookType.class);

    /**
     * Nothing in this class adds a type to the set.
     */
    public boolean isOpen(RecipeBookType type) {
        return open.contains(type);
    }
}
