/*
 * Holds the player passed to handlers by Packets.register.
 */
package io.github.midetia.blueprint.platform;

import net.minecraft.world.entity.player.Player;

public record PayloadContext(Player player) {
}
