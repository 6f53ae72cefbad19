// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (own design: an in-process connection), written from this mod's callers.
package net.minecraft.client.multiplayer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.network.ClientPayloadHandlers;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The client end of an in-process connection to one ServerPlayer of a server running in the same
 * JVM. Client to server runs at once on the caller's thread (payloads through NetworkRegistry, i.e.
 * encoded and decoded, with the ServerPlayer as sender; container clicks and closes on the server
 * menu). Server to client (payloads, menu open/close, menu slot/data/carried changes) is queued and
 * handled on the next Minecraft.tick, in order, as a real client handles packets on its own thread.
 * Each tick the local player also takes the server player's dimension, position, rotation and inventory.
 */
public class ClientPacketListener implements ServerGamePacketListenerImpl.ClientListener {
    private record Context(Player player) implements IPayloadContext {
    }

    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;
    private final Queue<Runnable> incoming = new ConcurrentLinkedQueue<>();
    private AbstractContainerMenu watchedMenu;
    private final AbstractContainerMenu.SyncListener syncListener = new AbstractContainerMenu.SyncListener() {
        @Override
        public void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack) {
            int id = menu.containerId;
            incoming.add(() -> {
                AbstractContainerMenu mine = clientMenu(id);
                if (mine != null && slot < mine.slots.size()) {
                    mine.getSlot(slot).set(stack);
                }
            });
        }

        @Override
        public void dataChanged(AbstractContainerMenu menu, int index, int value) {
            int id = menu.containerId;
            incoming.add(() -> {
                AbstractContainerMenu mine = clientMenu(id);
                if (mine != null && index < mine.dataSlotCount()) {
                    mine.setData(index, value);
                }
            });
        }

        @Override
        public void carriedChanged(AbstractContainerMenu menu, ItemStack stack) {
            int id = menu.containerId;
            incoming.add(() -> {
                AbstractContainerMenu mine = clientMenu(id);
                if (mine != null) {
                    mine.setCarried(stack);
                }
            });
        }
    };

    public ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Joins: the client level and local player are made from the server player, and server events start to flow. */
    public void start() {
        joinLevel();
        serverPlayer.connection.setClientListener(this);
        serverPlayer.inventoryMenu.addSyncListener(syncListener);
        serverPlayer.inventoryMenu.broadcastFullState();
        if (serverPlayer.containerMenu != serverPlayer.inventoryMenu) {
            menuOpened(serverPlayer.containerMenu, Component.empty());
            serverPlayer.containerMenu.broadcastFullState();
        }
    }

    /** Leaves: no more server events; the client forgets level, player and screen. */
    public void stop() {
        serverPlayer.connection.setClientListener(null);
        serverPlayer.inventoryMenu.removeSyncListener(syncListener);
        unwatch();
        incoming.clear();
    }

    private void joinLevel() {
        Level at = serverPlayer.level();
        ClientLevel level = new ClientLevel(at.dimension(), at.registryAccess(), at);
        LocalPlayer player = new LocalPlayer(minecraft, level, serverPlayer.getGameProfile());
        player.setId(serverPlayer.getId());
        minecraft.level = level;
        minecraft.player = player;
        followServerPlayer();
        level.addEntity(player);
    }

    private AbstractContainerMenu clientMenu(int containerId) {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return null;
        }
        if (containerId == 0) {
            return player.inventoryMenu;
        }
        return player.containerMenu.containerId == containerId ? player.containerMenu : null;
    }

    // ---- server to client (called on the server side; queued) ----

    @Override
    public void payload(CustomPacketPayload payload) {
        incoming.add(() -> ClientPayloadHandlers.handle(payload, new Context(minecraft.player)));
    }

    /** The server opened a menu: the client builds its own copy from the menu type and opens the registered screen. */
    @Override
    public void menuOpened(AbstractContainerMenu serverMenu, Component title) {
        unwatch();
        watchedMenu = serverMenu;
        serverMenu.addSyncListener(syncListener);
        int containerId = serverMenu.containerId;
        incoming.add(() -> openMenu(serverMenu, containerId, title));
    }

    @Override
    public void menuClosed(int containerId) {
        if (watchedMenu != null && watchedMenu.containerId == containerId) {
            unwatch();
        }
        incoming.add(() -> {
            LocalPlayer player = minecraft.player;
            if (player != null && containerId != 0 && player.containerMenu.containerId == containerId) {
                player.clientSideCloseContainer();
            }
        });
    }

    private void unwatch() {
        if (watchedMenu != null) {
            watchedMenu.removeSyncListener(syncListener);
            watchedMenu = null;
        }
    }

    private void openMenu(AbstractContainerMenu serverMenu, int containerId, Component title) {
        LocalPlayer player = minecraft.player;
        if (player == null || serverMenu.getType() == null) {
            return;
        }
        Inventory inventory = player.getInventory();
        AbstractContainerMenu menu = serverMenu.getType().create(containerId, inventory);
        player.containerMenu = menu;
        Screen screen = MenuScreens.create(menu, inventory, title);
        if (screen == null) {
            throw new IllegalStateException("No screen registered for menu type " + serverMenu.getType());
        }
        minecraft.gui.setScreen(screen);
    }

    // ---- client to server (run at once) ----

    public void send(CustomPacketPayload payload) {
        NetworkRegistry.sendToServer(serverPlayer, payload);
    }

    /** A slot click in the client's menu: the server's menu with that id is clicked for the server player, then synced. */
    public void sendContainerClick(int containerId, int slotId, int button, ClickType clickType) {
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (menu.containerId != containerId || !menu.stillValid(serverPlayer)) {
            return;
        }
        menu.clicked(slotId, button, clickType, serverPlayer);
        menu.broadcastChanges();
    }

    /** The client closed the container with this id: the server closes it as well. */
    public void sendContainerClose(int containerId) {
        if (containerId != 0 && serverPlayer.containerMenu.containerId == containerId) {
            unwatch();
            serverPlayer.closeContainer();
        }
    }

    // ---- client tick ----

    /** Handles everything the server sent since the last tick, then takes over the server player's state. */
    public void tick() {
        Runnable task;
        while ((task = incoming.poll()) != null) {
            task.run();
        }
        if (minecraft.level == null || minecraft.level.source() != serverPlayer.level()) {
            changeLevel();
        }
        followServerPlayer();
    }

    private void changeLevel() {
        LocalPlayer old = minecraft.player;
        if (old != null && minecraft.level != null) {
            minecraft.level.removeEntity(old.getId(), Entity.RemovalReason.DISCARDED);
        }
        if (minecraft.gui.screen() != null && old != null && old.containerMenu != old.inventoryMenu) {
            minecraft.gui.setScreen(null);
        }
        joinLevel();
    }

    private void followServerPlayer() {
        LocalPlayer player = minecraft.player;
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
        player.yHeadRot = serverPlayer.yHeadRot;
        player.yBodyRot = serverPlayer.yBodyRot;
        Inventory from = serverPlayer.getInventory();
        Inventory to = player.getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) {
            to.setItem(i, from.getItem(i).copy());
        }
        to.setSelectedSlot(from.getSelectedSlot());
    }
}
