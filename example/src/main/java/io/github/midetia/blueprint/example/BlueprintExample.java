/*
 * Runs the mod end to end from the command line. It starts a client-side BlueprintHost on a world
 * directory, then prints the mod's entries in six registries, the payload count, each creative
 * tab's collected entries and the server levels. It then joins one player, advances 20 ticks and
 * reports client and server state before stopping the server. The host must exist before the
 * registry prints, since its constructor posts the registration events. joinClient must run before
 * the ticks so the client has a player and a level to read.
 */
package io.github.midetia.blueprint.example;

import io.github.midetia.blueprint.BlueprintMod;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Starts the mod on the stand-in host, lets one player join, runs some ticks and prints what happened. */
public final class BlueprintExample {
    private BlueprintExample() {
    }

    public static void main(String[] args) throws Exception {
        // The first argument, when given, names the world directory; otherwise a fresh temporary
        // directory is made, and its path is printed at the end so the saved world can be found.
        Path world = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("blueprint-world");
        // Dist.CLIENT makes host.minecraft non-null, which the later joinClient call and the
        // client printout both rely on, since joinClient calls minecraft.connect without a null
        // check.
        BlueprintHost host = BlueprintHost.start(world, Dist.CLIENT);
        print("blocks", BuiltInRegistries.BLOCK);
        print("items", BuiltInRegistries.ITEM);
        print("menus", BuiltInRegistries.MENU);
        print("block entity types", BuiltInRegistries.BLOCK_ENTITY_TYPE);
        print("entity types", BuiltInRegistries.ENTITY_TYPE);
        print("data components", BuiltInRegistries.DATA_COMPONENT_TYPE);
        System.out.println("payload types: " + NetworkRegistry.registrations().size());
        host.creativeTabs.forEach((tab, event) -> System.out.println("creative tab " + tab.identifier() + ": " + event.getEntries()));
        host.server.getAllLevels().forEach(level -> System.out.println("level: " + level.dimension().identifier()));

        ServerPlayer player = host.joinClient("Steve");
        // Each host.tick runs one server tick followed by one client tick.
        for (int tick = 0; tick < 20; tick++) {
            host.tick();
        }
        System.out.println("client: " + host.minecraft.player.getPlainTextName() + " in " + host.minecraft.level.dimension().identifier()
                + ", key mappings: " + host.minecraft.options.keyMappings().size());
        System.out.println(player.getPlainTextName() + " joined at " + player.blockPosition() + " and played "
                + host.server.getTickCount() + " ticks");
        for (Component message : player.receivedMessages()) {
            System.out.println("told " + player.getPlainTextName() + ": " + message.getString());
        }
        // The server is stopped only after every read of player and server state is done.
        host.server.stop();
        System.out.println("world saved in " + world);
    }

    /**
     * Keeps only identifiers in the mod's own namespace, in registry stream order, so vanilla
     * entries are left out of each printed list.
     */
    private static <T> void print(String what, Registry<T> registry) {
        System.out.println(what + ": " + registry.stream().map(registry::getKey)
                .filter(id -> id.getNamespace().equals(BlueprintMod.MOD_ID)).toList());
    }
}
