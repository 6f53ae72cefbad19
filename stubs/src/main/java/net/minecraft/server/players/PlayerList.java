// Stand-in for Minecraft's net.minecraft.server.players.PlayerList, written from this mod's callers.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.NbtFiles;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The players on the server. join/leave/respawn are the host's doors: a joining player comes back
 * where it left (saved in {@code <worldDir>/playerdata/<uuid>.dat}), a new one at the overworld spawn.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final Path playerDir;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server, Path playerDir) {
        this.server = server;
        this.playerDir = playerDir;
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean actionBar) {
        // actionBar is ignored in this stub; Minecraft shows the message on the action bar when it
        // is true.
        for (ServerPlayer player : List.copyOf(players)) {
            player.sendSystemMessage(message);
        }
    }

    /** Joins with an offline-mode profile (UUID from the name). */
    public ServerPlayer join(String name) {
        return join(new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
    }

    /**
     * Makes the player (from its saved data, else at the overworld spawn), adds it to the list and its
     * level, then posts PlayerLoggedInEvent. A profile already online is refused.
     */
    public ServerPlayer join(GameProfile profile) {
        if (getPlayer(profile.id()) != null) {
            throw new IllegalStateException(profile.name() + " is already online");
        }
        CompoundTag saved = readPlayerData(profile.id());
        ServerLevel level = server.overworld();
        ValueInput input = null;
        if (saved != null) {
            input = TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(), saved);
            ServerLevel savedLevel = input.read("Dimension", Level.RESOURCE_KEY_CODEC).map(server::getLevel).orElse(null);
            if (savedLevel != null) {
                level = savedLevel;
            } else {
                input = null;
            }
        }
        ServerPlayer player = new ServerPlayer(server, level, profile);
        if (input != null) {
            player.load(input);
        } else {
            moveToSpawn(player, server.overworld());
        }
        players.add(player);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Posts PlayerLoggedOutEvent, saves the player, closes its menu and takes it out of its level and the list. */
    public void leave(ServerPlayer player) {
        if (!players.contains(player)) {
            return;
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
        save(player);
        players.remove(player);
        player.connection.setClientListener(null);
        player.setRemoved(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /**
     * The player respawns (same object): at its respawn point if that level exists, else the overworld
     * spawn; then PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer player) {
        // This stub keeps the same object; Minecraft's respawn builds a new ServerPlayer, so
        // references to the old one go stale there.
        ServerPlayer.RespawnConfig config = player.getRespawnConfig();
        ServerLevel level = config == null ? null : server.getLevel(config.respawnData().dimension());
        if (level != null) {
            BlockPos pos = config.respawnData().pos();
            player.teleportTo(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, Set.of(),
                    config.respawnData().yaw(), config.respawnData().pitch(), false);
        } else {
            moveToSpawn(player, server.overworld());
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }

    private static void moveToSpawn(ServerPlayer player, ServerLevel overworld) {
        LevelData.RespawnData spawn = overworld.getRespawnData();
        player.teleportTo(overworld, spawn.pos().getX() + 0.5, spawn.pos().getY(), spawn.pos().getZ() + 0.5, Set.of(),
                spawn.yaw(), spawn.pitch(), false);
    }

    /** Writes every online player's data. */
    public void saveAll() {
        for (ServerPlayer player : players) {
            save(player);
        }
    }

    private Path file(UUID id) {
        return playerDir.resolve(id + ".dat");
    }

    private void save(ServerPlayer player) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, server.registryAccess());
        player.saveWithoutId(output);
        NbtFiles.write(file(player.getUUID()), output.buildResult());
    }

    private CompoundTag readPlayerData(UUID id) {
        return NbtFiles.read(file(id));
    }
}
