/*
 * Registers the client handlers for two book payloads: a contents payload opens the book screen,
 * and a slot result payload replaces the stack on the player's cursor with the one the server
 * sent.
 */
package io.github.midetia.blueprint.client.book;

import io.github.midetia.blueprint.book.BlueprintBookService;
import io.github.midetia.blueprint.network.book.BlueprintBookContentsPayload;
import io.github.midetia.blueprint.network.book.BlueprintBookSlotResultPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

@EventBusSubscriber(modid = "mod_blueprint", value = Dist.CLIENT)
public final class BlueprintBookClientPayloadEvents {
    private BlueprintBookClientPayloadEvents() {}

    @SubscribeEvent
    public static void registerPayloadHandlers(RegisterClientPayloadHandlersEvent event) {
        event.register(BlueprintBookContentsPayload.TYPE, (payload, context) ->
                BlueprintBookClientState.open(payload));
        event.register(BlueprintBookSlotResultPayload.TYPE, (payload, context) -> {
            Minecraft minecraft = Minecraft.getInstance();
            // The carried stack is applied only while there is a local player who still has the
            // book named in the payload; otherwise the result is dropped.
            if (minecraft.player != null
                    && BlueprintBookService.findBook(minecraft.player, payload.bookId()).isPresent()) {
                // Copies the payload's stack so the open menu holds its own instance.
                minecraft.player.containerMenu.setCarried(payload.carried().copy());
            }
        });
    }
}
