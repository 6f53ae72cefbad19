// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.item.ItemTossEvent, written from this mod's callers.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A player is about to drop an item; cancelling keeps the item with the player. */
public class ItemTossEvent extends Event implements ICancellableEvent {
    private final Player player;

    public ItemTossEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
