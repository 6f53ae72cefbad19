// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer, written from this mod's callers.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent;

/**
 * A player on the server: its connection, game mode, respawn point, the messages it was sent (kept
 * for the host/tests, see receivedMessages) and menus (openMenu/closeContainer, ids 1..100 cycling).
 * The host acts as the player with useItemOn/useItem/destroyBlock/attack/drop(boolean).
 * Saves the dimension, game mode, inventory, selected slot and respawn point besides the Entity fields.
 */
public class ServerPlayer extends Player {
    /** Where a player respawns; forced: even without a bed there. */
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }

    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final List<Component> messages = new ArrayList<>();
    private RespawnConfig respawnConfig;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() {
        return level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public boolean setGameMode(GameType type) {
        return gameMode.changeGameModeForPlayer(type);
    }

    // ---- messages ----

    @Override
    public void sendSystemMessage(Component message) {
        // Unlike Minecraft, no packet is sent; the message is only kept in this list.
        messages.add(message);
    }

    /** Every message sent to this player, oldest first (getString() gives the text); the host may clear it. */
    public List<Component> receivedMessages() {
        return messages;
    }

    // ---- moving ----

    /**
     * Moves the player, into another level if {@code level} is not its own (the player leaves the old
     * level's entities and joins the new one's). Coordinates named in {@code relatives} are added to the current ones.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
            float yaw, float pitch, boolean setCamera) {
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float nyaw = relatives.contains(Relative.Y_ROT) ? getYRot() + yaw : yaw;
        float npitch = relatives.contains(Relative.X_ROT) ? getXRot() + pitch : pitch;
        ServerLevel from = level();
        if (from != level) {
            from.removeEntity(this);
            setLevel(level);
        }
        setPos(nx, ny, nz);
        setYRot(nyaw);
        setXRot(npitch);
        yHeadRot = nyaw;
        yBodyRot = nyaw;
        if (from != level) {
            level.addFreshEntity(this);
        }
        return true;
    }

    // ---- respawn point ----

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    /** Sets (null: clears) the respawn point unless a PlayerSetSpawnEvent listener cancels it. */
    public void setRespawnPosition(RespawnConfig config, boolean showMessage) {
        PlayerSetSpawnEvent event = new PlayerSetSpawnEvent(this,
                config == null ? null : config.respawnData().dimension(), config == null ? null : config.respawnData().pos());
        // showMessage is ignored here; in Minecraft it sends the player a spawn-set message.
        if (!NeoForge.EVENT_BUS.post(event).isCanceled()) {
            respawnConfig = config;
        }
    }

    // ---- menus ----

    /** Closes an open menu, then opens the provider's menu with the next container id and tells the client. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        // Unlike NeoForge, no PlayerContainerEvent.Open is posted for the new menu.
        containerMenu = menu;
        if (connection.clientListener() != null) {
            connection.clientListener().menuOpened(menu, provider.getDisplayName());
        }
        menu.broadcastFullState();
        return OptionalInt.of(menu.containerId);
    }

    /** Server-side close: the menu is told, the inventory menu is back, the client is told. */
    @Override
    public void closeContainer() {
        int closed = containerMenu.containerId;
        super.closeContainer();
        if (closed != inventoryMenu.containerId && connection.clientListener() != null) {
            connection.clientListener().menuClosed(closed);
        }
    }

    // ---- acting as the player (host) ----

    /** Right click on a block with the item in that hand (see ServerPlayerGameMode.useItemOn). */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        return gameMode.useItemOn(this, level(), getItemInHand(hand), hand, hit);
    }

    /** Right click in the air with the item in that hand. */
    public InteractionResult useItem(InteractionHand hand) {
        return gameMode.useItem(this, level(), getItemInHand(hand), hand);
    }

    public boolean destroyBlock(BlockPos pos) {
        return gameMode.destroyBlock(pos);
    }

    /**
     * Tosses the selected stack (or one item of it): ItemTossEvent (cancelled: the items stay in the
     * slot), else they are thrown as an item entity. True if something was thrown.
     */
    public boolean drop(boolean fullStack) {
        Inventory inventory = getInventory();
        ItemStack selected = inventory.getSelectedItem();
        if (selected.isEmpty()) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(this)).isCanceled()) {
            return false;
        }
        ItemStack thrown = inventory.removeItem(inventory.getSelectedSlot(), fullStack ? selected.getCount() : 1);
        drop(thrown, true);
        return true;
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.store("Dimension", Level.RESOURCE_KEY_CODEC, level().dimension());
        output.store("playerGameType", GameType.CODEC, gameMode.getGameModeForPlayer());
        getInventory().save(output);
        if (respawnConfig != null) {
            output.store("respawn_dimension", Level.RESOURCE_KEY_CODEC, respawnConfig.respawnData().dimension());
            output.store("respawn_pos", BlockPos.CODEC, respawnConfig.respawnData().pos());
            output.store("respawn_forced", Codec.BOOL, respawnConfig.forced());
        }
    }

    /** Reads the saved fields except the dimension (the player list picks the level first). */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.read("playerGameType", GameType.CODEC).ifPresent(gameMode::changeGameModeForPlayer);
        getInventory().load(input);
        // The respawn angle is neither saved nor read, so it loads as 0, unlike Minecraft.
        input.read("respawn_dimension", Level.RESOURCE_KEY_CODEC).ifPresent(dimension -> respawnConfig = new RespawnConfig(
                LevelData.RespawnData.of(dimension, input.read("respawn_pos", BlockPos.CODEC).orElse(BlockPos.ZERO), 0f, 0f),
                input.read("respawn_forced", Codec.BOOL).orElse(false)));
    }

    @Override
    public String toString() {
        return "ServerPlayer[" + getPlainTextName() + " in " + serverLevel().dimension().identifier() + " at " + position() + "]";
    }
}
