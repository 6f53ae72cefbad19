/*
 * Runs client-side build mode. A payload from the server sets the shared build-mode state and
 * markers, then spawns or removes a copy of the player's body left where the player stood. Each
 * frame it draws the build area's boundary while build mode is active, or the excavated-block
 * markers while it is inactive, reading both from BuildModeClientState. Each client tick it keeps
 * the player inside the area, and once the player or level is gone it resets the state and removes
 * the body.
 */
package io.github.midetia.blueprint.client.construction;

import com.google.common.collect.LinkedHashMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import io.github.midetia.blueprint.content.block.MasterConstructionTableBlock;
import io.github.midetia.blueprint.network.construction.BuildModeStatePayload;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

@EventBusSubscriber(modid = "mod_blueprint", value = Dist.CLIENT)
public final class BuildModeClientEvents {
    private static final GizmoStyle BOUNDARY_STYLE = GizmoStyle.stroke(0xFF55D6FF);
    private static final GizmoStyle EXCAVATED_STYLE = GizmoStyle.strokeAndFill(0xFFFF5555, 1.0F,
            0x33FF5555);
    /**
     * Holds the body entity for the current build-mode session, or null when there is none. The
     * null check in spawnSoulBody keeps repeated active payloads from adding a second body.
     */
    private static RemotePlayer soulBody;

    private BuildModeClientEvents() {
    }

    @SubscribeEvent
    public static void registerPayloadHandlers(RegisterClientPayloadHandlersEvent event) {
        event.register(BuildModeStatePayload.TYPE, (payload, context) -> {
            // Markers are replaced on every payload, active or not, so the excavated markers drawn
            // after build mode ends come from the last payload received.
            BuildModeClientState.updateMarkers(payload.excavatedMarkers(), payload.displacedMarkers());
            BuildModeClientState.update(
                payload.active(),
                payload.tablePos(),
                payload.radiusX(),
                payload.radiusZ(),
                payload.minY(),
                payload.maxY()
            );
            if (payload.active()) {
                spawnSoulBody();
            } else {
                removeSoulBody();
            }
        });
    }

    /**
     * Adds a client-only player entity that copies the local player's profile properties, name,
     * position and rotation, leaving a visible body where the player stood. It does nothing
     * without a level or player, or if a body already exists.
     */
    private static void spawnSoulBody() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || soulBody != null) {
            return;
        }

        // The properties go into a new multimap, so the new profile does not share the local
        // player's property map.
        LinkedHashMultimap<String, Property> properties = LinkedHashMultimap.create();
        properties.putAll(minecraft.player.getGameProfile().properties());
        // A random UUID gives the body an identity distinct from the local player, while the
        // copied properties keep the same profile data.
        GameProfile profile = new GameProfile(
                UUID.randomUUID(), minecraft.player.getGameProfile().name(),
                new PropertyMap(properties));
        soulBody = new RemotePlayer(minecraft.level, profile);
        // Ids run from -100000 to -199999; for example, nextInt returning 42 gives -100042. This
        // keeps them away from the positive ids used for server entities.
        soulBody.setId(-(100000 + new Random().nextInt(100000)));
        soulBody.setPos(minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ());
        soulBody.setYRot(minecraft.player.getYRot());
        soulBody.setXRot(minecraft.player.getXRot());
        soulBody.yBodyRot = minecraft.player.yBodyRot;
        soulBody.yHeadRot = minecraft.player.yHeadRot;
        minecraft.level.addEntity(soulBody);
    }

    /**
     * Removes the body from the level if one is still loaded, and clears the field either way so
     * that a later payload can spawn a new body.
     */
    private static void removeSoulBody() {
        Minecraft minecraft = Minecraft.getInstance();
        if (soulBody != null) {
            if (minecraft.level != null) {
                minecraft.level.removeEntity(soulBody.getId(), Entity.RemovalReason.DISCARDED);
            }
            soulBody = null;
        }
    }

    @SubscribeEvent
    public static void renderBoundary(ExtractLevelRenderStateEvent event) {
        // Markers are handled before the early return below because they are drawn only while
        // build mode is inactive.
        renderExcavatedMarkers(event);
        if (!BuildModeClientState.active()) {
            return;
        }
        try (Gizmos.TemporaryCollection ignored = event.getLevelExtractor().collectPerFrameMainThreadGizmos()) {
            BlockPos center = BuildModeClientState.tablePos();
            // The box spans the radius either side of the table, with +1 on the high side to cover
            // the last block. Table x 10 with radiusX 3 gives x 7 to 14, seven blocks wide.
            AABB box = new AABB(
                center.getX() - BuildModeClientState.radiusX(),
                BuildModeClientState.minY(),
                center.getZ() - BuildModeClientState.radiusZ(),
                center.getX() + BuildModeClientState.radiusX() + 1.0,
                BuildModeClientState.maxY() + 1.0,
                center.getZ() + BuildModeClientState.radiusZ() + 1.0
            );
            Gizmos.cuboid(box, BOUNDARY_STYLE);
        }
    }

    @SubscribeEvent
    public static void clampPlayer(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no player or level, as after leaving a world, build mode is switched off and the
        // body is dropped, so neither carries into the next session.
        if (minecraft.player == null || minecraft.level == null) {
            if (BuildModeClientState.active()) {
                BuildModeClientState.update(false, BlockPos.ZERO, 0, 0, 0, 0);
            }
            removeSoulBody();
            return;
        }
        if (!BuildModeClientState.active()) {
            return;
        }
        BlockPos center = BuildModeClientState.tablePos();
        // The limits widen the drawn box by 0.3 on each side in x and z. Table x 10 with radiusX 3
        // lets the player's x range from 6.7 to 14.3.
        double minX = center.getX() - BuildModeClientState.radiusX() - 0.3;
        double maxX = center.getX() + BuildModeClientState.radiusX() + 1.3;
        double minZ = center.getZ() - BuildModeClientState.radiusZ() - 0.3;
        double maxZ = center.getZ() + BuildModeClientState.radiusZ() + 1.3;
        double minY = BuildModeClientState.minY();
        // The top limit sits two blocks above maxY, while the bottom limit is minY itself, so the
        // player's feet can go no lower than the lowest layer.
        double maxY = BuildModeClientState.maxY() + 2.0;
        double x = Mth.clamp(minecraft.player.getX(), minX, maxX);
        double y = Mth.clamp(minecraft.player.getY(), minY, maxY);
        double z = Mth.clamp(minecraft.player.getZ(), minZ, maxZ);
        // The position is set only when a clamp changed a coordinate, which leaves normal movement
        // inside the area untouched.
        if (x != minecraft.player.getX() || y != minecraft.player.getY() || z != minecraft.player.getZ()) {
            minecraft.player.setPos(x, y, z);
        }
    }

    /**
     * Draws a box on each excavated block, but only while build mode is inactive and the block at
     * the stored table position is still a MasterConstructionTableBlock. That stored position is
     * the one the last payload sent.
     */
    private static void renderExcavatedMarkers(ExtractLevelRenderStateEvent event) {
        List<BlockPos> markers = BuildModeClientState.excavatedMarkers();
        if (markers.isEmpty() || BuildModeClientState.active()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || !(minecraft.level.getBlockState(BuildModeClientState.tablePos())
                .getBlock() instanceof MasterConstructionTableBlock)) {
            return;
        }
        try (Gizmos.TemporaryCollection ignored = event.getLevelExtractor().collectPerFrameMainThreadGizmos()) {
            for (BlockPos pos : markers) {
                Gizmos.cuboid(pos, EXCAVATED_STYLE);
            }
        }
    }
}
