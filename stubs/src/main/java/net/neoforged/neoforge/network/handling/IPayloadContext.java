// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext, written from this mod's callers.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the delivery: for server handlers, player() is the sender. */
public interface IPayloadContext {
    Player player();
}
