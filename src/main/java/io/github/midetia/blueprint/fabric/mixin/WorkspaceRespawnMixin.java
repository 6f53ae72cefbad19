/*
 * Stops players from setting a respawn point in the blueprint workspace dimension.
 */
package io.github.midetia.blueprint.fabric.mixin;

import io.github.midetia.blueprint.fabric.workspace.BlueprintWorkspaceDimensions;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class WorkspaceRespawnMixin {
    @Inject(method = "setRespawnPosition", at = @At("HEAD"), cancellable = true)
    private void printoria$rejectWorkspaceRespawn(ServerPlayer.RespawnConfig config, boolean sendMessage,
            CallbackInfo callback) {
        // This runs before the vanilla method body. Cancelling leaves the previous respawn point
        // unchanged, and the message is sent whatever the sendMessage flag says. A null config
        // passes through untouched.
        if (config != null && config.respawnData().dimension().equals(BlueprintWorkspaceDimensions.LEVEL)) {
            ((ServerPlayer) (Object) this).sendSystemMessage(
                    Component.translatable("message.mod_blueprint.workspace.respawn_forbidden")
            );
            callback.cancel();
        }
    }
}
