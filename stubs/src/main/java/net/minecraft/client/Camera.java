// Stand-in for Minecraft's net.minecraft.client.Camera, written from this mod's callers.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Where the world is seen from; Minecraft puts it at the player's eyes each tick and frame. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() {
        return position;
    }

    public Vec3 getPosition() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
