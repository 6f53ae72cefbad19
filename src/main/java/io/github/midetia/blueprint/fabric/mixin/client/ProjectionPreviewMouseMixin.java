/*
 * Turns the mouse wheel into a preview distance control while a projection preview is active and
 * no screen is open.
 */
package io.github.midetia.blueprint.fabric.mixin.client;

import io.github.midetia.blueprint.client.projection.ProjectionClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
abstract class ProjectionPreviewMouseMixin {
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void printoria$adjustPreviewDistance(long window, double horizontal, double vertical, CallbackInfo callback) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() == null
                && ProjectionClientState.hasPreview()
                && vertical != 0.0D) {
            // The sign is flipped, so scrolling up by 1.0 passes -1.0. Cancelling then keeps
            // vanilla scroll handling, such as hotbar switching, from also running.
            ProjectionClientState.adjustPreviewDistance(-vertical);
            callback.cancel();
        }
    }
}
