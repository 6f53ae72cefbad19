package io.github.midetia.blueprint.content.item;

import io.github.midetia.blueprint.network.book.BlueprintBookNetworkService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * Using the book on the server sends its contents to the player, who opens the book screen.
 */
public final class BlueprintBookItem extends Item {
	public BlueprintBookItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// Only the server sends the contents; the client just reports SUCCESS.
		if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
			// The stack in the hand is passed on, not a copy.
			BlueprintBookNetworkService.open(serverPlayer, player.getItemInHand(hand));
		}
		return InteractionResult.SUCCESS;
	}
}
