// Stand-in for Minecraft's net.minecraft.server.MinecraftServer, written from this mod's callers.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The stand-in server, made by the host with a world directory and registries. Levels: the overworld
 * (y -64..319) and one per data/NS/dimension/PATH.json on the classpath. Saved data lives in
 * {@code <worldDir>/data}, player data in {@code <worldDir>/playerdata}, levels in {@code <worldDir>/dimensions}. The host calls start() once,
 * then tick() per game tick; players come and go through getPlayerList().join/leave/respawn.
 * Everything runs on the caller's thread.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final HolderLookup.Provider registries;
    private final DimensionDataStorage dataStorage;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this(worldDir, RegistryAccess.BUILT_IN);
    }

    public MinecraftServer(Path worldDir, HolderLookup.Provider registries) {
        this.worldDir = worldDir;
        this.registries = registries;
        this.dataStorage = new DimensionDataStorage(worldDir.resolve("data"), registries);
        this.playerList = new PlayerList(this, worldDir.resolve("playerdata"));
        // The overworld's range is fixed here, unlike Minecraft, which reads it from the dimension
        // type.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, -64, 384));
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : MinecraftServer.class.getClassLoader();
        for (ServerDimensions.Dimension dimension : ServerDimensions.find(loader)) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimension.id());
            levels.putIfAbsent(key, new ServerLevel(this, key, dimension.minY(), dimension.height()));
        }
    }

    public HolderLookup.Provider registryAccess() {
        return registries;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** The level of that dimension, or null if the server has none. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Loads the levels' saved blocks and entities, makes this the server payloads go through and posts ServerStartedEvent. */
    public void start() {
        for (ServerLevel level : levels.values()) {
            CompoundTag saved = NbtFiles.read(levelFile(level));
            if (saved != null) {
                level.load(TagValueInput.create(ProblemReporter.DISCARDING, registries, saved));
            }
        }
        NetworkRegistry.setServer(this);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /**
     * One game tick: ServerTickEvent.Pre, ServerTickEvent.Post, then each player's
     * open menu is closed if no longer valid, else broadcasts its changes (the inventory menu too).
     */
    public void tick() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        // Unlike Minecraft, nothing runs between Pre and Post: levels, entities and block entities
        // are not ticked.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            if (player.containerMenu != player.inventoryMenu && !player.containerMenu.stillValid(player)) {
                player.closeContainer();
            }
            player.containerMenu.broadcastChanges();
            if (player.containerMenu != player.inventoryMenu) {
                player.inventoryMenu.broadcastChanges();
            }
        }
    }

    /** Writes dirty saved data, the online players' data and every level ({@code <worldDir>/dimensions/NS/PATH.dat}). */
    public void saveAll() {
        dataStorage.save();
        playerList.saveAll();
        for (ServerLevel level : levels.values()) {
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
            level.save(output);
            NbtFiles.write(levelFile(level), output.buildResult());
        }
    }

    private Path levelFile(ServerLevel level) {
        Identifier id = level.dimension().identifier();
        return worldDir.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath() + ".dat");
    }

    /** Every player leaves, everything is saved, the levels close (their block entities are removed), then ServerStoppedEvent. */
    public void stop() {
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            playerList.leave(player);
        }
        saveAll();
        levels.values().forEach(ServerLevel::close);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
