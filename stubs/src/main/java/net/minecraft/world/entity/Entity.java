// Stand-in for Minecraft's net.minecraft.world.entity.Entity, written from this mod's callers.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Base of all stand-in entities: type, level, network id, UUID, position, yaw/pitch, motion, a few
 * flags and removal. Saves "UUID", "Pos", "Motion" and "Rotation" ([yaw, pitch]); subclasses add their own fields.
 */
public abstract class Entity {
    private static final Codec<List<Float>> ROTATION_CODEC = Codec.FLOAT.listOf();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private RemovalReason removalReason;
    public boolean noPhysics;
    private boolean noGravity;
    private boolean invisible;
    private boolean glowingTag;
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    /** Declares the synced values (called from the constructor). */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public EntityType<?> getType() {
        return type;
    }

    /**
     * The entity's level, typed by the caller's context: a ServerPlayer's level can be passed where a
     * ServerLevel is wanted while {@code entity.level() instanceof ServerLevel l} (a standalone use, typed
     * Level) still compiles on Java 17. Assigning it to a subclass the level is not of throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <L extends Level> L level() {
        return (L) level;
    }

    /** Moves the entity object to another level (the server does this on a dimension change). */
    protected void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(getX()), (int) Math.floor(getY()), (int) Math.floor(getZ()));
    }

    public int getBlockY() {
        return (int) Math.floor(getY());
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    /** Eyes at 85% of the type's height. */
    public Vec3 getEyePosition() {
        // A player gets 1.53 here (1.8 × 0.85); Minecraft gives players 1.62.
        return new Vec3(getX(), getY() + type.getHeight() * 0.85, getZ());
    }

    /** Unit vector of the view: yaw 0 looks south (+z), 90 west (-x); pitch 90 looks down. */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /** The horizontal direction the yaw points to. */
    public Direction getDirection() {
        int quarter = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    /** The box from the type's size, centred on x/z and standing on y. */
    public AABB getBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + type.getHeight(), getZ() + half);
    }

    /** Returns the yaw this entity would have after the rotation; does not change it. */
    public float rotate(Rotation rotation) {
        float turn = rotation == Rotation.CLOCKWISE_90 ? 90f
                : rotation == Rotation.CLOCKWISE_180 ? 180f
                : rotation == Rotation.COUNTERCLOCKWISE_90 ? 270f : 0f;
        float yaw = (yRot + turn) % 360f;
        return yaw < 0 ? yaw + 360f : yaw;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setGlowingTag(boolean glowingTag) {
        this.glowingTag = glowingTag;
    }

    /**
     * True for every entity in this stub; Minecraft's base Entity returns false unless a subclass
     * overrides it.
     */
    public boolean isPickable() {
        return true;
    }

    /**
     * Also true here, where Minecraft's base Entity returns false.
     */
    public boolean isPushable() {
        return true;
    }

    /** Stand-in entities never ride anything. */
    public void stopRiding() {
    }

    /** Stand-in entities do not fall. */
    public void resetFallDistance() {
    }

    /** Damage from the server; true if it took effect. The stand-in's entities take none. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    /** Marks the entity removed for the reason and takes it out of its level. */
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            level.removeEntity(this);
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void saveWithoutId(ValueOutput output) {
        output.store("UUID", UUIDUtil.CODEC, uuid);
        output.store("Pos", Vec3.CODEC, position);
        output.store("Motion", Vec3.CODEC, deltaMovement);
        output.store("Rotation", ROTATION_CODEC, List.of(yRot, xRot));
        addAdditionalSaveData(output);
    }

    /** Reads what saveWithoutId wrote; missing fields keep their current values. */
    public void load(ValueInput input) {
        input.read("UUID", UUIDUtil.CODEC).ifPresent(this::setUUID);
        input.read("Motion", Vec3.CODEC).ifPresent(this::setDeltaMovement);
        input.read("Rotation", ROTATION_CODEC).filter(r -> r.size() == 2).ifPresent(r -> {
            setYRot(r.get(0));
            setXRot(r.get(1));
        });
        input.read("Pos", Vec3.CODEC).ifPresent(pos -> setPos(pos.x, pos.y, pos.z));
        readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uuid + " at " + position + "]";
    }
}
