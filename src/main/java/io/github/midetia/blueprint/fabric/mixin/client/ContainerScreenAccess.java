/*
 * Exposes a container screen's left and top pixel offsets, which are not public, through an
 * interface that a screen instance can be cast to.
 */
package io.github.midetia.blueprint.fabric.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenAccess {
    @Accessor("leftPos")
    int printoria$getLeftPos();

    @Accessor("topPos")
    int printoria$getTopPos();
}
