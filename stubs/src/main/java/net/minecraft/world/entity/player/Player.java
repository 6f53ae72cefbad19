// Stand-in for Minecraft's net.minecraft.world.entity.player.Player, written from this mod's callers.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A player: profile (its UUID is the entity UUID), inventory, the always-open inventory menu and the
 * menu on screen (containerMenu, the inventory menu when none is open), and the sneak state.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private boolean shiftKeyDown;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public String getPlainTextName() {
        return gameProfile.name();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /**
     * Always false in this stub; in Minecraft it follows the player's game mode.
     */
    public boolean isCreative() {
        return false;
    }

    /** Sneaking: a click then uses the held item before the block's own use. */
    public boolean isSecondaryUseActive() {
        // Nothing here sets shiftKeyDown, so this stays false, unlike Minecraft, where it follows
        // sneaking.
        return shiftKeyDown;
    }

    /** A message for this player; the server's players keep them (ServerPlayer). */
    public void sendSystemMessage(Component message) {
    }

    /** Closes the open menu: the menu is told, the inventory menu is back. */
    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /**
     * Throws the stack into the level as an item entity at the player's position (slightly above when
     * {@code thrownFromHand}); returns it, or null for an empty stack or when the level refuses it.
     */
    public ItemEntity drop(ItemStack stack, boolean thrownFromHand) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getY() + (thrownFromHand ? 1.3 : 0.0), getZ(), stack);
        return level().addFreshEntity(item) ? item : null;
    }
}
