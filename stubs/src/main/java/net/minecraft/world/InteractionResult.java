// Stand-in for Minecraft's net.minecraft.world.InteractionResult, written from this mod's callers.
package net.minecraft.world;

/**
 * The answer to a use/click. SUCCESS/SUCCESS_SERVER/CONSUME handled it; FAIL refused it and stops;
 * PASS lets the next step try; TRY_WITH_EMPTY_HAND (from a block's useItemOn) asks for useWithoutItem.
 */
public enum InteractionResult {
    SUCCESS,
    SUCCESS_SERVER,
    CONSUME,
    FAIL,
    PASS,
    TRY_WITH_EMPTY_HAND;

    public boolean consumesAction() {
        return this == SUCCESS || this == SUCCESS_SERVER || this == CONSUME;
    }
}
