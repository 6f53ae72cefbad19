package io.github.midetia.blueprint.example;

import io.github.midetia.blueprint.BlueprintMod;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Does the host's part of loading the mod, as NeoForge would: the mod bus, the mod's constructor,
 * the {@code @EventBusSubscriber} classes, the registration events, then a server with its levels.
 */
public final class BlueprintHost {
    /**
     * A fresh mod bus for each host, while NeoForge.EVENT_BUS is global, so a second host in the
     * same JVM would register the subscribers on the game bus again.
     */
    public final IEventBus modBus = BusBuilder.builder().build();
    /**
     * Insertion order follows CreativeModeTabs.allTabs(), and each value is the event the mod
     * filled for that tab.
     */
    public final Map<ResourceKey<CreativeModeTab>, BuildCreativeModeTabContentsEvent> creativeTabs = new LinkedHashMap<>();
    public final MinecraftServer server;
    /** The client of a single-player game, or null on a dedicated server. */
    public final Minecraft minecraft;

    private BlueprintHost(Path worldDir, Dist dist) throws IOException {
        // The mod constructor runs first so that whatever it attaches to modBus is listening
        // before any registration event is posted.
        new BlueprintMod(modBus, new ModContainer(BlueprintMod.MOD_ID));
        for (Class<?> subscriber : subscribers(dist)) {
            // Each listener only hears events of its own type, so registering on both buses is safe.
            modBus.register(subscriber);
            NeoForge.EVENT_BUS.register(subscriber);
        }
        // Items are posted after blocks, so an item registered for a block can resolve it.
        register(Registries.BLOCK, BuiltInRegistries.BLOCK);
        register(Registries.ITEM, BuiltInRegistries.ITEM);
        register(Registries.DATA_COMPONENT_TYPE, BuiltInRegistries.DATA_COMPONENT_TYPE);
        register(Registries.MENU, BuiltInRegistries.MENU);
        register(Registries.BLOCK_ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE);
        register(Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE);
        modBus.post(new RegisterPayloadHandlersEvent());
        for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.allTabs()) {
            // Each tab gets its own event, and the event is kept so its entries can be read after
            // posting.
            creativeTabs.put(tab, modBus.post(new BuildCreativeModeTabContentsEvent(tab)));
        }
        minecraft = dist == Dist.CLIENT ? Minecraft.getInstance() : null;
        // The client-only events are posted only for a client host.
        if (minecraft != null) {
            modBus.post(new RegisterMenuScreensEvent());
            modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
            modBus.post(new RegisterClientPayloadHandlersEvent());
            minecraft.getEntityRenderDispatcher().registerAll(modBus.post(new EntityRenderersEvent.RegisterRenderers()));
            // Keeps the client's files under the world directory, in its client subfolder.
            minecraft.gameDirectory = worldDir.resolve("client").toFile();
        }
        // The server is built only after every registry event has been posted, so its levels see
        // the mod's content.
        server = new MinecraftServer(worldDir);
        server.start();
    }

    /**
     * Loads the mod and starts its server with the world in worldDir; on the client side it is a
     * single-player game, whose client joins with {@link #joinClient(String)}.
     */
    public static BlueprintHost start(Path worldDir, Dist dist) throws IOException {
        return new BlueprintHost(worldDir, dist);
    }

    /** A player joins the server and the client plays as that player. */
    public ServerPlayer joinClient(String name) {
        // Only for a host started with Dist.CLIENT, since minecraft is null otherwise.
        ServerPlayer player = server.getPlayerList().join(name);
        minecraft.connect(player);
        return player;
    }

    /** One game tick for the server, then one for the client. */
    public void tick() {
        server.tick();
        if (minecraft != null) {
            minecraft.tick();
        }
    }

    private <T> void register(ResourceKey<? extends Registry<T>> key, Registry<T> registry) {
        modBus.post(new RegisterEvent(key, registry));
    }

    /** The mod's classes marked {@code @EventBusSubscriber} for this side, found on the class path. */
    private static List<Class<?>> subscribers(Dist dist) throws IOException {
        Path root;
        try {
            // The location that holds BlueprintMod's classes; only when it is a directory does the
            // walk below find .class files in it.
            root = Path.of(BlueprintMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException exception) {
            throw new IOException(exception);
        }
        try (Stream<Path> files = Files.walk(root)) {
            // Paths are made relative to the root and turned into binary names; 6 is the length of
            // ".class". For example, io/github/x/A$B.class becomes io.github.x.A$B, which
            // Class.forName accepts for a nested class.
            return files.map(root::relativize).map(Path::toString)
                    .filter(name -> name.endsWith(".class") && name.startsWith("io"))
                    .<Class<?>>map(name -> load(name.substring(0, name.length() - 6).replace(root.getFileSystem().getSeparator(), ".")))
                    .filter(type -> type.isAnnotationPresent(EventBusSubscriber.class)
                            && Arrays.asList(type.getAnnotation(EventBusSubscriber.class).value()).contains(dist))
                    .toList();
        }
    }

    private static Class<?> load(String name) {
        try {
            // Loaded without initialization, so scanning runs no static initializer of a class
            // that is then filtered out.
            return Class.forName(name, false, BlueprintHost.class.getClassLoader());
        } catch (ClassNotFoundException exception) {
            // A name found on disk but not loadable stops startup instead of skipping a
            // subscriber.
            throw new IllegalStateException(exception);
        }
    }
}
