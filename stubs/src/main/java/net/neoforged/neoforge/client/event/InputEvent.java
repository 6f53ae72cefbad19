// Stand-in for NeoForge's net.neoforged.neoforge.client.event.InputEvent, written from this mod's callers.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Game bus: raw input while in game (no screen open), posted by Minecraft's input methods. */
public abstract class InputEvent extends Event {
    /** The mouse wheel turned with no screen open; cancelling stops the hotbar scroll. */
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        /** Positive deltaY: the wheel turned away from the user (up). */
        public MouseScrollingEvent(double scrollDeltaY) {
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaY() {
            return scrollDeltaY;
        }
    }

    /**
     * The use (or attack) key fired for a hand; cancelling stops the game's own use. setSwingHand
     * says whether the arm should still swing.
     */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final boolean useItem;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(boolean useItem, InteractionHand hand) {
            this.useItem = useItem;
            this.hand = hand;
        }

        public boolean isUseItem() {
            return useItem;
        }

        public InteractionHand getHand() {
            return hand;
        }

        /**
         * Only stored here; this stub has no shouldSwingHand() to read it back, unlike NeoForge.
         */
        public void setSwingHand(boolean swingHand) {
            this.swingHand = swingHand;
        }
    }
}
