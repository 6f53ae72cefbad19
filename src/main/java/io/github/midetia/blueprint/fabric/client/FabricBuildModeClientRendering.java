/*
 * Draws build-mode guides in the world and keeps a copy of the player's body where build mode was
 * entered, both driven by FabricBuildModeClientState. register hooks in two handlers. A gizmo pass
 * outlines the build area while build mode is active and boxes excavated markers otherwise. An
 * end-of-tick handler spawns or removes the body as the active flag and the client level change.
 */
package io.github.midetia.blueprint.fabric.client;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

final class FabricBuildModeClientRendering {
    private static final GizmoStyle BOUNDARY = GizmoStyle.stroke(0xFF55D6FF);
    private static final GizmoStyle EXCAVATED = GizmoStyle.strokeAndFill(0xFFFF5555, 1.0F, 0x33FF5555);
    private static RemotePlayer soulBody;
    /**
     * Each new body takes the next lower id, starting far below zero, so successive bodies do not
     * reuse an id.
     */
    private static int nextSoulBodyId = -100_000;

    private FabricBuildModeClientRendering() {
    }

    static void register() {
        LevelRenderEvents.BEFORE_GIZMOS.register(context -> renderGuides());
        ClientTickEvents.END_CLIENT_TICK.register(FabricBuildModeClientRendering::updateSoulBody);
    }

    private static void renderGuides() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        // Gizmos added inside this block last for the current frame only, so the outlines are
        // redrawn every frame and vanish as soon as the state changes.
        try (Gizmos.TemporaryCollection ignored = minecraft.levelRenderer.collectPerFrameRenderThreadGizmos()) {
            if (FabricBuildModeClientState.active()) {
                BlockPos center = FabricBuildModeClientState.tablePosition();
                // Block coordinates are inclusive, so the far edges get +1. With centre x 10 and
                // radiusX 3 the box spans 7 to 14, covering blocks 7 through 13.
                Gizmos.cuboid(new AABB(
                        center.getX() - FabricBuildModeClientState.radiusX(),
                        FabricBuildModeClientState.minY(),
                        center.getZ() - FabricBuildModeClientState.radiusZ(),
                        center.getX() + FabricBuildModeClientState.radiusX() + 1.0,
                        FabricBuildModeClientState.maxY() + 1.0,
                        center.getZ() + FabricBuildModeClientState.radiusZ() + 1.0
                ), BOUNDARY);
                // While build mode is active only the boundary is drawn, so excavated markers
                // appear only outside build mode.
                return;
            }

            for (BlockPos position : FabricBuildModeClientState.excavatedMarkers()) {
                Gizmos.cuboid(position, EXCAVATED);
            }
        }
    }

    private static void updateSoulBody(Minecraft minecraft) {
        if (!FabricBuildModeClientState.active()
                || minecraft.player == null
                || !(minecraft.level instanceof ClientLevel level)) {
            removeSoulBody(minecraft);
            return;
        }

        // An existing body in the current level is left untouched, so it stays where it first
        // appeared instead of following the player.
        if (soulBody != null && soulBody.level() == level) {
            return;
        }

        removeSoulBody(minecraft);
        // A random UUID keeps the body distinct from the real player while it still shows the
        // player's name.
        GameProfile soulProfile = new GameProfile(UUID.randomUUID(), minecraft.player.getGameProfile().name());
        soulBody = new RemotePlayer(level, soulProfile);
        soulBody.setId(nextSoulBodyId--);
        soulBody.setPos(minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ());
        soulBody.setYRot(minecraft.player.getYRot());
        soulBody.setXRot(minecraft.player.getXRot());
        soulBody.yBodyRot = minecraft.player.yBodyRot;
        soulBody.yHeadRot = minecraft.player.yHeadRot;
        level.addEntity(soulBody);
    }

    private static void removeSoulBody(Minecraft minecraft) {
        if (soulBody != null && soulBody.level() instanceof ClientLevel level) {
            level.removeEntity(soulBody.getId(), Entity.RemovalReason.DISCARDED);
        }
        soulBody = null;
    }
}
