// Stand-in for Minecraft's net.minecraft.world.entity.EntityType, written from this mod's callers.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

/** A kind of entity: how to make one and its size. The built-in kinds are registered in ENTITY_TYPE. */
public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, 0.5f, 1.975f);
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame", ItemFrame::new, 0.5f, 0.5f);
    public static final EntityType<ItemFrame> GLOW_ITEM_FRAME = register("glow_item_frame", ItemFrame::new, 0.5f, 0.5f);
    public static final EntityType<Painting> PAINTING = register("painting", Painting::new, 0.5f, 0.5f);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25f, 0.25f);
    // Players are made by the server, never from saved data: the factory makes nothing.
    public static final EntityType<Player> PLAYER = register("player", (type, level) -> null, 0.6f, 1.8f);
    public static final EntityType<AbstractMinecart> MINECART = minecart("minecart");
    public static final EntityType<AbstractMinecart> CHEST_MINECART = minecart("chest_minecart");
    public static final EntityType<AbstractMinecart> FURNACE_MINECART = minecart("furnace_minecart");
    public static final EntityType<AbstractMinecart> HOPPER_MINECART = minecart("hopper_minecart");
    public static final EntityType<AbstractMinecart> TNT_MINECART = minecart("tnt_minecart");
    public static final EntityType<AbstractMinecart> SPAWNER_MINECART = minecart("spawner_minecart");
    public static final EntityType<AbstractMinecart> COMMAND_BLOCK_MINECART = minecart("command_block_minecart");

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final boolean serialize;

    public EntityType(EntityFactory<T> factory, float width, float height) {
        this(factory, width, height, true);
    }

    private EntityType(EntityFactory<T> factory, float width, float height, boolean serialize) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.serialize = serialize;
    }

    /** How a mod describes a new entity type; only the factory, size and saving matter to the stand-in. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6f;
        private float height = 1.8f;
        private boolean serialize = true;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            // The category is dropped in this stub; Minecraft keeps it on the type for spawning
            // and getCategory().
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> noSave() {
            serialize = false;
            return this;
        }

        public Builder<T> noSummon() {
            return this;
        }

        public Builder<T> noLootTable() {
            return this;
        }

        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            // The key is unused in this stub; Minecraft derives the type's loot table and
            // translation key from it.
            return new EntityType<>(factory, width, height, serialize);
        }
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                new EntityType<>(factory, width, height));
    }

    private static EntityType<AbstractMinecart> minecart(String name) {
        // The stand-in has one minecart class; the registered type tells the variants apart.
        return register(name, (type, level) -> new AbstractMinecart(type, level) { }, 0.98f, 0.7f);
    }

    /** False for types built with noSave(): the level does not save them. */
    public boolean canSerialize() {
        return serialize;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** A new entity of this type, or null if this type cannot be made this way. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    /** Makes an entity of the type and loads the saved fields into it. */
    public static Optional<Entity> create(EntityType<?> type, ValueInput input, Level level, EntitySpawnReason reason) {
        Entity entity = type.create(level, reason);
        if (entity == null) {
            return Optional.empty();
        }
        entity.load(input);
        return Optional.of(entity);
    }
}
